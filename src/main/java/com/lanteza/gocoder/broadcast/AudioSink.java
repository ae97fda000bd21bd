/*
 * Adds timecoded audio frame delivery to the common start/stop sink contract.
 */
package com.lanteza.gocoder.broadcast;

public interface AudioSink extends BroadcastSink {
    void writeAudioFrame(long timecode, byte[] frameData, int dataLength);
}
