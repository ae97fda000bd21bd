/*
 * Adds codec NAL header data and timecoded video frame delivery to sinks.
 */
package com.lanteza.gocoder.broadcast;

public interface VideoSink extends BroadcastSink {
    void writeNalUnits(byte[] frameData, int dataLength);
    void writeVideoFrame(long timecode, byte[] frameData, int dataLength);
}
