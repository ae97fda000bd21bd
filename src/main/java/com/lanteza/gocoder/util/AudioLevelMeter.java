package com.lanteza.gocoder.util;

/**
 * Measures the average, RMS and peak absolute level of the last block of 16-bit samples.
 */
public class AudioLevelMeter {
    private volatile double averageLevel = 0;
    private volatile double peakLevel = 0;
    private volatile double rmsLevel = 0;

    public void update(short[] samples) {
        long sum = 0;
        long squares = 0;
        int peak = 0;
        for (short sample : samples) {
            int level = Math.abs((int) sample);
            sum += level;
            squares += (long) level * level;
            peak = Math.max(peak, level);
        }

        averageLevel = (samples.length > 0) ? (double) sum / samples.length : 0;
        peakLevel = peak;
        rmsLevel = (samples.length > 0) ? Math.sqrt((double) squares / samples.length) : 0;
    }

    public double getAverageLevel() {
        return averageLevel;
    }

    public double getPeakLevel() {
        return peakLevel;
    }

    public double getRmsLevel() {
        return rmsLevel;
    }
}
