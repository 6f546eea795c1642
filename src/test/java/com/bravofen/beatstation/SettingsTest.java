/*
 * Tests of the settings screen's rows, opened from the setup button as a user would. After each
 * row tap the test reads the next activity the shadow recorded. That shows the intent the row
 * sent, or null when it sent none. installApp registers a resolver entry for an intent, which
 * decides which branch a row takes where it checks for a handling app.
 */
package com.bravofen.beatstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.SettingsFragment;
import app.core.SubscribeFragment;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingsTest extends AppTestBase {

    MainActivity m;

    /**
     * Clicks setup and waits until the screen tagged "config" is resumed; every other helper reads
     * m, so this must run first.
     */
    Fragment open() throws Exception {
        m = Start.launch();
        m.findViewById(R.id.setup_btn).performClick();
        assertTrue(waitFor(() -> config() != null && config().isResumed()));
        return config();
    }

    Fragment config() {
        return m.getSupportFragmentManager().findFragmentByTag("config");
    }

    Intent tap(int row) {
        RecyclerView list = config().getView().findViewById(R.id.setup_list);
        // Rows bind only after layout, so the test waits for the holder before clicking.
        assertTrue(waitFor(() -> list.findViewHolderForAdapterPosition(row) != null));
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Null when the click started no activity.
        return shadowOf(m).getNextStartedActivity();
    }

    static void installApp(Intent i) {
        ResolveInfo r = new ResolveInfo();
        r.activityInfo = new ActivityInfo();
        // Any resolving activity will do; the package manager then reports the intent as handled.
        r.activityInfo.packageName = r.activityInfo.name = "other.app";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(i, r);
    }

    /**
     * Web pages open in WebActivity, with the page address in the "open_url" extra; any other
     * target fails here.
     */
    static String url(Intent i) {
        assertEquals(WebActivity.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("open_url");
    }

    @Test
    public void rowsOpenTheirPagesAndProPanelOpensSubscription() throws Exception {
        assertTrue(open() instanceof SettingsFragment);
        assertEquals("https://studio.example/help/android-en/", url(tap(0)));
        // With a mail app present, the feedback row sends a mailto intent with the address and
        // subject filled in.
        installApp(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        Intent mail = tap(1);
        assertEquals("mailto:", mail.getDataString());
        assertEquals("feedback@studio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(m.getString(R.string.feedbacksubject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("market://details?id=com.bravofen.beatstation", tap(2).getDataString());
        // The share row starts a chooser, and the send intent travels inside its EXTRA_INTENT.
        Intent share = tap(3).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.bravofen.beatstation",
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("https://studio.example/privacy/", url(tap(4)));
        assertEquals("https://studio.example/terms/", url(tap(5)));
        // The pro panel pushes the subscription screen into the stack layout; close then removes
        // the settings screen.
        config().getView().findViewById(R.id.get_pro_panel).performClick();
        assertTrue(waitFor(() -> m.getSupportFragmentManager().findFragmentById(R.id.stack_fragment_layout)
                instanceof SubscribeFragment));
        config().getView().findViewById(R.id.close_btn).performClick();
        assertTrue(waitFor(() -> config() == null));
    }

    @Test
    public void noMailAppNoMarketAndChineseHelp() throws Exception {
        open();
        // No mail app is registered, so the feedback row starts nothing.
        assertNull(tap(1));
        // From here Robolectric refuses to start intents that no app resolves. The market link
        // then fails, and the rate row falls back to the web store page, which installApp makes
        // resolvable.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        installApp(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.bravofen.beatstation")));
        assertEquals("http://play.google.com/store/apps/details?id=com.bravofen.beatstation", tap(2).getDataString());
        Locale l = Locale.getDefault();
        // The default locale is global to the JVM, so it is restored in finally even when the
        // assert fails. Traditional Chinese selects the Chinese help page.
        Locale.setDefault(Locale.TRADITIONAL_CHINESE);
        try {
            assertEquals("https://studio.example/help/android-cn/", url(tap(0)));
        } finally {
            Locale.setDefault(l);
        }
    }

    @Test
    public void purchaseUpdateRevertsLabelWhenNotPro() throws Exception {
        TextView t = open().getView().findViewById(R.id.freetrailTxt);
        // The label is set to the subscribed text first, so the broadcast has something to undo;
        // without a purchase it returns to the free-trial text.
        t.setText(R.string.subscribed);
        LocalBroadcastManager.getInstance(m).sendBroadcast(new Intent("com.bravofen.beatstation.purchase.update"));
        assertTrue(waitFor(() -> t.getText().toString().equals(m.getString(R.string.freetrail))));
    }
}
