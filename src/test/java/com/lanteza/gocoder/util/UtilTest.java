/*
 * Unit tests for the util classes. They cover FrameSize lookup and ordering, Annex B to
 * length-prefixed conversion with the length reader walking the result, key frame intervals from
 * seconds to frames, and AudioLevelMeter's per-block levels.
 */
package com.lanteza.gocoder.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class UtilTest {

    @Test
    public void frameSizeFindsTheClosestSizeAndSortsByArea() {
        // The list is a mutable copy because it is sorted in place later.
        List<FrameSize> sizes = new ArrayList<FrameSize>(Arrays.asList(
                new FrameSize(1280, 720), new FrameSize(320, 240), new FrameSize(640, 480)));

        // 600x400 finds the nearest size, 640x480. A request larger than all sizes gives the
        // largest, 0x0 gives the smallest, and an empty or null list gives null.
        assertEquals("640x480", FrameSize.find(600, 400, sizes).toString());
        assertEquals("1280x720", FrameSize.find(1920, 1080, sizes).toString());
        assertEquals("320x240", FrameSize.find(0, 0, sizes).toString());
        assertNull(FrameSize.find(640, 480, new ArrayList<FrameSize>()));
        assertNull(FrameSize.find(640, 480, null));

        // Sizes sort by area: 76800, then 307200, then 921600.
        Collections.sort(sizes);
        assertEquals("[320x240, 640x480, 1280x720]", sizes.toString());
    }

    @Test
    public void annexBUnitsBecomeLengthPrefixedUnitsThatTheLengthReaderWalks() {
        byte[] annexB = {
                0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f,   // SPS after a 4-byte start code
                0, 0, 1, 0x68, (byte) 0xce, 0x3c,     // PPS after a 3-byte start code
                0, 0, 0, 1, 0x65, 0x11 };             // IDR slice
        // Each 3- or 4-byte start code becomes a 4-byte big-endian length of the unit after it.
        // The PPS behind a 3-byte code therefore grows by one byte, so 20 bytes in give 21 out.
        byte[] units = NalUnescaper.unescape(annexB, 0, annexB.length);

        assertArrayEquals(new byte[] {
                0, 0, 0, 4, 0x67, 0x42, 0x00, 0x1f,
                0, 0, 0, 3, 0x68, (byte) 0xce, 0x3c,
                0, 0, 0, 2, 0x65, 0x11 }, units);

        // readLength(data, offset, prefix size) reads the prefix at the offset. The units start at
        // 0, at 8 (4+4) and at 15 (8+4+3).
        assertEquals(4, NalLengthReader.readLength(units, 0, 4));
        assertEquals(3, NalLengthReader.readLength(units, 8, 4));
        assertEquals(2, NalLengthReader.readLength(units, 15, 4));
        // past the end, a prefix cut short, and a unit longer than what is left
        assertEquals(-1, NalLengthReader.readLength(units, 21, 4));
        // At offset 19 only two bytes remain, fewer than a 4-byte prefix needs. In the 20-byte
        // copy, the prefix at 15 says 2 but only one byte is left.
        assertEquals(-1, NalLengthReader.readLength(units, 19, 4));
        assertEquals(-1, NalLengthReader.readLength(Arrays.copyOf(units, 20), 15, 4));

        // only the given range is read, and input without a start code is copied as it is
        assertArrayEquals(new byte[] { 0, 0, 0, 3, 0x68, (byte) 0xce, 0x3c },
                NalUnescaper.unescape(annexB, 8, 6));
        // 0,0,0,2 is not a start code, so the unit, which already has its length prefix, is kept
        // as it is.
        assertArrayEquals(new byte[] { 0, 0, 0, 2, 0x65, 0x11 },
                NalUnescaper.unescape(new byte[] { 0, 0, 0, 2, 0x65, 0x11 }, 0, 6));
    }

    @Test
    public void keyFrameIntervalInSecondsBecomesFrames() {
        // 2 seconds at 30 fps is 60 frames, and 1 second at 25 fps is 25.
        assertEquals(60, StreamUtils.toKeyFrameInterval(2, 30));
        assertEquals(25, StreamUtils.toKeyFrameInterval(1, 25));
    }

    @Test
    public void audioLevelMeterMeasuresTheLastBlock() {
        AudioLevelMeter meter = new AudioLevelMeter();
        // The average is of magnitudes, (100+50+0+30)/4 = 45, and the peak is 100.
        meter.update(new short[] { -100, 50, 0, 30 });
        assertEquals(45.0, meter.getAverageLevel(), 0.001);
        assertEquals(100.0, meter.getPeakLevel(), 0.001);

        // The magnitude of Short.MIN_VALUE, 32768, does not fit in a short but is reported whole.
        // The average, (32768+0)/2 = 16384, shows that only the latest block counts.
        meter.update(new short[] { Short.MIN_VALUE, 0 });
        assertEquals(32768.0, meter.getPeakLevel(), 0.001);
        assertEquals(16384.0, meter.getAverageLevel(), 0.001);
    }
}
