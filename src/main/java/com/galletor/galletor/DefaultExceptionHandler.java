package com.galletor.galletor;

import android.util.Log;

/**
 * The handler for exceptions nothing caught: the crash is logged and the player is started again
 * through Helper.DoRestart, which ends this process. Only when the restart cannot be set up does
 * the handler that was in place before take over.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previousHandler;

    public DefaultExceptionHandler() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("TEOSLOGGING", "Uncaught exception in thread " + thread.getName() + ", restarting the player", throwable);

        Helper.DoRestart(ApplicationExt.getAppContext());

        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
