// Stands in for the ASP.NET SignalR (classic, not Core) Java client's HubConnection. It speaks the
// documented wire protocol 1.5 over HTTP: negotiate, connect with server-sent events, start after
// the init message {"S":1}, hub calls {"M":[{"H","M","A"}]} to the HubProxy handlers, and invoke
// as a POST to send. The hub endpoint is the given URL plus "signalr/".
// closed() runs when a started or starting connection ends by itself, not after stop().
package microsoft.aspnet.signalr.client.hubs;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.http.Request;
import microsoft.aspnet.signalr.client.transport.ServerSentEventsTransport;

public class HubConnection {

    private static final String PROTOCOL = "1.5";

    private final String mUrl;
    private final Logger mLogger = message -> Log.d("SignalR", message);
    private final Map<String, HubProxy> mHubs = new ConcurrentHashMap<>();
    private final Map<String, SignalRFuture<Void>> mInvocations = new ConcurrentHashMap<>();
    private final AtomicInteger mInvocationId = new AtomicInteger();
    private volatile ConnectionState mState = ConnectionState.Disconnected;
    private volatile String mConnectionToken;
    private volatile Runnable mOnClosed;
    private volatile ServerSentEventsTransport mTransport;
    private SignalRFuture<Void> mStartFuture;
    private boolean mStopped;

    public HubConnection(String url) {
        mUrl = url + (url.endsWith("/") ? "" : "/") + "signalr/";
    }

    public Logger getLogger() {
        return mLogger;
    }

    /**
     * Unlike the real client, which refuses to create a proxy once the connection has left
     * Disconnected, this one adds a proxy at any time. A hub added later appears only in the
     * connectionData of requests made after it.
     */
    public HubProxy createHubProxy(String hubName) {
        // Hub names are case-insensitive on the server; the name is sent in lower case.
        return mHubs.computeIfAbsent(hubName.toLowerCase(Locale.ROOT), name -> new HubProxy(this, name));
    }

    public ConnectionState getState() {
        return mState;
    }

    public void closed(Runnable handler) {
        mOnClosed = handler;
    }

    /** Starts again with the last transport; a connection already starting or started is kept. */
    public SignalRFuture<Void> start() {
        // The real client's start() with no argument picks a transport automatically; this one
        // reuses the last transport given, or else makes a ServerSentEventsTransport.
        return start(mTransport != null ? mTransport : new ServerSentEventsTransport(mLogger));
    }

    public synchronized SignalRFuture<Void> start(ServerSentEventsTransport transport) {
        mTransport = transport;
        if (mState != ConnectionState.Disconnected) {
            return mStartFuture;
        }
        mState = ConnectionState.Connecting;
        mStopped = false;
        SignalRFuture<Void> started = new SignalRFuture<>();
        mStartFuture = started;
        Thread thread = new Thread(() -> run(transport, started), "SignalR connection");
        thread.setDaemon(true);
        thread.start();
        return started;
    }

    public void stop() {
        ServerSentEventsTransport transport;
        String token;
        synchronized (this) {
            if (mState == ConnectionState.Disconnected) {
                return;
            }
            mStopped = true;
            mState = ConnectionState.Disconnected;
            transport = mTransport;
            token = mConnectionToken;
        }
        transport.abort();
        if (token != null) {
            // Tells the server, off the calling thread, that this connection is gone.
            new Thread(() -> {
                try {
                    Request abort = new Request("POST", mUrl + "abort?" + query(transport.getName(), token));
                    abort.setContent("");
                    Platform.fetch(abort);
                } catch (IOException e) {
                    mLogger.log("SignalR abort failed: " + e);
                }
            }, "SignalR abort").start();
        }
    }

    /** Negotiates, then reads the event stream until it ends; runs on its own thread. */
    private void run(ServerSentEventsTransport transport, SignalRFuture<Void> started) {
        try {
            JSONObject negotiate = new JSONObject(Platform.fetch(new Request("GET", mUrl + "negotiate?" + query(null, null))));
            String token = negotiate.getString("ConnectionToken");
            mConnectionToken = token;
            // Without a message or keep-alive within KeepAliveTimeout the connection counts as lost.
            int readTimeout = negotiate.isNull("KeepAliveTimeout") ? 0 : (int) (negotiate.getDouble("KeepAliveTimeout") * 1000);
            mLogger.log("SignalR negotiated connection " + negotiate.optString("ConnectionId"));
            if (!isCurrent(started)) {
                throw new IOException("SignalR stopped while starting");
            }
            transport.receive(mUrl + "connect?" + query(transport.getName(), token), readTimeout,
                    data -> onData(data, transport, started));
        } catch (Exception e) {
            mLogger.log("SignalR connection ended: " + e);
            started.completeExceptionally(e);
        }
        started.completeExceptionally(new IOException("SignalR connection closed before it started"));
        boolean stopped;
        synchronized (this) {
            if (mStartFuture != started) {
                return;
            }
            stopped = mStopped;
            // A lost stream ends the connection outright. There is no Reconnecting step or retry
            // as in the real client, so a caller must call start() again to get it back.
            mState = ConnectionState.Disconnected;
        }
        for (String id : mInvocations.keySet()) {
            SignalRFuture<Void> invocation = mInvocations.remove(id);
            if (invocation != null) {
                invocation.completeExceptionally(new IOException("SignalR connection closed"));
            }
        }
        Runnable onClosed = mOnClosed;
        if (!stopped && onClosed != null) {
            onClosed.run();
        }
    }

    private void onData(String data, ServerSentEventsTransport transport, SignalRFuture<Void> started) {
        if (!isCurrent(started)) {
            transport.abort();
            return;
        }
        if (data.equals("initialized")) {
            return;
        }
        try {
            JSONObject message = new JSONObject(data);
            if (message.optInt("S") == 1) {
                JSONObject reply = new JSONObject(Platform.fetch(new Request("GET", mUrl + "start?" + query(transport.getName(), mConnectionToken))));
                if (!"started".equals(reply.optString("Response"))) {
                    throw new IOException("SignalR start refused: " + reply);
                }
                synchronized (this) {
                    if (isCurrent(started)) {
                        mState = ConnectionState.Connected;
                    }
                }
                mLogger.log("SignalR connected");
                started.complete(null);
            }
            receive(message);
        } catch (Exception e) {
            mLogger.log("SignalR message failed: " + e + " in " + data);
            if (!started.isDone()) {
                started.completeExceptionally(e);
                transport.abort();
            }
        }
    }

    private synchronized boolean isCurrent(SignalRFuture<Void> started) {
        return mStartFuture == started && !mStopped;
    }

    /** Handles hub calls ("M") and invocation results ("I"), from the stream or a send reply. */
    private void receive(JSONObject message) throws JSONException {
        JSONArray calls = message.optJSONArray("M");
        for (int i = 0; calls != null && i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            HubProxy hub = mHubs.get(call.optString("H").toLowerCase(Locale.ROOT));
            if (hub != null) {
                hub.dispatch(call.optString("M"), call.optJSONArray("A"));
            }
        }
        if (message.has("I")) {
            SignalRFuture<Void> invocation = mInvocations.remove(message.getString("I"));
            if (invocation == null) {
                return;
            }
            if (message.has("E")) {
                invocation.completeExceptionally(new IOException("SignalR hub error: " + message.getString("E")));
            } else {
                invocation.complete(null);
            }
        }
    }

    /** Sends a hub method call to the server on its own thread. */
    SignalRFuture<Void> invoke(String hubName, String method, Object[] args) {
        SignalRFuture<Void> result = new SignalRFuture<>();
        String token = mConnectionToken;
        String transport = mTransport == null ? null : mTransport.getName();
        if (mState != ConnectionState.Connected || token == null || transport == null) {
            result.completeExceptionally(new IllegalStateException("SignalR is not connected"));
            return result;
        }
        int id = mInvocationId.getAndIncrement();
        mInvocations.put(String.valueOf(id), result);
        new Thread(() -> {
            try {
                JSONArray arguments = new JSONArray();
                for (Object arg : args) {
                    arguments.put(JSONObject.wrap(arg));
                }
                JSONObject call = new JSONObject().put("H", hubName).put("M", method).put("A", arguments).put("I", id);
                Request send = new Request("POST", mUrl + "send?" + query(transport, token));
                send.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                send.setContent("data=" + encode(call.toString()));
                String reply = Platform.fetch(send);
                if (!reply.trim().isEmpty()) {
                    receive(new JSONObject(reply));
                }
            } catch (IOException | JSONException e) {
                mLogger.log("SignalR invoke " + method + " failed: " + e);
                mInvocations.remove(String.valueOf(id));
                result.completeExceptionally(e);
            }
        }, "SignalR send").start();
        return result;
    }

    private String query(String transport, String token) {
        StringBuilder query = new StringBuilder();
        if (transport != null) {
            query.append("transport=").append(transport).append('&');
        }
        query.append("clientProtocol=").append(PROTOCOL);
        if (token != null) {
            query.append("&connectionToken=").append(encode(token));
        }
        JSONArray hubs = new JSONArray();
        for (String name : mHubs.keySet()) {
            hubs.put(new JSONObject(Map.of("name", name)));
        }
        return query.append("&connectionData=").append(encode(hubs.toString())).toString();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
