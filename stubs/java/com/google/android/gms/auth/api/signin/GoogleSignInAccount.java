// Stands in for Google Sign-In's GoogleSignInAccount (not served by a registry): i(json) reads an
// account from the JSON the sign-in store keeps.
package com.google.android.gms.auth.api.signin;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String displayName;

    private GoogleSignInAccount(String id, String email, String displayName) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
    }

    /**
     * Throws JSONException when json is not a JSON object.
     */
    public static GoogleSignInAccount i(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        return new GoogleSignInAccount(object.optString("id", null), object.optString("email", null),
                object.optString("displayName", null));
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
