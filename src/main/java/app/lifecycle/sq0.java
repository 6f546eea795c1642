/*
 * Parses a JSONObject back into an untyped value through its one method d.
 */
package app.lifecycle;

import org.json.JSONObject;

/**
 * Turns a JSON object into a value.
 */
public interface sq0 {
    Object d(JSONObject json);
}
