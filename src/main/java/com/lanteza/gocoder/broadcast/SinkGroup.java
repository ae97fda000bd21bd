/*
 * Fans lifecycle calls and media out to every registered sink, so BroadcastManager can treat many
 * outputs as one. Frames go only to entries whose sink implements the matching interface, and each
 * frame write updates that entry's byte count and timestamp.
 */
package com.lanteza.gocoder.broadcast;

import android.os.Handler;

import com.lanteza.gocoder.capture.CaptureSettings;

import java.util.ArrayList;

class SinkGroup implements AudioSink, VideoSink {
    private final String className = getClass().getName();

    private ArrayList<SinkEntry> entries = new ArrayList<>();
    @SuppressWarnings("unused")
    private boolean started;

    @Override
    public void start(CaptureSettings settings, Handler handler) {
        // Sinks start one after another in the order they were added. A publisher's start blocks
        // for its whole connect, and an exception from any sink leaves the later ones unstarted.
        for (SinkEntry entry: entries) {
            entry.reset();
            entry.getSink().start(settings, handler);
        }

        started = true;
    }

    @Override
    public void stop() {
        for (SinkEntry entry: entries) {
            entry.getSink().stop();
        }

        started = false;
    }

    public void addSink(BroadcastSink sink) {
        for (SinkEntry entry: entries) {
            // Compares by identity, so the same instance is never registered twice.
            if (entry.getSink() == sink) {
                return;
            }
        }

        entries.add(new SinkEntry(sink));
    }

    @Override
    public void writeVideoFrame(long timecode, byte[] data, int dataLength) {
        for (SinkEntry entry: SinkEntry.selectVideoEntries(entries)) {
            ((VideoSink) entry.getSink()).writeVideoFrame(timecode, data, dataLength);
            entry.addBytes(dataLength);
            entry.setTimestamp(timecode);
        }
    }

    @Override
    public void writeNalUnits(byte[] data, int dataLength) {
        // NAL header data is forwarded without touching the byte counts or timestamps.
        for (SinkEntry entry: SinkEntry.selectVideoEntries(entries)) {
            ((VideoSink) entry.getSink()).writeNalUnits(data, dataLength);
        }
    }

    @Override
    public void writeAudioFrame(long timecode, byte[] data, int dataLength) {
        for (SinkEntry entry: SinkEntry.selectAudioEntries(entries)) {
            ((AudioSink) entry.getSink()).writeAudioFrame(timecode, data, dataLength);
            entry.addBytes(dataLength);
            entry.setTimestamp(timecode);
        }
    }
}
