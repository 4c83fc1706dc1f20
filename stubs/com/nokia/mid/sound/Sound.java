// Stand-in for the Nokia UI API's Sound: the phone's tone player is a device,
// so this one sounds nothing and never reports that it is playing.
package com.nokia.mid.sound;

public class Sound {

	public static final int FORMAT_TONE = 1;

	public static final int SOUND_PLAYING = 0;

	private static final int SOUND_STOPPED = 1;

	public Sound(byte[] data, int type) {
	}

	public int getState() {
		return SOUND_STOPPED;
	}

	public void setGain(int gain) {
	}

	public void play(int loop) {
	}
}
