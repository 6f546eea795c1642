/*
 * Converts an arbitrary value into a JSONObject through its one method c.
 */
package app.lifecycle;

import org.json.JSONObject;

/**
 * Turns a value into a JSON object, the reverse of sq0.
 */
public interface pz {
    JSONObject c(Object value);
}
