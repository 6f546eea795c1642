/*
 * Holds a name together with a list of Songset objects, stored as given.
 */
package com.bravofen.beatstation;

import java.util.ArrayList;

public class SongsetInfo {

    public ArrayList<Songset> songsets;
    public String name;

    public SongsetInfo(ArrayList<Songset> songsets, String name) {
        this.songsets = songsets;
        this.name = name;
    }
}
