/*
 * Tests the song list opened by tapping the main title. It covers opening, creating, renaming,
 * duplicating and deleting songs, and the free limit that sends the user to the subscribe screen.
 * The list shows the newest song first, so row indices shift as songs are added. Actions go
 * through each row's more menu or the edit row's done button. After each action, lay() idles the
 * main looper for 100 ms so the list settles before rows are read, and names() reads the stored
 * order from the database.
 */
package com.bravofen.beatstation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.core.SongDatabaseHelper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FileListTest extends SongBase {
    FileListFragment l;

    /**
     * Launches the app only when no activity exists yet, so repeated calls within one test reuse
     * the same activity.
     */
    void open() throws Exception {
        if (m == null) m = Start.launch();
        m.titleView.performClick();
        idle();
        l = (FileListFragment) m.getSupportFragmentManager().findFragmentByTag("file");
        lay();
    }

    void lay() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Only rows the RecyclerView has bound have a view holder, which is why every action is
     * followed by lay().
     */
    View row(int i) {
        return l.fileList.findViewHolderForAdapterPosition(i).itemView;
    }

    String names() {
        StringBuilder b = new StringBuilder();
        for (app.core.SoundPackInfo s : new SongDatabaseHelper(m).loadSongs()) b.append(s.name).append(' ');
        return b.toString().trim();
    }

    /**
     * Opens the row's more menu, then taps the chosen item in the popup that top() returns.
     */
    void menu(int row, int id) {
        row(row).findViewById(R.id.more_img).performClick();
        idle();
        top().findViewById(id).performClick();
        lay();
    }

    /** Types a name in the edit row and taps done. */
    void name(int row, String name) throws Exception {
        Thread.sleep(350); // the row's keyboard timer runs while the list is open
        ((TextView) row(row).findViewById(R.id.title_edit)).setText(name);
        l.getView().findViewById(R.id.done_button).performClick();
        lay();
    }

    /**
     * Resets the toast record so that a later check cannot match this toast again.
     */
    void refused(int text) {
        assertEquals(m.getString(text), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    @Test
    public void openSong() throws Exception {
        m = Start.launch();
        save(m, "A", "POP", 100, "Intro", 1);
        save(m, "B", "POP", 110, "Main_B", 2);
        open();
        // The rows run B, A, My Song, so row 1 opens A with its tempo and its single Intro part,
        // and closes the list.
        row(1).performClick();
        lay();
        assertEquals("A", m.titleView.getText().toString());
        assertEquals(100, m.songsetStore.songset.bpm);
        assertEquals("Intro1", parts(m));
        assertNull(m.getSupportFragmentManager().findFragmentByTag("file"));
    }

    @Test
    public void newSongRefusesEmptyAndDuplicateNamesAndOverFreeLimit() throws Exception {
        open();
        l.getView().findViewById(R.id.new_btn).performClick();
        lay();
        // Cancelling the new-song row leaves only the default song.
        l.getView().findViewById(R.id.cancel_button).performClick();
        lay();
        assertEquals(1, l.adapter.getItemCount());
        l.getView().findViewById(R.id.new_btn).performClick();
        lay();
        // A blank name and the existing default name are both refused with toasts. N is then
        // accepted, becomes current and is listed ahead of My Song.
        name(0, " ");
        refused(R.string.requiretext);
        name(0, "My Song");
        refused(R.string.nameexist);
        name(0, "N");
        assertEquals("N", m.titleView.getText().toString());
        assertEquals("N My Song", names());
        open();
        l.getView().findViewById(R.id.new_btn).performClick();
        lay();
        name(0, "O");
        // With three songs stored, the new button opens the subscribe screen instead of an edit
        // row, and the count stays at 3.
        open();
        l.getView().findViewById(R.id.new_btn).performClick();
        lay();
        assertNotNull(m.getSupportFragmentManager().findFragmentByTag("subscribe"));
        assertEquals(3, l.adapter.getItemCount());
    }

    @Test
    public void renameAndDuplicateUpToFreeLimit() throws Exception {
        m = Start.launch();
        save(m, "A", "POP", 100, "Intro", 1);
        open();
        // Row 1 is the current My Song. Renaming it to the taken name A is refused; renaming it to
        // Z succeeds and updates the title.
        menu(1, R.id.btn_rename);
        name(1, "A");
        refused(R.string.nameexist);
        name(1, "Z");
        assertEquals("Z", m.titleView.getText().toString());
        assertEquals("A Z", names());
        // Renaming a song that is not current leaves the title unchanged.
        menu(0, R.id.btn_rename);
        name(0, "Y");
        assertEquals("Z", m.titleView.getText().toString());
        // The copy of Z gets the suffix 2 and lands at the top, and the test expects 6 sections
        // for the first listed song.
        menu(1, R.id.btn_deplicate);
        assertEquals("Z2", ((TextView) row(0).findViewById(R.id.title_txt)).getText().toString());
        assertEquals("Z2 Y Z", names());
        assertEquals(6, new SongDatabaseHelper(m).loadSections(new SongDatabaseHelper(m).loadSongs().get(0).bpm).size());
        // A fourth song is refused: the subscribe screen opens and the names are unchanged.
        menu(0, R.id.btn_deplicate);
        assertNotNull(m.getSupportFragmentManager().findFragmentByTag("subscribe"));
        assertEquals("Z2 Y Z", names());
    }

    @Test
    public void deleteFallsBackToNeighbourOrDefault() throws Exception {
        m = Start.launch();
        save(m, "A", "ROCK", 100, "Intro", 1);
        save(m, "B", "POP", 110, "Main_B", 2);
        open();
        // The rows are B, A, My Song. Deleting the current song at the bottom makes A current.
        menu(2, R.id.btn_delete);
        assertEquals("A", m.titleView.getText().toString());
        // Deleting B, which is not current, keeps A and its Intro part loaded.
        menu(0, R.id.btn_delete);
        assertEquals("A", m.titleView.getText().toString());
        assertEquals("Intro1", parts(m));
        // Deleting the last song recreates the default My Song in the POP genre.
        menu(0, R.id.btn_delete);
        assertEquals("My Song", m.titleView.getText().toString());
        assertEquals("My Song", names());
        assertEquals("POP", m.songsetStore.genre);
    }
}
