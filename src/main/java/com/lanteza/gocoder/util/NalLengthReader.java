package com.lanteza.gocoder.util;

/**
 * Reads the length prefix of a length-prefixed NAL unit.
 */
public class NalLengthReader {

    /**
     * Returns the big-endian length of lengthSize bytes at offset, or -1 when the prefix or the
     * unit it announces does not fit in data, or the unit is empty.
     */
    public static int readLength(byte[] data, int offset, int lengthSize) {
        if (offset < 0 || offset + lengthSize > data.length) {
            return -1;
        }

        long length = 0;
        for (int i = 0; i < lengthSize; i++) {
            length = (length << 8) | (data[offset + i] & 0xFF);
        }

        if (length < 1 || offset + lengthSize + length > data.length) {
            return -1;
        }

        return (int) length;
    }
}
