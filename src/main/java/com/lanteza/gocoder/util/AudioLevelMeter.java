package com.lanteza.gocoder.util;

/**
 * Measures the average and peak absolute level of the last block of 16-bit samples.
 */
public class AudioLevelMeter {
    private volatile double averageLevel = 0;
    private volatile double peakLevel = 0;

    public void update(short[] samples) {
        long sum = 0;
        int peak = 0;
        for (short sample : samples) {
            int level = Math.abs((int) sample);
            sum += level;
            peak = Math.max(peak, level);
        }

        averageLevel = (samples.length > 0) ? (double) sum / samples.length : 0;
        peakLevel = peak;
    }

    public double getAverageLevel() {
        return averageLevel;
    }

    public double getPeakLevel() {
        return peakLevel;
    }
}
