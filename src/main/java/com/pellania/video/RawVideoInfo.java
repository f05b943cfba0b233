package com.pellania.video;

import app.videoframes.Ratio;

public class RawVideoInfo {
    public int width;
    public int height;
    public float frameRate;
    public int frameCount;
    public Ratio frameSize;
    public float duration; // seconds, set by the native side

    /**
     * Overwrites every field but duration and always builds a new Ratio from numerator and denominator.
     */
    public void setParams(int width, int height, int frameCount, int numerator, int denominator, float frameRate) {
        this.width = width;
        this.height = height;
        this.frameCount = frameCount;
        this.frameRate = frameRate;
        frameSize = new Ratio(numerator, denominator);
    }
}
