package com.lanteza.gocoder.capture;

import android.os.Handler;

import com.lanteza.gocoder.broadcast.BroadcastSink;

/**
 * The recorder interface used by the CaptureManager.
 */
public interface Recorder {

    /** Whether or not the recorder implementation is enabled.*/
    public boolean isEnabled();

    /** Whether or not the recorder implementation is currently recording. */
    public boolean isRecording();

    /**
     * Starts the recorder implementation.
     *
     * @param broadcastSink         the BroadcastSink used to mux the audio and video data
     * @param captureSettings       the capture settings class instance
     * @param streamingStatusHandler the handler to use when reporting errors or callbacks
     *
     * @see   Recorder.stop()
     */
    public void start(BroadcastSink broadcastSink, CaptureSettings captureSettings, Handler streamingStatusHandler);

    /** Stops the recorder implementation.
     *
     * @see start()
     */
    public void stop();

}
