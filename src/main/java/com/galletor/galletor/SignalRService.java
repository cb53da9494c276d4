/*
 * Keeps a SignalR hub connection open so the server can push commands to the player. Each start or
 * bind spawns a thread that runs startSignalR. That method stops any earlier connection, opens a
 * new one to the event-service URL over server-sent events, and subscribes to three hub messages.
 * Incoming messages are posted to the main looper, where they show an interactive playlist, play
 * an alarm, or answer with the device id. A failed start or a closed connection hands off to
 * reconnectPulling, which makes one plain start attempt and then waits five seconds.
 */
package com.galletor.galletor;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.galletor.galletor.models.GlobalVars;
import com.galletor.galletor.models.Player;

import java.util.concurrent.ExecutionException;

import microsoft.aspnet.signalr.client.Credentials;
import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.http.Request;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler1;
import microsoft.aspnet.signalr.client.transport.ServerSentEventsTransport;

public class SignalRService extends Service {

    private HubProxy mHubProxy;
    /**
     * Replaced on every startSignalR call; the closed callback and reconnectPulling read whichever
     * connection is current.
     */
    private HubConnection mHubConnection;
    /**
     * Created in onCreate, which Android calls before onStartCommand or onBind, so it exists
     * before any thread runs startSignalR.
     */
    private Handler mHandler;
    private final IBinder mBinder = new LocalBinder();

    public SignalRService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int command = super.onStartCommand(intent, flags, startId);

        // Loaded before the thread starts because startSignalR builds its URL from GlobalVars.
        GlobalVars.ReadGlobalVarsFromSharedPreferences(this);

        // Off the main thread, as startSignalR waits for the connection
        new Thread(this::startSignalR).start();

        return command;
    }

    @Override
    public void onDestroy() {
        try {
            if (mHubConnection != null) {
                // Errors while stopping are swallowed so super.onDestroy still runs.
                mHubConnection.stop();
            }
        } catch (Exception e) {
            // ignore exception while stopping connection
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding also calls startSignalR, which stops any earlier connection and replaces it.
        new Thread(this::startSignalR).start();
        // Callers in the same process cast this binder to LocalBinder and call getService to reach
        // this instance.
        return mBinder;
    }

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        public SignalRService getService() {
            return SignalRService.this;
        }
    }

    /**
     * synchronized, so a start from onStartCommand and one from onBind run one after the other
     * instead of both replacing mHubConnection at once.
     */
    private synchronized void startSignalR() {
        Platform.loadPlatformComponent(new AndroidPlatformComponent());

        new Credentials() {
            @Override
            public void prepareRequest(Request request) {
                request.addHeader("User-Name", "BNK");
            }
        };

        String url = GlobalVars.GetUrl("eventservice") + "/";

        Log.i("TEOSLOGGING", "SignalR url = " + url);

        if (mHubConnection != null) {
            mHubConnection.stop();
        }
        mHubConnection = new HubConnection(url);

        mHubProxy = mHubConnection.createHubProxy("PlayerHub");

        ServerSentEventsTransport transport = new ServerSentEventsTransport(mHubConnection.getLogger());
        // start returns a future at once, and the connection attempt continues in the background.
        SignalRFuture<Void> signalRFuture = mHubConnection.start(transport);

        try {
            // Without DNS the thread does not wait, and reconnectPulling takes over.
            if (Helper.TestDNS()) {
                // Blocks this thread until the connection starts or fails.
                signalRFuture.get();
                Log.i("TDMLOGGING", "SignalR state: " + mHubConnection.getState());
            } else {
                new reconnectPulling().execute();
            }
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            // A failed start also goes to reconnectPulling, which makes one more attempt.
            new reconnectPulling().execute();
        }

        // Registered after the first start attempt, so it covers later drops; only a Disconnected
        // state triggers another attempt.
        mHubConnection.closed(new Runnable() {
            @Override
            public void run() {
                Log.d("TDMLOGGING", "SignalR disconnected");
                if (mHubConnection.getState().toString().equals("Disconnected")) {
                    new reconnectPulling().execute();
                }
            }
        });

        // Subscriptions are added after the wait above. The payload is parsed as an int playlist
        // id inside the Runnable posted to the main thread.
        mHubProxy.on("playPlaylist", new SubscriptionHandler1<String>() {
            @Override
            public void run(final String msg) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("TDMLOGGING", "SignalR command reveived: playPlaylist, id: " + msg);
                        PageCreator.ShowInteractivePlaylist(MainActivity.GetCtx(), Integer.parseInt(msg), true);
                    }
                });
            }
        }, String.class);

        mHubProxy.on("playAlarm", new SubscriptionHandler1<String>() {
            @Override
            public void run(final String msg) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("TDMLOGGING", "SignalR command reveived: playAlarm, id: " + msg);
                        Alarms.PlayAlarm(ApplicationExt.getAppContext(), Integer.parseInt(msg));
                    }
                });
            }
        }, String.class);

        // The payload is not used; the request is answered by invoking RegisterPlayer with this
        // device's id.
        mHubProxy.on("registerPlayer", new SubscriptionHandler1<String>() {
            @Override
            public void run(final String msg) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("TDMLOGGING", "SignalR command received: registerPlayer with ID " + Player.get().TeosDeviceId);
                        mHubProxy.invoke("RegisterPlayer", Player.get().TeosDeviceId);
                    }
                });
            }
        }, String.class);
    }

    // Tries to reconnect to the server in the background
    private class reconnectPulling extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // One attempt only: if the state is not Connected, start() is called without a
                // transport and the task sleeps 5 s before finishing, with no loop. It is launched
                // with execute(), so it runs on AsyncTask's serial executor, and the sleep delays
                // other tasks queued there.
                if (!mHubConnection.getState().toString().equals("Connected")) {
                    mHubConnection.start();
                    Log.d("TDMLOGGING", "SignalR reconnecting to Server...");
                    Thread.sleep(5 * 1000);
                } else {
                    Log.d("TDMLOGGING", "SignalR reconnected");
                    // Thread.interrupted clears the worker thread's interrupt flag so it does not
                    // carry over to the next task.
                    Thread.interrupted();
                }
            } catch (InterruptedException e) {
                Log.d("TDMLOGGING", "SignalR reconnecting error: " + e.getMessage());
                Thread.interrupted();
            }
            return null;
        }
    }
}
