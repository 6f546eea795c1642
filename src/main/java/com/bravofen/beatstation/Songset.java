/*
 * Holds one songset's playback settings in public mutable fields. Identity rests on name alone, so
 * two songsets with the same name but a different tempo or drumset count as equal in sets and
 * maps.
 */
package com.bravofen.beatstation;

/**
 * A songset of a genre: its song name, the drumset it plays on, tempo and time signature.
 */
public class Songset {
    public String name;
    public String drumset;
    public int bpm;
    public int beatsPerBar;
    public int beatUnit;
    // True for a free genre or a songset unlocked in the database
    public boolean unlocked;

    public Songset(String drumset, int bpm, int beatsPerBar, int beatUnit, String name) {
        this.drumset = drumset;
        this.bpm = bpm;
        this.beatsPerBar = beatsPerBar;
        this.beatUnit = beatUnit;
        this.name = name;
    }

    /**
     * A songset is known by its song name, as the favourites list and table key it.
     */
    @Override
    public boolean equals(Object o) {
        // name must be non-null on this side, or both equals and hashCode throw
        // NullPointerException.
        return o instanceof Songset && name.equals(((Songset) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
