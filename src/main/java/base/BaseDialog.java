/*
 * Passes the context and theme resource straight to AppCompatDialog and adds no behavior of its
 * own.
 */
package base;

import android.content.Context;

import androidx.appcompat.app.AppCompatDialog;

/**
 * Common base of the app's dialogs, themed by the style passed in.
 */
public class BaseDialog extends AppCompatDialog {
    public BaseDialog(Context context, int theme) {
        super(context, theme);
    }
}
