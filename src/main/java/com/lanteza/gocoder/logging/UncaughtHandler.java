package com.lanteza.gocoder.logging;

import com.flurry.android.FlurryAgent;

/**
 * An UncaughtExceptionHandler implementation that reports uncaught errors to the log and to Flurry,
 * then hands them on to the default handler it replaced.
 */
public class UncaughtHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    /** Called when an uncaught exception occurs, and reports it. */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Only Exception subclasses are logged locally; Errors go straight to Flurry.
        if (e instanceof Exception) {
            Log2.error("UNCAUGHT", "Uncaught exception on thread " + t.getName(), e);
            e.printStackTrace();
        }
        // make sure the Flurry Agent knows about the uncaught exception
        FlurryAgent.onError("uncaught", "Uncaught exception on thread " + t.getName(), e);

        if (previousHandler != null)
            previousHandler.uncaughtException(t, e);
    }
}
