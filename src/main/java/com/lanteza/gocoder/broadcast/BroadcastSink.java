/*
 * Common lifecycle for broadcast outputs: start with capture settings and a status handler, then
 * stop.
 */
package com.lanteza.gocoder.broadcast;

import android.os.Handler;

import com.lanteza.gocoder.capture.CaptureSettings;

public interface BroadcastSink {
    void start(CaptureSettings settings, Handler handler);

    void stop();
}
