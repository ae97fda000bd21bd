/*
 * Orders video sizes by pixel area, largest first.
 */
package com.lanteza.gocoder;

import java.util.Comparator;

class VideoSizeComparator implements Comparator<VideoSize> {
    final VideoSizeDialog dialog;

    VideoSizeComparator(VideoSizeDialog videoSizeDialog) {
        this.dialog = videoSizeDialog;
    }

    @Override
    public int compare(VideoSize videoSize, VideoSize videoSize2) {
        return compareByArea(videoSize, videoSize2);
    }

    /**
     * Subtracts the first size's area from the second's. Comparing 1920x1080 with 1280x720 gives
     * 921600 - 2073600, which is negative, so the larger size sorts first.
     */
    public int compareByArea(VideoSize videoSize, VideoSize videoSize2) {
        return (videoSize2.width * videoSize2.height) - (videoSize.width * videoSize.height);
    }
}
