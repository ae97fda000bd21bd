package com.lanteza.gocoder.capture;

/**
 * The video recorder interface used by the CaptureManager.
 */
public interface VideoRecorder extends Recorder {

    // Note: there are no additional methods required
    // beyond those listed in the Recorder class

}
