package com.lanteza.gocoder.capture;

/**
 * The audio recorder interface used by the CaptureManager.
 */
public interface AudioRecorder extends Recorder {

    /** The average audio level. */
    public double getAverageLevel();

    /** The maximum audio level. */
    public double getPeakLevel();

    /** The root mean squared audio level. */
    public double getRmsLevel();

}
