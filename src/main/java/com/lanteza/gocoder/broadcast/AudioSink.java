package com.lanteza.gocoder.broadcast;

/**
 * Receives encoded audio frames together with their timecode.
 */
public interface AudioSink extends BroadcastSink {
    void writeAudioFrame(long treadTimecode, byte[] frameData, int dataLength);
}
