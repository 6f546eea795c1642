/*
 * Tests the launcher's start-up. Granted permissions lead to MainActivity with the current song,
 * and a denial either asks again or sends the user to the app's system settings. A launch that
 * only brings the task to the front finishes at once. Permission replies are faked by dispatching
 * the framework's permission-result intent for request code 1, and settings are opened with
 * request code 99. Engine and SongsetManager singletons are torn down between launches to check
 * that start-up rebuilds them without duplicating data.
 */
package com.bravofen.beatstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;

import app.core.SongDatabaseHelper;
import app.core.SongsetManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class LauncherActivityTest extends AppTestBase {

    /**
     * The permissions named in every faked permission reply, in the order their results are given.
     */
    static final String[] P = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET};

    /**
     * Fakes the system's reply to the request with code 1, with every permission denied (-1).
     */
    static void deny(ShadowActivity s) {
        Intent d = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", P)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {-1, -1, -1});
        s.internalCallDispatchActivityResult("@android:requestPermissions:", 1, -1, d);
    }

    /**
     * Drains the queue of activities started for result and returns the latest one, or null if
     * there is none.
     */
    static IntentForResult last(ShadowActivity s) {
        IntentForResult r = null;
        for (IntentForResult n; (n = s.getNextStartedActivityForResult()) != null; ) {
            r = n;
        }
        return r;
    }

    @Test
    public void startOpensMainScreenWithCurrentSong() throws Exception {
        MainActivity main = Start.launch();
        assertEquals("My Song", main.titleView.getText().toString());
    }

    @Test
    public void startAgainAfterEngineTeardownOrWithTheSongsRowGone() throws Exception {
        Start.launch();
        // The sizes are taken before teardown so the second launch can be shown not to load genres
        // or drumsets twice.
        int genres = TAudioInterface.genreConfigs.size();
        int drumsets = TAudioInterface.drumsetNames.size();
        TAudioInterface.stopAll(); // as MainActivity.onDestroy while playing
        TAudioInterface.destroyEngine();
        MainActivity main = Start.launch();
        assertEquals(genres, TAudioInterface.genreConfigs.size());
        assertEquals(drumsets, TAudioInterface.drumsetNames.size());
        int old = main.songsetStore.songId;
        // Deleting the current song and dropping the SongsetManager singleton mimic a new process
        // whose song no longer exists. Start-up must create a new My Song with six parts, and a
        // fresh manager must load that same new id.
        new SongDatabaseHelper(main).deleteSong(main.songsetStore.currentSong);
        SongsetManager.instance = null; // a new process
        main = Start.launch();
        assertEquals("My Song", main.titleView.getText().toString());
        assertNotEquals(old, (int) main.songsetStore.songId);
        assertEquals(6, main.songsetStore.currentSong.parts.size());
        SongsetManager.instance = null;
        assertEquals(main.songsetStore.songId, SongsetManager.getInstance(main).songId);
    }

    @Test
    public void deniedPermissionSendsUserToAppSettings() throws Exception {
        LauncherActivity a = Robolectric.setupActivity(LauncherActivity.class);
        ShadowActivity s = shadowOf(a);
        // The first request uses code 1. With no rationale shown, a denial switches to the app
        // details settings screen with code 99 and the package URI.
        assertEquals(1, last(s).requestCode);
        deny(s);
        IntentForResult r = last(s);
        assertEquals(99, r.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, r.intent.getAction());
        assertEquals("package:" + a.getPackageName(), r.intent.getDataString());
        // After granting and returning from settings, the launcher finishes and starts
        // MainActivity; started intents without a component are skipped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(P);
        s.receiveResult(r.intent, 0, null);
        assertTrue(waitFor(a::isFinishing));
        Intent next;
        while ((next = s.getNextStartedActivity()).getComponent() == null) { }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withRationaleOrAfterSettingsItAsksAgain() {
        LauncherActivity a = Robolectric.setupActivity(LauncherActivity.class);
        ShadowActivity s = shadowOf(a);
        // With a rationale for every permission, a denial asks again with code 1.
        for (String p : P) {
            shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        }
        last(s);
        deny(s);
        assertEquals(1, last(s).requestCode);
        // Once INTERNET no longer shows a rationale, a denial opens settings. Coming back still
        // ungranted asks again, and the launcher stays open.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(P[2], false);
        deny(s);
        IntentForResult r = last(s);
        assertEquals(99, r.requestCode);
        s.receiveResult(r.intent, 0, null);
        assertEquals(1, last(s).requestCode);
        assertFalse(a.isFinishing());
    }

    @Test
    public void broughtToFrontFinishesWithoutLoading() {
        // With permissions granted, a launch flagged as brought to front finishes and starts
        // nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(P);
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class,
                new Intent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)).setup().get();
        assertTrue(a.isFinishing());
        assertFalse(waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
    }
}
