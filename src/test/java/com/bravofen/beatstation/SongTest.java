/*
 * Tests of the song screen in three areas. Sections are edited on the SectionView by tapped
 * coordinates. A saved song is played at 300 bpm through pause, count-in, loop and a chosen start
 * bar. The more-menu is checked for rename, duplicate and delete. A recorder on the engine's
 * listener list logs loop changes and stops and counts progress ticks since the last change, so
 * tests can compare loop order and the length of the final section. Tall-screen qualifiers are set
 * before song() in the playback tests.
 */
package com.bravofen.beatstation;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.PlayerCallback;
import app.core.SongDatabaseHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SongTest extends SongBase {
    List<String> loops = new CopyOnWriteArrayList<>();
    /**
     * Reset to zero on each loop change, so after a stop it holds only the ticks of the final
     * loop.
     */
    AtomicInteger beats = new AtomicInteger(); // since the last loop change

    static void tap(View v, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The horizontal step from one bar to the next in the section view: x = n * bar() + d lands d
     * pixels into bar n.
     */
    float bar() {
        return f.sectionView.sectionWidth + f.sectionView.gap;
    }

    @Test
    public void editSections() throws Exception {
        song(0);
        SectionView v = f.sectionView;
        assertEquals("Intro1 Main_A2 Transition_A1 Main_B2 Outro1 Accent1", parts(m));
        // The header row at y 5, three pixels before the end of the first bar.
        tap(v, bar() - 3, 5); // insert icon at the end of Intro's header
        // The insertion puts the new section at index 1, right after Intro.
        assertEquals(1, v.selectedIndex);
        click(R.id.btn_fill_b2);
        click(R.id.bar_add_btn);
        click(R.id.bar_add_btn);
        // The index moves 1 → 2 → 3 → 2 over add, add, dec.
        click(R.id.bar_dec_btn);
        assertEquals(2, (int) v.sections.get(1).index);
        click(R.id.bar_add_btn);
        // One more add makes 3, so Done saves Fill_B2 with index 3, printed as Fill_B23.
        click(R.id.btn_done);
        assertEquals("Intro1 Fill_B23 Main_A2 Transition_A1 Main_B2 Outro1 Accent1", parts(m));
        tap(v, 20, 60); // Intro's body
        assertEquals("1", ((TextView) f.getView().findViewById(R.id.bar_txt)).getText());
        assertTrue(f.getView().findViewById(R.id.btn_intro).isSelected());
        // The index is already 1 and stays there, because dec does not go below 1.
        click(R.id.bar_dec_btn);
        assertEquals(1, (int) v.sections.get(0).index);
        click(R.id.btn_delete);
        assertEquals("Fill_B23 Main_A2 Transition_A1 Main_B2 Outro1 Accent1", parts(m));
        // Deleting also clears the selection to -1.
        assertEquals(-1, v.selectedIndex);
    }

    void record() {
        TAudioInterface.listeners.add(new PlayerCallback() {
            public void onLoopChanged(String s) { loops.add(s); beats.set(0); }
            public void onProgress(int i) { beats.incrementAndGet(); }
            public void onPlaybackStopped() { loops.add("stop"); }
            public void onPlaying(double p, float l) {}
            public void onVolumeChanged(int v) {}
        });
    }

    String clock() {
        return ((TextView) f.getView().findViewById(R.id.timeTxt)).getText().toString();
    }

    double secs() {
        String[] c = clock().split(":");
        // Turns "mm:ss.xx" into seconds; for example, "01:02.50" gives 62.5.
        return Integer.parseInt(c[0]) * 60 + Double.parseDouble(c[1]);
    }

    void assertReset() {
        idle();
        assertEquals("00:00.00", clock());
        assertFalse(f.sectionView.locked || f.getView().findViewById(R.id.playBtn).isSelected());
        assertEquals(0, f.sectionView.playingIndex);
    }

    @Test
    public void playPauseResumeToTheEnd() throws Exception {
        RuntimeEnvironment.setQualifiers("+h800dp");
        song(300, "Intro", 1, "Main_A", 2, "Outro", 1);
        record();
        // During playback the section view is locked against edits.
        click(R.id.playBtn);
        assertTrue(f.sectionView.locked);
        // playingIndex 2 is Main_A's second bar. At 300 bpm a beat takes 0.2 s, so two four-beat
        // bars put at least 1.6 s on the clock.
        assertTrue(waitLong(() -> f.sectionView.playingIndex == 2));
        assertEquals("[Intro, Main_A]", loops.toString());
        assertTrue(secs() >= 1.6);
        // A second click pauses: the engine keeps running, but the position and the clock freeze.
        click(R.id.playBtn);
        assertTrue(TAudioInterface.isEnginePlaying());
        // Lets an update already under way land before the snapshot, so the frozen values are
        // compared fairly.
        Thread.sleep(50);
        idle();
        double p = f.lastPosition;
        String c = clock();
        Thread.sleep(200);
        idle();
        assertEquals(p, f.lastPosition, 0);
        assertEquals(c, clock());
        // A third click resumes from the frozen position and runs to the end.
        click(R.id.playBtn);
        assertTrue(waitFor(() -> f.lastPosition != p));
        assertTrue(waitLong(() -> loops.contains("stop")));
        assertEquals("[Intro, Main_A, Outro, stop]", loops.toString());
        // After the natural end the screen resets to the start.
        assertReset();
    }

    @Test
    public void songEndsWithItsLastBarInsideALongerLoop() throws Exception {
        RuntimeEnvironment.setQualifiers("+h800dp");
        song(300, "Intro", 1, "Main_B", 3); // Main_B's loop is two bars
        record();
        click(R.id.playBtn);
        assertTrue(waitLong(() -> loops.contains("stop")));
        assertEquals("[Intro, Main_B, stop]", loops.toString());
        // Twelve ticks after Main_B began means three bars of four beats. Playback stops after the
        // song's last bar, even though Main_B's two-bar loop is partway through its second pass.
        assertEquals(12, beats.get());
    }

    @Test
    public void countInLoopAndStop() throws Exception {
        RuntimeEnvironment.setQualifiers("+h800dp");
        song(300, "Intro", 1, "Main_A", 1);
        record();
        click(R.id.btn_count_in);
        click(R.id.btn_loop);
        click(R.id.playBtn);
        assertTrue(waitLong(() -> loops.size() == 4));
        // The count-in 1234 plays once, then looping restarts at Intro after Main_A.
        assertEquals("[1234, Intro, Main_A, Intro]", loops.toString());
        // Over 2.4 s means the count-in and both bars, at 0.8 s each, have passed. The clock keeps
        // running through the wrap while the bar markers return to 0.
        assertTrue(waitFor(() -> f.sectionIndex == 0 && f.sectionView.playingIndex == 0 && secs() > 2.4));
        click(R.id.playBtn);
        // Stop works from the paused state and fully resets the screen.
        click(R.id.stopBtn);
        assertTrue(waitFor(() -> loops.contains("stop")));
        assertReset();
        assertFalse(TAudioInterface.isEnginePlaying());
    }

    @Test
    public void playFromTappedMeasure() throws Exception {
        RuntimeEnvironment.setQualifiers("+h800dp");
        song(300, "Intro", 1, "Main_A", 2, "Outro", 1);
        record();
        // Ten pixels into the third bar, which is index 2.
        tap(f.sectionView, 2 * bar() + 10, 5);
        assertEquals(2, f.sectionView.previewIndex);
        click(R.id.playBtn);
        assertTrue(waitFor(() -> clock().matches(".*[1-9].*")));
        assertEquals(2, f.sectionView.playingIndex);
        // The clock starts at the tapped bar's time, two bars (1.6 s) in, not at zero.
        assertTrue(secs() >= 1.5);
        assertTrue(waitFor(() -> f.lastPosition >= 4)); // Main_A's second bar
        assertTrue(waitLong(() -> loops.contains("stop")));
        // Playback begins in Main_A, so Intro is never recorded.
        assertEquals("[Main_A, Outro, stop]", loops.toString());
    }

    @Test
    public void playRefusedForLockedSongsetOrEmptySong() throws Exception {
        song(0);
        // A ROCK song is saved and made current; playing it asks the user to subscribe instead of
        // starting.
        m.updateSongset(save(m, "R", "ROCK", 120, "Intro", 1));
        idle();
        click(R.id.playBtn);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing() && !TAudioInterface.isEnginePlaying());
        d.findViewById(R.id.ok_button).performClick();
        idle();
        assertNotNull(m.getSupportFragmentManager().findFragmentByTag("subscribe"));
        // A song saved with no parts: play does nothing, and the button stays unselected.
        m.updateSongset(save(m, "E", "POP", 120));
        idle();
        click(R.id.playBtn);
        assertFalse(TAudioInterface.isEnginePlaying() || f.getView().findViewById(R.id.playBtn).isSelected());
    }

    /** Taps an item of the song screen's more-menu. */
    void menu(int id) {
        click(R.id.btn_more);
        top().findViewById(id).performClick();
        idle();
        // Only one child left means the popup overlay closed after the tap.
        assertEquals(1, ((ViewGroup) m.findViewById(android.R.id.content)).getChildCount());
    }

    String title() {
        return m.titleView.getText().toString();
    }

    @Test
    public void renameRefusesEmptyAndDuplicateNames() throws Exception {
        song(0);
        save(m, "B", "POP", 90);
        menu(R.id.btn_rename);
        RenameDialog d = (RenameDialog) ShadowDialog.getLatestDialog();
        // "B" was saved above, so this name is taken: a toast appears and the dialog stays open.
        d.nameEdit.setText("B");
        d.findViewById(R.id.ok_button).performClick();
        assertEquals(m.getString(R.string.nameexist), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        // Surrounding spaces are trimmed before saving, so the title becomes "C".
        d.nameEdit.setText(" C ");
        d.findViewById(R.id.ok_button).performClick();
        assertFalse(d.isShowing());
        assertEquals("C", title());
        assertTrue(new SongDatabaseHelper(m).songTitleExists("C"));
        menu(R.id.btn_rename);
        d = (RenameDialog) ShadowDialog.getLatestDialog();
        // A blank name closes the dialog without renaming the song.
        d.nameEdit.setText(" ");
        d.findViewById(R.id.ok_button).performClick();
        assertFalse(d.isShowing());
        assertEquals("C", m.songsetStore.currentSong.name);
    }

    @Test
    public void duplicateUpToFreeLimitThenDelete() throws Exception {
        song(0);
        menu(R.id.btn_deplicate);
        // A copy appends "2" to the current title, so copying "My Song2" gives "My Song22".
        assertEquals("My Song2", title());
        assertEquals("Intro1 Main_A2 Transition_A1 Main_B2 Outro1 Accent1", parts(m));
        menu(R.id.btn_deplicate);
        assertEquals("My Song22", title());
        // A third copy would go past three songs, so the subscription screen opens and the count
        // stays 3.
        menu(R.id.btn_deplicate);
        assertNotNull(m.getSupportFragmentManager().findFragmentByTag("subscribe"));
        assertEquals(3, new SongDatabaseHelper(m).loadSongs().size());
        // Deleting the current song moves to the previous copy, with its six sections.
        menu(R.id.btn_delete);
        assertEquals("My Song2", title());
        assertEquals(6, f.sectionView.sections.size());
        menu(R.id.btn_delete);
        // The third delete below hits the last remaining song; choosing JAZZ first shows that the
        // reset also puts the genre back to POP 1.
        f.onSongsetChosen("JAZZ", TAudioInterface.genreConfigs.get(2).songsets.get(1)); // as the genre browser does
        assertEquals("JAZZ 2", ((TextView) f.getView().findViewById(R.id.genre_txt)).getText().toString());
        // With one song left, delete leaves a fresh default "My Song" in POP with the default
        // sections, rather than an empty list.
        menu(R.id.btn_delete);
        assertEquals("My Song", title());
        assertEquals(1, new SongDatabaseHelper(m).loadSongs().size());
        assertEquals("POP 1", ((TextView) f.getView().findViewById(R.id.genre_txt)).getText().toString());
        assertEquals("POP", new SongDatabaseHelper(m).loadSongs().get(0).author);
        assertEquals("Intro1 Main_A2 Transition_A1 Main_B2 Outro1 Accent1", parts(m));
    }
}
