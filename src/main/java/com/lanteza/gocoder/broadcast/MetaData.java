package com.lanteza.gocoder.broadcast;

/**
 * Extra stream metadata sent with the publish; empty unless data is given.
 */
public class MetaData {
    /**
     * Starts as an empty array, so getLength returns 0 rather than failing on null.
     */
    private byte[] data = new byte[0];

    public int getLength() {
        return data.length;
    }

    public byte[] getData() {
        return data;
    }
}
