/*
 * Runs callables one at a time on a single background thread, either at once or after a delay, and
 * delivers each result to a callback on the Android main thread. With only one thread, a slow task
 * holds back every task queued or due after it.
 */
package com.galletor.galletor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TaskRunner {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface Callback<T> {
        void onComplete(T result);
    }

    public <T> void executeAsync(Callable<T> callable, Callback<T> callback) {
        executor.execute(() -> {
            try {
                final T result = callable.call();
                // A null callback runs the task only for its side effects; if call throws, the
                // stack trace is printed and no callback is posted.
                if (callback != null) {
                    handler.post(() -> callback.onComplete(result));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public <T> void executeAsyncDelayed(Callable<T> callable, Callback<T> callback, long delayInMilliseconds) {
        executor.schedule(() -> {
            try {
                final T result = callable.call();
                if (callback != null) {
                    handler.post(() -> callback.onComplete(result));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, delayInMilliseconds, TimeUnit.MILLISECONDS);
    }
}
