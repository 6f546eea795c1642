/*
 * Resolves a display label for a beat part from its preset name. The first call fills a static
 * map, shared by all instances, from the string resources of the context given at that time. Every
 * later call only looks up the key.
 */
package app.core;

import android.content.Context;

import com.bravofen.beatstation.R;

import java.util.HashMap;

public class BeatLabel {
    public static HashMap<String, String> labelMap;
    public String presetName;
    public String label;

    public Integer index;

    /**
     * Always records the key as presetName, even when no label is found.
     */
    public void loadLabel(Context context, String key) {
        presetName = key;
        // The map is built only while it is still null. Its strings therefore come from the first
        // context passed in and stay unchanged for all later calls.
        if (labelMap == null) {
            labelMap = new HashMap<String, String>();

            ResourceStrings.put(context, R.string.empty, labelMap, "Empty");
            ResourceStrings.put(context, R.string.intro, labelMap, "Intro");
            ResourceStrings.put(context, R.string.outro, labelMap, "Outro");
            ResourceStrings.put(context, R.string.fill_a1, labelMap, "Fill_A1");
            ResourceStrings.put(context, R.string.fill_a2, labelMap, "Fill_A2");
            ResourceStrings.put(context, R.string.fill_a3, labelMap, "Fill_A3");
            ResourceStrings.put(context, R.string.fill_b1, labelMap, "Fill_B1");
            ResourceStrings.put(context, R.string.fill_b2, labelMap, "Fill_B2");
            ResourceStrings.put(context, R.string.fill_b3, labelMap, "Fill_B3");
            ResourceStrings.put(context, R.string.transition_a, labelMap, "Transition_A");
            ResourceStrings.put(context, R.string.transitino_b, labelMap, "Transition_B");
            ResourceStrings.put(context, R.string.main_a, labelMap, "Main_A");
            ResourceStrings.put(context, R.string.main_b, labelMap, "Main_B");
            ResourceStrings.put(context, R.string.accent_hit, labelMap, "Accent");
        }
        // HashMap.get returns null for a key that is not in the map, so label is null for an
        // unknown name.
        label = labelMap.get(key);
    }
}
