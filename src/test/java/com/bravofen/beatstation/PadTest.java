/*
 * Tests of pad playback driven by taps. A listener added to the engine's static listener list
 * records every loop change and stop, in order, so a test can compare the sequence of loops
 * played. Tempo 300 keeps bars short enough for the waits. Each test opens the pad screen first,
 * since the helpers read its fragment.
 */
package com.bravofen.beatstation;

import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.widget.TextView;

import app.core.PlayerCallback;
import app.core.SubscribeFragment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PadTest extends PadScreen {
    /**
     * Written from engine callbacks while the test thread reads it, hence a copy-on-write list.
     */
    final List<String> loops = new CopyOnWriteArrayList<>();

    void record() {
        TAudioInterface.listeners.add(new PlayerCallback() {
            public void onProgress(int b) {}
            public void onPlaybackStopped() { loops.add("stop"); }
            public void onPlaying(double t, float l) {}
            public void onVolumeChanged(int v) {}
            public void onLoopChanged(String loop) { loops.add(loop); }
        });
    }

    @Test
    public void tappedPadPlaysFollowsBeatsAndEndsOnSecondTap() throws Exception {
        open();
        record();
        TAudioInterface.setTempo(300);
        PadButton intro = pad(10);
        // One tap starts playback at once, with no count-in, and makes this pad the active,
        // selected one.
        tap(intro);
        assertTrue(TAudioInterface.isEnginePlaying());
        assertSame(intro, p.activePad);
        assertTrue(intro.isSelected());
        // activeSig advances while the loop plays; reaching 3 can outlast a single wait, so
        // until() is used.
        assertTrue(waitFor(() -> intro.activeSig == 2));
        assertTrue(until(() -> intro.activeSig == 3));
        tap(intro);
        assertTrue(until(() -> p.activePad == null));
        // The ending plays Intro, then Accent, then stops. Only the last three entries are
        // compared, because Intro may have been recorded more than once before.
        assertEquals(List.of("Intro", "Accent", "stop"), loops.subList(loops.size() - 3, loops.size()));
        assertFalse(intro.isSelected());
        assertFalse(TAudioInterface.isEnginePlaying());
    }

    @Test
    public void countInPlaysFirstAndOtherPadTakesOverAtTheBar() throws Exception {
        open();
        record();
        TAudioInterface.setTempo(300);
        p.countInButton.performClick();
        PadButton mainA = pad(11), fill = pad(4);
        tap(mainA);
        // The count-in loop 1234 plays before Main_A.
        assertTrue(until(() -> loops.size() == 2));
        idle(); // the pad screen's own handling of Main_A's start
        assertEquals(List.of("1234", "Main_A"), loops);
        assertTrue(mainA.isSelected());
        tap(fill);
        // Tapping another pad while one plays only queues it; the switch waits for the bar to end.
        assertSame(fill, p.pendingPad);
        // At the bar line the fill becomes active, the old pad loses its selection, and the queue
        // clears.
        assertTrue(until(() -> p.activePad == fill && fill.isSelected()));
        assertFalse(mainA.isSelected());
        assertNull(p.pendingPad);
        assertEquals("Fill_A1", loops.get(2));
    }

    @Test
    public void thirdTapCancelsTheEnding() throws Exception {
        open();
        record();
        TAudioInterface.setTempo(300);
        PadButton intro = pad(10);
        tap(intro);
        // A second tap arms the ending but keeps the pad active. The third tap disarms it, so
        // Intro repeats instead of ending and the engine keeps running.
        tap(intro);
        assertTrue(intro.active);
        tap(intro);
        assertFalse(intro.active);
        assertTrue(until(() -> loops.size() > 1));
        assertEquals(List.of("Intro", "Intro"), loops);
        assertTrue(TAudioInterface.isEnginePlaying());
    }

    @Test
    public void releaseOutsidePadDoesNothing() throws Exception {
        open();
        PadButton intro = pad(10);
        touch(intro, MotionEvent.ACTION_DOWN, 1);
        // A release at (-5,-5) lies outside the pad, so the press is dropped without starting
        // anything.
        touch(intro, MotionEvent.ACTION_UP, -5);
        assertFalse(TAudioInterface.isEnginePlaying());
        assertNull(p.activePad);
        assertFalse(intro.pressed);
    }

    @Test
    public void songScreenStopReachingPadScreenIsIgnored() throws Exception {
        open();
        m.songPadButton.performClick();
        idle();
        m.getSupportFragmentManager().findFragmentByTag("song").getView().findViewById(R.id.playBtn).performClick();
        assertTrue(waitFor(TAudioInterface::isEnginePlaying));
        m.songPadButton.performClick();
        idle();
        // Gives the stop triggered by the swap time to arrive from the engine before the looper is
        // drained again.
        Thread.sleep(100);
        idle();
        // The swap rebuilt the pad screen, so the fresh fragment is fetched.
        p = (PadFragment) m.getSupportFragmentManager().findFragmentByTag("pad");
        assertNull(p.activePad);
        TAudioInterface.OnPlayStopped(); // as the engine reports a stop of its own
        assertNull(p.activePad);
    }

    @Test
    public void lockedGenreAsksToSubscribe() throws Exception {
        open();
        // A genre that is not unlocked must block playback and offer the purchase instead.
        p.projectStore.genre = "ROCK";
        p.projectStore.songset.unlocked = false;
        tap(pad(10));
        assertFalse(TAudioInterface.isEnginePlaying());
        ConfirmDialog d = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals(m.getString(R.string.purchaseconfirm), ((TextView) d.findViewById(R.id.title_txt)).getText().toString());
        d.findViewById(R.id.ok_button).performClick();
        idle();
        assertTrue(m.getSupportFragmentManager().findFragmentByTag("subscribe") instanceof SubscribeFragment);
    }
}
