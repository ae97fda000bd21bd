/*
 * Routes status messages that recorder implementations post to this handler back to the
 * CaptureManager: codes 34 to 37 (recorder started or stopped) go to onStateChanged, and 48 or 49
 * (start errors) go to notifyError. The manager is held weakly, so a message that arrives after it
 * has been collected is logged as a warning and dropped; other codes are ignored.
 */
package com.lanteza.gocoder.capture;

import android.os.Handler;
import android.os.Message;

import com.lanteza.gocoder.logging.Log2;

import java.lang.ref.WeakReference;

/**
 * A Handler subclass for handling audio/video capture status messages from the implemented audio and video capture classes.
 */
public class CaptureStatusHandler extends Handler {

    private final String logTag = this.getClass().getName();
    private WeakReference<CaptureManager> captureManagerRef;

    public CaptureStatusHandler(CaptureManager captureManager) {
        // The no-argument Handler constructor binds to the Looper of the thread that creates it,
        // which is the thread constructing the CaptureManager.
        super();

        captureManagerRef = new WeakReference<CaptureManager>(captureManager);
    }

    @Override
    public void handleMessage(Message msg) {

        int what = msg.what;
        Object obj = msg.obj;

        CaptureManager captureManager = captureManagerRef.get();
        if (captureManager == null) {
            Log2.warn(logTag, "CaptureStatusHandler.handleMessage: captureManager is null");
        } else {
            switch (what) {
                // recorder started/stopped states
                case 34:
                case 35:
                case 36:
                case 37:
                    captureManager.onStateChanged(what);
                    break;
                // recorder start errors
                case 48:
                case 49:
                    // Recorders must post the error text as msg.obj, since it is cast straight to
                    // String.
                    String errorMessage = (String)obj;
                    captureManager.notifyError(what, errorMessage);
                    break;
            }
        }
    }
}
