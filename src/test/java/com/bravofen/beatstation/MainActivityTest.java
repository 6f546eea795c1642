/*
 * Robolectric tests of two jobs of the main activity: swapping between the pad and song screens
 * with the toggle button, and guarding exit behind a confirm dialog. Each test launches a fresh
 * activity and drives it with dispatched touches or clicks. It then checks the engine state, the
 * fragment in the content area, and the dialog's buttons.
 */
package com.bravofen.beatstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestBase {

    /**
     * Whichever screen fragment is in the content area at the moment; null when none is attached.
     */
    static Fragment content(MainActivity m) {
        return m.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    /**
     * A depth-first, pre-order search for the first PadButton under v. It returns null when the
     * tree holds none, so the test would then fail at the touch dispatch.
     */
    static View firstPad(View v) {
        if (v instanceof PadButton) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View p = firstPad(((ViewGroup) v).getChildAt(i));
            if (p != null) return p;
        }
        return null;
    }

    @Test
    public void songPadButtonSwapsViewsAndStopsPlayback() throws Exception {
        MainActivity m = Start.launch();
        View pad = firstPad(m.findViewById(R.id.content_layout));
        // A raw down and up at (1,1) inside the pad, rather than performClick, so the pad's own
        // touch handling runs as a finger would drive it.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(waitFor(TAudioInterface::isEnginePlaying));
        // Switching to the song screen stops pad playback at once, before the fragment swap
        // settles, which is why the stop is checked without waiting.
        m.songPadButton.performClick();
        assertFalse(TAudioInterface.isEnginePlaying());
        assertTrue(waitFor(() -> content(m) instanceof SongFragment && "song".equals(content(m).getTag())));
        m.songPadButton.performClick();
        assertTrue(waitFor(() -> content(m) instanceof PadFragment && "pad".equals(content(m).getTag())));
    }

    @Test
    public void backAsksToExitAndConfirmCloses() throws Exception {
        MainActivity m = Start.launch();
        // Back does not finish the activity directly; it raises the exit dialog first.
        m.onBackPressed();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(m.getString(R.string.exittip), ((TextView) d.findViewById(R.id.title_txt)).getText().toString());
        assertFalse(m.isFinishing());
        d.findViewById(R.id.ok_button).performClick();
        assertFalse(d.isShowing());
        assertTrue(m.isFinishing());
    }

    @Test
    public void exitDialogCancelAndBackKeepAppOpen() throws Exception {
        MainActivity m = Start.launch();
        m.onBackPressed();
        Dialog d = ShadowDialog.getLatestDialog();
        // Back on the dialog itself must not dismiss it; only the cancel button does.
        d.onBackPressed();
        assertTrue(d.isShowing());
        d.findViewById(R.id.cancel_button).performClick();
        assertFalse(d.isShowing());
        assertFalse(m.isFinishing());
    }
}
