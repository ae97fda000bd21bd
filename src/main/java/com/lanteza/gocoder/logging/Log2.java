package com.lanteza.gocoder.logging;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A class that provides logging for local and remote error reporting and analysis.
 */
public class Log2 {

    private static boolean verbose = true;
    private static boolean remoteLogging = false;
    private static boolean flurryEnabled = false;
    private static String flurryReleaseKey = null;

    private static ObjectStack stack = new ObjectStack();

    private static String prefixTag(String tag) {
        return "Wowza.GoCoder(" + tag + ")";
    }

    /** Reads the logging and analytics settings from the given properties. */
    public static void configure(Properties properties) {
        // Properties absent from the file fall back to false, overriding the true default of
        // verbose.
        verbose = Boolean.parseBoolean(properties.getProperty("com.lanteza.gocoder.log.verbose",  "false"));
        remoteLogging = Boolean.parseBoolean(properties.getProperty("com.lanteza.gocoder.log.remote",  "false"));

        // An empty release key disables Flurry, and remote logging is then forced off whatever the
        // property says.
        flurryReleaseKey = properties.getProperty("com.lanteza.gocoder.flurry.release", "");
        flurryEnabled = (flurryReleaseKey.length()>0);
        remoteLogging = (flurryEnabled) ? Boolean.parseBoolean(properties.getProperty("com.lanteza.gocoder.log.remote", "false")) : false;

        // The global uncaught exception handler is replaced only when remote logging is on.
        if (remoteLogging)
            Thread.setDefaultUncaughtExceptionHandler(new UncaughtHandler());

        FlurryAgent.setLogEnabled(remoteLogging);
        FlurryAgent.setLogEvents(remoteLogging);
        FlurryAgent.setCaptureUncaughtExceptions(remoteLogging);
    }

    /** Starts a new session log. */
    public static void startSession(Context context) {
        if (verbose)
            Log.i("Wowza.GoCoder", "SESSION_STARTED");

        if (remoteLogging)
            FlurryAgent.onStartSession(context, flurryReleaseKey);
    }

    /** Ends the current session log. */
    public static void endSession(Context context) {
        if (verbose)
            Log.i("Wowza.GoCoder", "SESSION_ENDED");

        if (remoteLogging)
            FlurryAgent.onEndSession(context);
    }

    /** Logs an information message. */
    public static void info(String tag, String message) {
        if (verbose)
            Log.i(prefixTag(tag), message);
    }

    /** Logs an information message with a sub tag. */
    public static void info(String tag, String tag2, String message) {
        info(tag + "(" + tag2 + ")", message);
    }

    /** Logs a warning message. Output is sent to the local log and submitted to the error analytics service. */
    public static void warn(String tag, String message) {
        // Warnings and errors go to the local log regardless of the verbose flag.
        Log.w(prefixTag(tag), message);

        if (remoteLogging) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("TAG", tag);
            params.put("MESSAGE", message);

            FlurryAgent.logEvent("WARNING", params);
        }
    }

    /** Logs a warning message with a sub-tag. Output is sent to the local log and submitted to the error analytics service. */
    public static void warn(String tag, String tag2, String message) {
        warn(tag + "(" + tag2 + ")", message);
    }

    /** Logs an error message. Output is sent to the local log and submitted to the error analytics service. */
    public static void error(String tag, String message) {
        // Clears the object stack before each error is logged.
        stack.drain();

        Log.e(prefixTag(tag), message);

        if (remoteLogging) {
            // This overload has no exception, so a RuntimeException is created just to carry the
            // message to Flurry.
            FlurryAgent.onError(tag.toUpperCase(), message, new RuntimeException(message));
        }
    }

    /** Logs an error message with a sub-tag. Output is sent to the local log and submitted to the error analytics service. */
    public static void error(String tag, String tag2, String message) {
        error(tag + "(" + tag2 + ")", message);
    }

    /** Logs an error message and the associated exception. Output is sent to the local log and submitted to the error analytics service. */
    public static void error(String tag, String message, Throwable e) {
        stack.drain();

        Log.e(prefixTag(tag), message);

        if (remoteLogging) {
            FlurryAgent.onError(tag.toUpperCase(), message, e);
        }
    }

    /** Logs an error message and the associated exception from a sub-tag. Output is sent to the local log and submitted to the error analytics service. */
    public static void error(String tag, String tag2, String message, Throwable e) {
        error(tag + "(" + tag2 + ")", message, e);
    }

    /** Logs an analytics event with the given name. */
    public static void logEvent(String event) {
        // Event logging ignores verbose and always writes locally.
        Log.i(prefixTag("EVENT_" + event), event.toUpperCase());

        if (remoteLogging) {
            FlurryAgent.logEvent(event.toUpperCase());
        }
    }

    /** Logs an analytics event with the given name and parameter map. */
    public static void logEventParams(String event, Map<String, String> parameters) {
        Log.i(prefixTag("EVENT_" + event), parameters.toString());

        if (remoteLogging) {
            FlurryAgent.logEvent(event.toUpperCase(), parameters);
        }
    }

    /** Logs an analytics event with the given name and message. */
    public static void logEventMessage(String event, String message) {
        Log.i(prefixTag("EVENT_" + event), message);

        if (remoteLogging) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("MESSAGE", message);

            FlurryAgent.logEvent(event.toUpperCase(), params);
        }
    }
}
