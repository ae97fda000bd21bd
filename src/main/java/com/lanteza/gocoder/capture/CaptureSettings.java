package com.lanteza.gocoder.capture;

/**
 * A class that provides access to the video and audio capture settings used by the CaptureManager.
 */
public class CaptureSettings {

    /**
     * Every numeric setting starts at -1, meaning no value has been set; nothing here checks
     * ranges, so any int is stored as given.
     */
    private int videoWidth = -1;
    private int videoHeight = -1;
    private int videoFrameRate = -1;
    private int videoBitrate = -1;
    private int videoKeyFrameInterval = -1;

    private int audioBitrate = -1;
    private int audioSampleRate = -1;
    private int audioChannels = -1;

    /**
     * Both tracks default to enabled, so CaptureManager.start starts audio and video unless one is
     * switched off here.
     */
    private boolean videoEnabled = true;
    private boolean audioEnabled = true;

    /** The video frame width. */
    public int getVideoWidth() {
        return videoWidth;
    }
    /**
     * No validation here: zero, negative or mismatched sizes are passed through to the recorders
     * unchanged.
     */
    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    /** The video frame height. */
    public int getVideoHeight() {
        return videoHeight;
    }
    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    /** The video frame rate. */
    public int getVideoFrameRate() {
        return videoFrameRate;
    }
    public void setVideoFrameRate(int videoFrameRate) {
        this.videoFrameRate = videoFrameRate;
    }

    /** The video bitrate. */
    public int getVideoBitrate() {
        return videoBitrate;
    }
    public void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    /** The video keyframe interval. */
    public int getVideoKeyFrameInterval() {
        return videoKeyFrameInterval;
    }
    public void setVideoKeyFrameInterval(int videoKeyFrameInterval) {
        this.videoKeyFrameInterval = videoKeyFrameInterval;
    }

    /** The audio bitrate. */
    public int getAudioBitrate() {
        return audioBitrate;
    }
    public void setAudioBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    /** The audio sample rate. */
    public int getAudioSampleRate() {
        return audioSampleRate;
    }
    public void setAudioSampleRate(int audioSampleRate) {
        this.audioSampleRate = audioSampleRate;
    }

    /** The number of audio channels. */
    public int getAudioChannels() {
        return audioChannels;
    }
    public void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }

    /** Whether or not video capture is enabled. */
    public boolean isVideoEnabled() {
        return videoEnabled;
    }
    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    /** Whether or not audio capture is enabled. */
    public boolean isAudioEnabled() {
        return audioEnabled;
    }
    /**
     * Turning audio off also lets onStateChanged report started as soon as video alone is up.
     */
    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

}
