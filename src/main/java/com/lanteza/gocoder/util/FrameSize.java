package com.lanteza.gocoder.util;

import java.util.List;

/**
 * A frame width and height. Sizes are ordered by area, then by width.
 */
public class FrameSize implements Comparable<FrameSize> {
    private final int width;
    private final int height;

    public FrameSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Returns the size closest to the given width and height, by the sum of the width and height
     * differences, or null when there are no sizes. The first of equally close sizes wins.
     */
    public static FrameSize find(int width, int height, List<FrameSize> sizes) {
        FrameSize closest = null;
        int closestDistance = Integer.MAX_VALUE;

        if (sizes != null) {
            for (FrameSize size : sizes) {
                int distance = Math.abs(size.width - width) + Math.abs(size.height - height);
                if (distance < closestDistance) {
                    closest = size;
                    closestDistance = distance;
                }
            }
        }

        return closest;
    }

    @Override
    public int compareTo(FrameSize that) {
        int result = Long.compare((long) width * height, (long) that.width * that.height);
        return result != 0 ? result : Integer.compare(width, that.width);
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
