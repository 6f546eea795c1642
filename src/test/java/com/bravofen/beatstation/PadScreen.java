/*
 * Helpers the pad tests share. open() launches the app and keeps the activity and its pad fragment
 * in m and p, which the other helpers read, so it must run first. Touches are dispatched raw and
 * followed by draining the main looper. engine() renders a fixed loop offline to read back the
 * active drumset and tempo.
 */
package com.bravofen.beatstation;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.core.SongsetManager;

import java.util.function.BooleanSupplier;

/** The pad screen as the app opens it, with the taps and the engine read-back the tests share. */
public abstract class PadScreen extends AppTestBase {
    MainActivity m;
    PadFragment p;

    void open() throws Exception {
        m = Start.launch();
        p = (PadFragment) m.getSupportFragmentManager().findFragmentByTag("pad");
    }

    /**
     * Searches every row of padsPanel for the pad with this loopType. Each child of padsPanel must
     * be a ViewGroup of PadButtons, or the casts fail. An absent type fails the test with the type
     * as its message.
     */
    PadButton pad(int loopType) {
        for (int i = 0; i < p.padsPanel.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) p.padsPanel.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                if (((PadButton) row.getChildAt(j)).loopType == loopType) return (PadButton) row.getChildAt(j);
            }
        }
        throw new AssertionError(loopType);
    }

    /**
     * Uses x for both coordinates, so a negative x also puts the touch outside the view
     * vertically.
     */
    static void touch(View v, int action, float x) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, x, 0));
    }

    static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 1);
        touch(v, MotionEvent.ACTION_UP, 1);
        // Runs the main-thread work the tap posted before the caller checks the result.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean until(BooleanSupplier c) {
        // Gives a slow condition up to four waitFor rounds, stopping at the first success, then
        // reports the condition's own value.
        for (int i = 0; i < 4 && !waitFor(c); i++);
        return c.getAsBoolean();
    }

    static View row(RecyclerView list, int i) {
        // Lets the list lay out first. The holder is null, and this throws, if position i is not
        // bound.
        idle();
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** What the app saved, as the next start reads it. */
    SongsetManager saved() {
        // Dropping the singleton makes getInstance read from storage again.
        SongsetManager.instance = null;
        return SongsetManager.getInstance(m);
    }

    /** The engine's drumset and tempo, read from a render of the quarter-note loop 1234. */
    static String engine() {
        // The samples are interleaved pairs, so b holds 132300 frames, and index 2*i is the first
        // channel of frame i.
        float[] b = new float[2 * 132300];
        TAudioInterface.startRenderPass();
        TAudioInterface.queueRenderLoop("1234");
        TAudioInterface.renderBlock(b, 132300, 0);
        TAudioInterface.endRenderPass();
        float peak = 0;
        int i = 2;
        // Scans forward until a nonzero frame follows a silent one, which is the onset of the
        // second hit. The peak covers the first hit, and i ends as the frame distance between
        // onsets; for example, i = 8820 gives 2646000 / 8820 = 300. If the render holds no second
        // onset, the index passes the end of b and an ArrayIndexOutOfBoundsException ends the
        // test.
        for (; b[2 * i] == 0 || b[2 * i - 2] != 0; i++) peak = Math.max(peak, b[2 * i]);
        return (peak > 0.23f ? "ACOUSTIC@" : "ELECTRO@") + Math.round(2646000.0 / i);
    }
}
