package com.galletor.galletor;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Reloads datasources one after another on a background worker, so the refresh timer on the main
 * thread never waits for the network. The loading itself is Datasource.DatasourceLoader's.
 */
public class DatasourceQueuedLoader {
    private static DatasourceQueuedLoader instance;

    private final LinkedBlockingDeque<LoadRequest> queue = new LinkedBlockingDeque<>();
    // The requests still in the queue, by datasource, so that a datasource waits there only once
    private final Map<Datasource, LoadRequest> waiting = new HashMap<>();
    private Thread worker;

    private static class LoadRequest {
        final Datasource datasource;
        final CountDownLatch done = new CountDownLatch(1);

        LoadRequest(Datasource datasource) {
            this.datasource = datasource;
        }
    }

    public static synchronized DatasourceQueuedLoader getInstance() {
        if (instance == null) {
            instance = new DatasourceQueuedLoader();
        }
        return instance;
    }

    /**
     * Starts the worker unless it is already running.
     */
    public synchronized void startWorkers() {
        if (worker != null && worker.isAlive()) {
            return;
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                processQueue();
            }
        }, "DatasourceQueuedLoader");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Queues a reload and returns at once (the queue has no bound). A datasource already waiting is
     * not queued twice.
     */
    public void enqueueLoad(Datasource datasource) throws InterruptedException {
        synchronized (waiting) {
            if (waiting.containsKey(datasource)) {
                return;
            }
            LoadRequest request = new LoadRequest(datasource);
            waiting.put(datasource, request);
            queue.putLast(request);
        }
    }

    /**
     * Puts the datasource at the head of the queue and waits until it is loaded, at most timeoutMs.
     */
    public void loadSynchronously(Datasource datasource, int timeoutMs) throws InterruptedException {
        LoadRequest request;
        synchronized (waiting) {
            request = waiting.get(datasource);
            if (request != null) {
                queue.remove(request);
            } else {
                request = new LoadRequest(datasource);
                waiting.put(datasource, request);
            }
            queue.putFirst(request);
        }
        if (!request.done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            Log.w("TEOSLOGGING", "DATASOURCE: " + datasource.Name + " not loaded within " + timeoutMs + " ms");
        }
    }

    private void processQueue() {
        while (true) {
            LoadRequest request;
            try {
                request = queue.takeFirst();
            } catch (InterruptedException ex) {
                return;
            }
            synchronized (waiting) {
                if (waiting.get(request.datasource) == request) {
                    waiting.remove(request.datasource);
                }
            }
            try {
                new Datasource.DatasourceLoader(ApplicationExt.getAppContext()).doInBackground(request.datasource);
            } catch (Exception ex) {
                Log.e("TEOSLOGGING", "DATASOURCE: could not load " + request.datasource.Name + ": " + ex.getMessage());
            } finally {
                request.done.countDown();
            }
        }
    }
}
