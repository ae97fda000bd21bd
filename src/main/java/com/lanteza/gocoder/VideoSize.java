/*
 * Describes one selectable frame size: an index, width, height, a display label and a row of
 * bitrates chosen per profile by getBitrate.
 */
package com.lanteza.gocoder;

public class VideoSize {
	public int index;
	public int width;
	public int height;
	public int[] bitrates;
	public String label;

	public VideoSize(int index, int bitrateIndex, int width, int height) {
		this.index = index;
		this.width = width;
		this.height = height;
		label = Integer.toString(this.width) + "x" + Integer.toString(this.height);
		// bitrates refers to the shared row of VideoSizeList.bitrateTable, not a copy.
		bitrates = VideoSizeList.bitrateTable[bitrateIndex];
	}
	
	public VideoSize(int index, int bitrateIndex, int width, int height, String label) {
		this.index = index;
		this.width = width;
		this.height = height;
		this.label = label;
		bitrates = VideoSizeList.bitrateTable[bitrateIndex];
	}
	
	public Integer getBitrate(int profileIndex) {
		// A profile index past the row falls back to entry 1; with row {700, 1000, 1500, 2500},
		// profile 2 gives 1500 and profile 6 gives 1000.
		return profileIndex < bitrates.length ? bitrates[profileIndex] : bitrates[1];
	}
	
	@Override
	public String toString() {
		if (label == null)
			return Integer.toString(width) + "x" + Integer.toString(height);
		else
			return label;
	}
}
