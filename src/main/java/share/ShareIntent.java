/*
 * Copies the five values from a builder, then launches ACTION_SEND wrapped in a chooser titled
 * with title. start() sends the text, while share() sends uri as a stream and grants the receiving
 * app read access. Callers fill the builder's public fields before constructing, and the activity
 * must be set because both methods start the chooser from it.
 */
package share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Shares text or a file through the system chooser, with the values set on a ShareIntentBuilder.
 */
public class ShareIntent {
    public Activity activity;
    public String type;
    public String text;
    public Uri uri;
    public String title;

    /**
     * The second argument is not used.
     */
    public ShareIntent(ShareIntentBuilder builder, Object unused) {
        this.activity = builder.activity;
        this.type = builder.type;
        this.text = builder.text;
        this.uri = builder.uri;
        this.title = builder.title;
    }

    /**
     * Shares the text.
     */
    public void start() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser asks the user for a target each time instead of using a remembered default.
        activity.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Shares the file at uri; the receiving app is allowed to read it.
     */
    public void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, title));
    }

    public static class ShareIntentBuilder {
        public Activity activity;
        public String type;
        public String text;
        public Uri uri;
        public String title;

        public ShareIntentBuilder(Activity activity) {
            this.activity = activity;
        }
    }
}
