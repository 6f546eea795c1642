/*
 * Plain data holder for one sound pack's metadata and its list of labeled parts, with no behavior
 * of its own.
 */
package app.core;

import java.util.ArrayList;

public class SoundPackInfo {
    public Integer length;
    public String fileName;
    public String name;
    public String description;
    public Integer bpm;
    public boolean looped;
    public boolean enabled;
    public String author;
    public ArrayList<BeatLabel> parts;
}
