// Stand-in for the analytics service library: every method is a no-op and nothing is sent anywhere.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * No-op analytics agent with the static methods the app's logging calls.
 */
public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void setLogEvents(boolean enabled) {
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void logEvent(String eventName) {
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
    }

    public static void onError(String errorId, String message, Throwable exception) {
    }
}
