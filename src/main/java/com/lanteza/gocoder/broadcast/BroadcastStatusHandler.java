/*
 * Relays the status and error messages that sinks post to the BroadcastManager that created it, on
 * the thread of this handler's Looper. Status codes become notifyListeners calls, and error codes
 * become notifyError calls with the message object as text.
 */
package com.lanteza.gocoder.broadcast;

import android.os.Handler;
import android.os.Message;

import com.lanteza.gocoder.logging.Log2;

import java.lang.ref.WeakReference;

public class BroadcastStatusHandler extends Handler {
    public static final int STATUS_CONNECTING = 0x01;
    public static final int STATUS_CONNECTED = 0x02;
    public static final int STATUS_DISCONNECTING = 0x03;
    public static final int STATUS_DISCONNECTED = 0x04;

    public static final int ERROR_CONNECTED_FAILED = 0x10;
    public static final int ERROR_CONNECTION_LOST = 0x11;
    public static final int ERROR_DISCONNECT_FAILED = 0x12;

    private final String className = getClass().getName();
    /**
     * Held weakly so pending messages do not keep the manager reachable; once it has been
     * collected, handleMessage logs a warning and drops the message.
     */
    private WeakReference<BroadcastManager> managerRef;

    public BroadcastStatusHandler(BroadcastManager manager) {
        managerRef = new WeakReference<BroadcastManager>(manager);
    }

    @Override
    public void handleMessage(Message msg) {
        final int event = msg.what;
        final Object extras = msg.obj;

        BroadcastManager manager = managerRef.get();
        if (manager == null) {
            Log2.warn(className, "BroadcastStatusHandler.handleMessage: broadcastManager is null");
            return;
        }

        // Codes that match no constant are ignored.
        switch (event) {
            case STATUS_CONNECTING:
            case STATUS_CONNECTED:
            case STATUS_DISCONNECTING:
            case STATUS_DISCONNECTED:
                manager.notifyListeners(event);
                break;

            case ERROR_CONNECTED_FAILED:
            case ERROR_CONNECTION_LOST:
            case ERROR_DISCONNECT_FAILED:
                // For error codes, msg.obj must be a String or null; ConnectThread posts its error
                // text this way, and any other type makes the cast throw.
                manager.notifyError(event, (String) extras);
                break;
        }
    }
}
