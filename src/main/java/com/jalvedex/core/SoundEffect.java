/*
 * Holds the playback settings of one sound and the stream id it played as. The two-argument
 * constructor only records the sound and priority, leaving the play id at 0 until setPlayID is
 * called. The full constructor starts playback on the given SoundPool at once.
 */
package com.jalvedex.core;

import android.media.SoundPool;

public final class SoundEffect {
	private int soundId;
	private float leftVolume = 1.0f;
	private float rightVolume = 1.0f;
	private int priority = 0;
	private int loop = 0;
	private float rate = 1.0f;
	private int playId = 0;

	public SoundEffect(int id, int priority) {
		this.soundId = id;
		this.priority = priority;
	}

	public SoundEffect(SoundPool soundPool, int id, float leftVolume,
			float rightVolume, int priority, int loop, float rate) {
		this.soundId = id;
		this.leftVolume = leftVolume;
		this.rightVolume = rightVolume;
		this.priority = priority;
		this.loop = loop;
		this.rate = rate;

		// SoundPool.play returns 0 when it cannot start the stream. That 0 is kept as the play id
		// and the failure is logged.
		this.playId = soundPool.play(soundId, leftVolume, rightVolume,
				priority, loop, rate);
		if (this.playId == 0)
			Logger.w("Failed to play sound: %d ", id);
	}

	public final float getLeftVolume() {
		return leftVolume;
	}

	public final int getLoop() {
		return loop;
	}

	public final int getPlayID() {
		return playId;
	}

	public final int getPriority() {
		return priority;
	}

	public final float getRate() {
		return rate;
	}

	public final float getRightVolume() {
		return rightVolume;
	}

	public final int getSoundID() {
		return soundId;
	}

	/**
	 * Lets a caller store the stream id from a play started elsewhere.
	 */
	public final void setPlayID(int id) {
		playId = id;
	}
}
