// Stand-in for the Nokia UI API's Sound: the phone's tone player is a device that MicroEmulator
// does not have, so a sound takes its tone data and plays nothing.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
    }

    public void play(int loop) {
    }
}
