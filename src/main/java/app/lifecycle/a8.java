package app.lifecycle;

import android.os.Build;

/**
 * The API level of the device.
 */
public final class a8 {
    public static final int a = Build.VERSION.SDK_INT;
}
