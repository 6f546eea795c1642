/*
 * Copies one localized string resource into a key-value map, replacing any value already under
 * that key.
 */
package app.core;

import android.content.Context;

import java.util.HashMap;

public class ResourceStrings {
    /**
     * Stores the string resource resId under key in map.
     */
    public static void put(Context context, int resId, HashMap<String, String> map, String key) {
        map.put(key, context.getString(resId));
    }
}
