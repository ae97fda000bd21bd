package com.lanteza.gocoder.capture;

import com.lanteza.gocoder.broadcast.BroadcastSink;
import com.lanteza.gocoder.logging.Log2;

import java.util.ArrayList;

/**
 * The audio/video capture manager class.
 * <p>
 * Before you can use this class, you must set the settings in the CaptureSettings class and supply
 * audio and video implementations.
 */
public class CaptureManager {

    private final String logTag = this.getClass().getName();

    private VideoRecorder videoRecorder = null;
    private AudioRecorder audioRecorder = null;
    /**
     * Guards start and stop only; onStateChanged and the listener list are not touched under this
     * lock.
     */
    private final Object lock = new Object();

    private boolean audioStarted = false;
    private boolean videoStarted = false;
    private ArrayList<CaptureListener> listeners = new ArrayList<CaptureListener>();
    /**
     * The handler is built with this manager, so recorder status messages come back into
     * onStateChanged and notifyError.
     */
    private CaptureStatusHandler handler = new CaptureStatusHandler(this);
    private CaptureSettings settings = new CaptureSettings();

    /** Gets the capture settings. */
    public CaptureSettings getSettings() {
        return settings;
    }

    /** Sets the VideoRecorder implementation to use. */
    public void setVideoRecorder(VideoRecorder videoRecorder) {
        this.videoRecorder = videoRecorder;
    }

    /** Sets the AudioRecorder implementation to use. */
    public void setAudioRecorder(AudioRecorder audioRecorder) {
        this.audioRecorder = audioRecorder;
    }

    /** Whether or not capture is currently running. */
    public boolean isCapturing() {
        return isVideoStarted() || isAudioStarted();
    }

    /** Whether or not video capture is running. */
    public boolean isVideoStarted() {
        return videoStarted;
    }

    /** Whether or not audio capture is running. */
    public boolean isAudioStarted() {
        return audioStarted;
    }

    /** Adds a capture status listener. */
    public void addListener(CaptureListener listener) {
        // Ignores a listener already present, so each one receives every callback once.
        if (listeners.indexOf(listener)==-1)
            listeners.add(listener);
    }

    /** Starts the audio and video recorders specified in the CaptureSettings object. */
    public void start(BroadcastSink broadcastSink) {
        synchronized(lock) {
            int errorCode = -1;
            String errorMessage = null;
            // Audio is started before video so a later video failure can still stop audio that
            // came up.
            if (settings.isAudioEnabled()&&!startAudio(broadcastSink, settings)) {
                errorCode = 49; // audio start error
                errorMessage = "An error occurred starting the audio recorder";
            }
            // If video fails, audio is stopped as well and counts as stopped at once, so a failed
            // video start never leaves capture running with audio only and its error is reported.
            if (settings.isVideoEnabled()&&!startVideo(broadcastSink, settings)) {
                if (audioStarted) {
                    stopAudio();
                    audioStarted = false;
                }
                errorCode = 48; // video start error
                errorMessage = "An error occurred starting the video recorder";
            }
            // Reports started (32) if either recorder is running; otherwise the last error set
            // wins, video (48) over audio (49).
            if (isCapturing()) {
                onStateChanged(32); // started
            } else {
                notifyError(errorCode, errorMessage);
            }
        }
    }

    /** Stops the audio and video recorders specified in the CaptureSettings object. */
    public void stop() {
        synchronized(lock) {
            // Video is stopped before audio, and stopped (33) is sent even when neither recorder
            // was running.
            stopVideo();
            stopAudio();
            onStateChanged(33); // stopped
        }
    }

    /** @see start() */
    private boolean startVideo(BroadcastSink broadcastSink, CaptureSettings settings) {
        // Only RuntimeException is caught; on failure the flag is cleared so isCapturing reflects
        // the real state.
        try {
            videoRecorder.start(broadcastSink, settings, handler);
            videoStarted = true;

        } catch (RuntimeException e) {
            Log2.error(logTag, "VIDEO_CAPTURE_START_FAILURE", "Exception occurred starting video recorder", e);

            videoStarted = false;
        }

        return videoStarted;
    }

    /** @see stop() */
    private void stopVideo() {
        // Stop failures are logged but never rethrown, so stop() always goes on to the other
        // recorder.
        try {
            if (videoRecorder.isRecording()) {
                videoRecorder.stop();
            }
        } catch (Exception e) {
            Log2.error(logTag, "VIDEO_CAPTURE_STOP_FAILURE", "Exception occurred stopping video recorder", e);
        }
    }

    /** @see start() */
    private boolean startAudio(BroadcastSink broadcastSink, CaptureSettings settings) {
        try {
            audioRecorder.start(broadcastSink, settings, handler);
            audioStarted = true;

        } catch (RuntimeException e) {
            Log2.error(logTag, "AUDIO_CAPTURE_START_FAILURE", "Exception occurred starting audio recorder", e);

            audioStarted = false;
        }

        return audioStarted;
    }

    /** @see stop() */
    private void stopAudio() {
        try {
            if (audioRecorder.isRecording()) {
                audioRecorder.stop();
            }
        } catch (Exception e) {
            Log2.error(logTag, "AUDIO_CAPTURE_STOP_FAILURE", "Exception occurred stopping audio recorder", e);
        }
    }

    /**
     * Called to handle state changes from the video and audio recorders.
     * 34/35: video started/stopped, 36/37: audio started/stopped; listeners get 32 (started) or 33 (stopped).
     */
    void onStateChanged(int state) {

        // Stays -1 for unknown states, in which case no listener is called.
        int newState = -1;
        switch(state) {
            // started (32) and stopped (33) from start() and stop() go to the listeners as they are
            case 32:
            case 33:
                newState = state;
                break;
            case 34:
                videoStarted = true;
                // Video started (34): report started only once audio is also up, or when audio is
                // disabled.
                if (!settings.isAudioEnabled()||audioStarted)
                    newState = 32;
                break;
            case 35:
                videoStarted = false;
                // A stop reports stopped (33) only when the other recorder is also down.
                if (!audioStarted) {
                    newState = 33;
                }
                break;
            case 36:
                audioStarted = true;
                if (!settings.isVideoEnabled()||videoStarted)
                    newState = 32;
                break;
            case 37:
                audioStarted = false;
                if (!videoStarted) {
                    newState = 33;
                }
                break;
        }

        if (newState==32) {
            for (CaptureListener listener : listeners) {
                listener.onStarted();
            }
        } else if (newState==33) {
            for (CaptureListener listener : listeners) {
                listener.onStopped();
            }
        }
    }

    /** Called to notify of error state changes from the video and audio recorders. */
    void notifyError(int errorState, String message) {
        for (CaptureListener listener : listeners) {
            listener.onError(errorState, message);
        }
    }

}
