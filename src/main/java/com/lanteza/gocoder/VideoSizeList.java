/*
 * Holds a fixed catalogue of eleven frame sizes and six bitrate rows. Each instance keeps the
 * catalogue entries a device supports, in catalogue order. The constructor filters the catalogue
 * against a list of FrameSize values. getIndices and getLabels then give parallel arrays, and
 * findAtLeast picks the nearest supported size at or above a requested index.
 */
package com.lanteza.gocoder;

import com.lanteza.gocoder.util.FrameSize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoSizeList extends ArrayList<VideoSize> {
	
	/**
	 * Row i holds the four bitrates used by sizes built with bitrateIndex i.
	 */
	public static final int[][] bitrateTable;

	public static final List<VideoSize> videoSizes;

	/**
	 * Linear search by index over the whole catalogue; returns null when no entry matches.
	 */
	public static VideoSize findById(int index) {
		for(VideoSize size : videoSizes) {
			if(size.index == index)
				return size;
		}
		
		return null;
	}
	
	
	static {
		// Must be filled before videoSizes is built, because each VideoSize constructor reads its
		// row.
		bitrateTable = new int[6][4];
		bitrateTable[0] = new int[] {25, 50, 80, 128};
		bitrateTable[1] = new int[] {140, 280, 560, 700};
		bitrateTable[2] = new int[] {700, 1000, 1500, 2500};
		bitrateTable[3] = new int[] {1000, 1500, 2500, 3500};
		bitrateTable[4] = new int[] {1000, 2500, 3750, 5000};
		bitrateTable[5] = new int[] {4000, 6000, 8000, 10000};


		// Listed in ascending index, which findAtLeast relies on; Arrays.asList makes the list
		// fixed-size.
		videoSizes = Arrays.asList(
			new VideoSize(0, 0, 192, 144),
			new VideoSize(1, 1, 320, 240),
			new VideoSize(2, 1, 352, 240),
			new VideoSize(3, 1, 352, 288),
			new VideoSize(4, 1, 480, 360),
			new VideoSize(5, 2, 640, 360),
			new VideoSize(6, 2, 640, 480),
			new VideoSize(7, 3, 960, 540),
			new VideoSize(8, 4, 1280, 720, "1280x720 (720p)"),
			new VideoSize(9, 4, 1920, 1080, "1920x1080 (1080p)"),
			new VideoSize(10, 5, 3840, 2160, "3840x2160 (2160p)")
		);
	}

	public VideoSizeList(List<FrameSize> frameSizes) {	
		for(VideoSize size : videoSizes) {
			for(FrameSize frameSize : frameSizes) {
				// Width and height must both match exactly; break keeps a size from being added
				// twice.
				if (frameSize.getWidth() == size.width && frameSize.getHeight() == size.height) {
					this.add(size);
					break;
				}
			}
		}
	}
	
	/**
	 * Same order as getLabels, so position i in both arrays describes the same size.
	 */
	public Integer[] getIndices() {
		Integer []result = new Integer[size()];
		
		for(int i = 0; i < size(); i++)
			result[i] = get(i).index;
		
		return result;
	}
	
	public String[] getLabels() {
		String []result = new String[size()];
		
		for(int i = 0; i < size(); i++)
			result[i] = get(i).toString();
		
		return result;
	}

	public VideoSize findAtLeast(int index) {
		if (this.size() == 0)
			return null;
		
		// return the smallest size that is at least as large as index
		for(VideoSize size : this) {
			// Example: with supported indices 1, 4 and 6, a request for 5 returns 6, and a request
			// for 7 falls through to the last entry, also 6.
			if (size.index >= index)
				return size;
		}
		// return max available frame size
		return this.get(size()-1);
	}
}
