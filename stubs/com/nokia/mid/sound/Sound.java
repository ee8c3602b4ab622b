// Stands in for the phone's Nokia UI API: a tone played through MIDP's Manager.playTone.
package com.nokia.mid.sound;

import javax.microedition.media.Manager;

public class Sound {

    private final int note;
    private final int duration;

    public Sound(int freq, long duration) {

        note = 69 + (int) Math.round(12 * Math.log(freq / 440.0) / Math.log(2));
        this.duration = (int) duration;
    }

    public void play(int loop) {

        // Plays once, while Nokia's play repeats the tone loop times.
        try {

            Manager.playTone(note, duration, 100);
        } catch (Exception e) {
        }
    }
}
