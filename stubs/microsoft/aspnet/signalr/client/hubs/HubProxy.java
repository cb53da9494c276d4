// Stands in for the ASP.NET SignalR Java client's HubProxy: handlers for the methods a hub calls
// on the client, and calls from the client to the hub.
package microsoft.aspnet.signalr.client.hubs;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import microsoft.aspnet.signalr.client.SignalRFuture;

public class HubProxy {

    private final HubConnection mConnection;
    private final String mHubName;
    private final Map<String, List<Consumer<JSONArray>>> mHandlers = new ConcurrentHashMap<>();

    HubProxy(HubConnection connection, String hubName) {
        mConnection = connection;
        mHubName = hubName;
    }

    /** Runs handler with the first argument as type1 when the hub calls eventName (any case). */
    public <E1> void on(String eventName, SubscriptionHandler1<E1> handler, Class<E1> type1) {
        mHandlers.computeIfAbsent(eventName.toLowerCase(Locale.ROOT), name -> new CopyOnWriteArrayList<>())
                .add(args -> handler.run(convert(args == null ? null : args.opt(0), type1)));
    }

    public SignalRFuture<Void> invoke(String method, Object... args) {
        return mConnection.invoke(mHubName, method, args);
    }

    void dispatch(String method, JSONArray args) {
        List<Consumer<JSONArray>> handlers = mHandlers.get(method.toLowerCase(Locale.ROOT));
        if (handlers == null) {
            return;
        }
        for (Consumer<JSONArray> handler : handlers) {
            try {
                handler.accept(args);
            } catch (RuntimeException e) {
                Log.e("SignalR", "Handler for " + method + " failed", e);
            }
        }
    }

    /** Passes JSON values (JSONObject, JSONArray, String, numbers) as they are, or as text for String. */
    private static <T> T convert(Object value, Class<T> type) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        if (type == String.class) {
            return type.cast(value.toString());
        }
        throw new IllegalArgumentException("Cannot pass " + value + " as " + type.getName());
    }
}
