/*
 * Wraps one sink registered in a SinkGroup with a running byte total and the last timecode written
 * to it. The static selectors filter entries by sink interface on every call. A sink implementing
 * both AudioSink and VideoSink, such as WowzaPublisher, therefore appears in both lists, and its
 * counters mix audio and video.
 */
package com.lanteza.gocoder.broadcast;

import java.util.ArrayList;
import java.util.List;

class SinkEntry {
    public BroadcastSink sink = null;
    public long byteCount = 0;
    public long timestamp = 0;

    static SinkEntry[] selectVideoEntries(List<SinkEntry> entries) {
        ArrayList<SinkEntry> videoEntries = new ArrayList<SinkEntry>();
        for (SinkEntry entry: entries) {
            if (entry.isVideo()) {
                videoEntries.add(entry);
            }
        }

        return videoEntries.toArray(new SinkEntry[videoEntries.size()]);
    }

    static SinkEntry[] selectAudioEntries(List<SinkEntry> entries) {
        ArrayList<SinkEntry> audioEntries = new ArrayList<SinkEntry>();
        for (SinkEntry entry: entries) {
            if (entry.isAudio()) {
                audioEntries.add(entry);
            }
        }

        return audioEntries.toArray(new SinkEntry[audioEntries.size()]);
    }

    public SinkEntry(BroadcastSink entrySink) {
        sink = entrySink;
        byteCount = 0;
        timestamp = 0;
    }

    public BroadcastSink getSink() {
        return sink;
    }

    public boolean isVideo() {
        return (sink instanceof VideoSink);
    }

    public boolean isAudio() {
        return (sink instanceof AudioSink);
    }

    public long setTimestamp(long value) {
        timestamp = value;
        return getTimestamp();
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the new total; for example, two 500-byte writes after reset give 1000.
     */
    public long addBytes(long count) {
        byteCount += count;
        return getByteCount();
    }

    public long getByteCount() {
        return byteCount;
    }

    /**
     * SinkGroup.start calls this before starting the sink, so the counts cover only the current
     * session.
     */
    public void reset() {
        byteCount = 0;
        timestamp = 0;
    }
}
