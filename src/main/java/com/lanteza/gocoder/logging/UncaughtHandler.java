package com.lanteza.gocoder.logging;

import com.flurry.android.FlurryAgent;

/**
 * An UncaughtExceptionHandler implementation that reports uncaught errors to the log and to Flurry.
 */
public class UncaughtHandler implements Thread.UncaughtExceptionHandler {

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
    }
}
