/*
 * Playback settings for one sound ID. Both volumes and the rate stay at 1.0, and loop and priority
 * are always 0.
 */
package com.jalvedex.core;

public final class SoundParams {
    private int soundId;
    private float leftVolume = 1.0F;
    private float rightVolume = 1.0F;
    private float rate = 1.0F;

    public SoundParams(int soundId) {
        this.soundId = soundId;
    }

    public final float getLeftVolume() {
        return this.leftVolume;
    }

    public final int getLoop() {
        return 0;
    }

    public final int getPriority() {
        return 0;
    }

    public final float getRate() {
        return this.rate;
    }

    public final float getRightVolume() {
        return this.rightVolume;
    }

    public final int getSoundID() {
        return this.soundId;
    }
}
