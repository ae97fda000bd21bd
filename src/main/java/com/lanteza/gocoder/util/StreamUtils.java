package com.lanteza.gocoder.util;

/**
 * Conversions between the stored stream settings and the values the encoders use.
 */
public class StreamUtils {

    /**
     * Converts a key frame interval kept in seconds, as preferences before version 51 kept it,
     * into a number of frames at the given frame rate, e.g. 2 seconds at 30 fps give 60.
     */
    public static int toKeyFrameInterval(int intervalSeconds, int frameRate) {
        return intervalSeconds * frameRate;
    }
}
