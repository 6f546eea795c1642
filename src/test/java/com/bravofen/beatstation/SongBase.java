/*
 * Shared base for the song-screen tests. song() launches the app, switches to the song screen and,
 * if asked, installs a saved song, leaving m and f set for click, top and the tests. save and
 * parts write and read songs through the song database, so tests can compare section lists as
 * text.
 */
package com.bravofen.beatstation;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import app.core.BeatLabel;
import app.core.SongDatabaseHelper;
import app.core.SoundPackInfo;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The song screen opened as a user opens it, and what the song tests share. */
public abstract class SongBase extends AppTestBase {
    MainActivity m;
    SongFragment f;

    /** Opens the song screen, then (with parts "Intro",1,...) a saved song at bpm. */
    SongFragment song(int bpm, Object... parts) throws Exception {
        m = Start.launch();
        m.songPadButton.performClick();
        // The song fragment appears only after a transaction, so the test waits for it before the
        // lookup.
        waitFor(() -> m.getSupportFragmentManager().findFragmentByTag("song") != null);
        f = (SongFragment) m.getSupportFragmentManager().findFragmentByTag("song");
        // A bpm of 0 keeps the app's default song. Otherwise a song named "S" in POP, with the
        // given parts, becomes current.
        if (bpm > 0) m.updateSongset(save(m, "S", "POP", bpm, parts));
        idle();
        return f;
    }

    static SoundPackInfo save(MainActivity m, String name, String genre, int bpm, Object... parts) {
        SoundPackInfo s = new SoundPackInfo();
        s.name = name;
        s.author = genre;
        s.fileName = genre + " 1";
        s.description = "ACOUSTIC";
        // length carries the tempo here.
        s.length = bpm;
        s.parts = new ArrayList<>();
        // parts alternates a label name and an Integer index; for example, ("Intro",1,"Main_A",2)
        // gives two sections. A non-Integer index throws ClassCastException, and an odd count runs
        // past the array.
        for (int i = 0; i < parts.length; i += 2) {
            BeatLabel b = new BeatLabel();
            b.loadLabel(m, (String) parts[i]);
            b.index = (Integer) parts[i + 1];
            s.parts.add(b);
        }
        return new SongDatabaseHelper(m).saveSong(s);
    }

    static String parts(MainActivity m) {
        StringBuilder b = new StringBuilder();
        // Each section prints as its preset name plus its index, space separated, for example
        // "Intro1 Main_A2".
        for (BeatLabel l : new SongDatabaseHelper(m).loadSections(m.songsetStore.songId)) b.append(l.presetName).append(l.index).append(' ');
        return b.toString().trim();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean waitLong(BooleanSupplier c) {
        // Up to five waitFor rounds for the longer playback waits, then the condition's own value.
        for (int i = 0; i < 5 && !waitFor(c); i++) ;
        return c.getAsBoolean();
    }

    void click(int id) {
        f.getView().findViewById(id).performClick();
        idle();
    }

    /** The overlay a popup put on top of the activity's content. */
    View top() {
        ViewGroup c = m.findViewById(android.R.id.content);
        // Popups are added as the last child of the content root, so the top child is the newest
        // overlay.
        return c.getChildAt(c.getChildCount() - 1);
    }
}
