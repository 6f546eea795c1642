/*
 * Process-wide singleton that reads stored sign-in account data from a private SharedPreferences
 * file. getInstance creates the single instance under a static lock. getDefaultSignInAccount makes
 * two keyed reads: the first yields an id, and the second, under a key built from that id, yields
 * a serialized account, which is parsed with GoogleSignInAccount.i. Each read takes the instance
 * lock for that read only.
 */
package signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.RecentlyNonNull;
import androidx.annotation.RecentlyNullable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

public class SignInAccountCache {
    public static final Lock instanceLock = new ReentrantLock();

    @GuardedBy("sLk")
    public static SignInAccountCache instance;

    public final Lock lock = new ReentrantLock();

    @GuardedBy("mLk")
    public final SharedPreferences preferences;

    /**
     * Gets (or creates) the sole instance of SignInAccountCache.
     */
    @RecentlyNonNull
    public static SignInAccountCache getInstance(@RecentlyNonNull Context context) {
        Objects.requireNonNull(context, "null reference");
        // Holding the static lock makes the null check and creation atomic, so concurrent first
        // calls build only one instance.
        instanceLock.lock();
        try {
            if (instance == null) {
                // Stores the application context rather than the caller's, so the long-lived
                // instance holds no activity reference.
                instance = new SignInAccountCache(context.getApplicationContext());
            }
            SignInAccountCache accountCache = instance;
            return accountCache;
        } finally {
            instanceLock.unlock();
        }
    }

    public SignInAccountCache(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        this.preferences = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    @RecentlyNullable
    public GoogleSignInAccount getDefaultSignInAccount() {
        String tempString = getStoredString("defaultGoogleSignInAccount");

        GoogleSignInAccount tempGoogleSignInAccount = null;
        // A null or empty id returns null without a second lookup.
        if (!TextUtils.isEmpty(tempString)) {
            // For a stored id "123" the second key is "googleSignInAccount:123".
            String k = getStoredString("googleSignInAccount" + ":" + tempString);
            if (k != null) {
                try {
                    GoogleSignInAccount temp1 = GoogleSignInAccount.i(k);
                    tempGoogleSignInAccount = temp1;
                } catch (JSONException jSONException) {
                }
            }
        }

        return tempGoogleSignInAccount;
    }

    @RecentlyNullable
    public final String getStoredString(@RecentlyNonNull String key) {
        // The lock covers only this one read.
        this.lock.lock();
        try {
            String tempString = this.preferences.getString(key, null);
            return tempString;
        } finally {
            this.lock.unlock();
        }
    }
}
