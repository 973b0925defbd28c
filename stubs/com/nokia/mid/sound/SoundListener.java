/*
 * Stand-in for the Nokia UI API's SoundListener: told when a Sound starts or stops.
 */
package com.nokia.mid.sound;

public interface SoundListener {

    void soundStateChanged(Sound sound, int event);
}
