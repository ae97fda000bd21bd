package com.lanteza.gocoder.capture;

/**
 * The interface required for receiving CaptureManager callbacks.
 */
public interface CaptureListener {

    /** Called when one or both of the audio and/or video recorders have started. */
    public void onStarted();

    /** Called when both of the audio and/or video recorders have stopped. */
    public void onStopped();

    /** Called when an error occurs. */
    public void onError(int errorCode, String errorMessage);
}
