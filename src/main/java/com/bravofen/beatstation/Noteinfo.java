/*
 * A plain mutable record of three public fields, filled in order by the constructor. Start and
 * length are floats, so they can hold fractions of a beat.
 */
package com.bravofen.beatstation;

/**
 * One note of a loop as the engine reports it: start and length in beats, and the note number.
 */
public class Noteinfo {
    public float position;
    public int note;
    public float duration;

    public Noteinfo(float position, int note, float duration) {
        this.position = position;
        this.note = note;
        this.duration = duration;
    }
}
