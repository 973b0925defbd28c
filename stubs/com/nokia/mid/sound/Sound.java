/*
 * Stand-in for the Nokia UI API's Sound, the phone's sound device. It plays no audio: it keeps
 * what it is given (data, gain, loops, playing or stopped) and tells its listener when it starts
 * and stops. Only the members SoundPlayer calls.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private byte[] data;
    private int type;
    private int gain;
    private int loops;
    private int state = SOUND_STOPPED;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    /**
     * Unlike the Nokia Sound, nothing plays and it never stops itself.
     */
    public void play(int loops) {
        this.loops = loops;
        setState(SOUND_PLAYING);
    }

    public void stop() {
        setState(SOUND_STOPPED);
    }

    private void setState(int state) {
        this.state = state;
        if (listener != null) {
            listener.soundStateChanged(this, state);
        }
    }
}
