/*
 * Holds one captured still image's width, height, frame rate and PNG bytes; the four-argument
 * constructor chains to the three-argument one, then copies the bytes in through setPngData.
 */
package com.lanteza.gocoder.device;

import java.util.Arrays;

public class CapturedFrame {
	// logger
	private final String logTag = this.getClass().getName();
	
	private int width;
	private int height;
	private int frameRate;

	private byte[] pngData;

	public CapturedFrame(final int width, final int height, final int frameRate) {		
		this.width = width;
		this.height = height;
		this.frameRate = frameRate;
		this.pngData = null;
	}
	
	public byte[] getPngData() {
		return this.pngData;
	}

	/**
	 * Keeps and returns a copy, so later edits to the caller's array don't reach this frame; a
	 * null array throws because its length is read.
	 */
	public byte[] setPngData(byte[] pngData) {
		this.pngData = Arrays.copyOf(pngData, pngData.length);
		return this.pngData;
	}
	
	public CapturedFrame(final int width, final int height, final int frameRate, byte[] pngData) {
		this(width, height, frameRate);
		this.setPngData(pngData);
	}
}
