/*
 * Tests of the pad screen's toggles and volume row. The count-in and auto-accent buttons are
 * checked both in the view and in what the next start would load, and they must survive a round
 * trip to the song screen. The volume bar is checked against the music stream in both directions.
 */
package com.bravofen.beatstation;

import static android.media.AudioManager.STREAM_MUSIC;
import static org.junit.Assert.*;

import android.content.Intent;
import android.media.AudioManager;
import android.view.View;

import app.core.SongsetManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PadControlsTest extends PadScreen {

    @Test
    public void countInAndAutoAccentToggleAndAreSaved() throws Exception {
        open();
        p.countInButton.performClick();
        p.autoAccentButton.performClick();
        assertTrue(p.countInButton.isSelected() && p.autoAccentButton.isSelected());
        // saved() reloads the store, so these checks see persisted values rather than the live
        // object.
        SongsetManager s = saved();
        assertTrue(s.countIn && s.autoAccent);
        assertTrue(s.currentSong.looped && s.currentSong.enabled);
        p.autoAccentButton.performClick();
        assertFalse(p.autoAccentButton.isSelected());
        assertFalse(saved().autoAccent);
        // Two toggles go to the song screen and back, so the pad screen is rebuilt from stored
        // state and must be looked up again.
        m.songPadButton.performClick();
        m.songPadButton.performClick();
        idle();
        p = (PadFragment) m.getSupportFragmentManager().findFragmentByTag("pad");
        assertTrue(p.countInButton.isSelected());
        assertFalse(p.autoAccentButton.isSelected());
    }

    @Test
    public void volumeBarSetsAndFollowsMusicVolume() throws Exception {
        AudioManager am = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // Set before opening, so the bar's first progress must come from the stream.
        am.setStreamVolume(STREAM_MUSIC, 5, 0);
        open();
        assertEquals(am.getStreamMaxVolume(STREAM_MUSIC), p.volumeSeekBar.getMax());
        assertEquals(5, p.volumeSeekBar.getProgress());
        p.volumeSeekBar.setProgress(9);
        assertEquals(9, am.getStreamVolume(STREAM_MUSIC));
        am.setStreamVolume(STREAM_MUSIC, 3, 0);
        // The volume changed behind the bar's back, and only this broadcast tells the screen to
        // read it again.
        m.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        idle();
        assertEquals(3, p.volumeSeekBar.getProgress());
    }

    @Test
    public void volumeRowShowsOnTallScreensOnly() throws Exception {
        open();
        assertEquals(View.GONE, p.getView().findViewById(R.id.volume_layout).getVisibility());
        // The first open used the default, shorter screen; a new launch with an 800dp height must
        // show the volume row.
        RuntimeEnvironment.setQualifiers("w360dp-h800dp");
        open();
        assertEquals(View.VISIBLE, p.getView().findViewById(R.id.volume_layout).getVisibility());
    }
}
