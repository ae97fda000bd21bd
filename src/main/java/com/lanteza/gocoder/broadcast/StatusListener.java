/*
 * Receives connection status changes and coded error messages from a BroadcastManager.
 */
package com.lanteza.gocoder.broadcast;

public interface StatusListener {
    void onConnecting();
    void onConnected();
    void onDisconnected();
    void onDisconnecting();
    void onError(int errorType, String errorMessage);
}
