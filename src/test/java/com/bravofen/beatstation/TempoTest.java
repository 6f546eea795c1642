/*
 * Tests the pad screen's tempo controls against three outputs at once: the BPM text, the string
 * engine() reports and the songset saved() returns. Each test calls open() first. tapAfter() fakes
 * earlier taps by timestamp, so tap tempo is checked without real waiting.
 */
package com.bravofen.beatstation;

import static org.junit.Assert.*;

import android.view.MotionEvent;

import app.core.SongsetManager;

import org.junit.Test;

public class TempoTest extends PadScreen {

    String bpm() {
        return p.bpmText.getText().toString();
    }

    /**
     * Each value is milliseconds before now, in the order given. tapAfter(800, 300) leaves taps at
     * -800 and -300 ms, and the touch adds one at 0.
     */
    void tapAfter(long... ago) {
        p.tapTimes.clear();
        long now = System.currentTimeMillis();
        for (long a : ago) p.tapTimes.add(now - a);
        touch(p.bpmPanel, MotionEvent.ACTION_DOWN, 1);
    }

    @Test
    public void plusMinusAndTapSetSaveAndSendTempo() throws Exception {
        open();
        p.addBpmButton.performClick();
        p.addBpmButton.performClick();
        p.decBpmButton.performClick();
        assertEquals("91", bpm());
        assertEquals("ACOUSTIC@91", engine());
        // Three taps 500 ms apart would give 60000 / 500 = 120. Sleep and looper delays only
        // lengthen the gaps, so the range ends at 120.
        for (int i = 0; i < 3; i++) {
            if (i > 0) Thread.sleep(500);
            touch(p.bpmPanel, MotionEvent.ACTION_DOWN, 1);
        }
        int tapped = Integer.parseInt(bpm());
        assertTrue(tapped + "", tapped > 100 && tapped <= 120);
        assertEquals("ACOUSTIC@" + tapped, engine());
        SongsetManager s = saved();
        assertEquals(tapped, s.songset.bpm);
        assertEquals(tapped, (int) s.currentSong.length);
    }

    @Test
    public void buttonsStayWithin30To300() throws Exception {
        open();
        p.projectStore.songset.bpm = 300;
        p.addBpmButton.performClick();
        assertEquals("300", bpm());
        p.projectStore.songset.bpm = 30;
        p.decBpmButton.performClick();
        assertEquals("30", bpm());
        assertEquals("ACOUSTIC@30", engine());
    }

    @Test
    public void tapTempoRules() throws Exception {
        open();
        // The first three calls leave the tempo at 90. They are a lone tap, a 3000 ms gap (20 BPM)
        // and uneven gaps of 500 then 300 ms. The last call leaves only one tap stored.
        tapAfter();
        tapAfter(3000);
        tapAfter(800, 300);
        assertEquals("90", bpm());
        assertEquals(1, p.tapTimes.size());
        p.projectStore.songset.beatUnit = 8;
        tapAfter(500);
        // With beatUnit 8 the tempo scales by 4 / beatUnit. So 500 ms gives 120 × 4 / 8 = 60, and
        // 1500 ms gives 20, raised to 30.
        assertEquals(60, Integer.parseInt(bpm()), 3);
        tapAfter(1500);
        assertEquals("30", bpm());
        p.projectStore.songset.beatUnit = 2;
        tapAfter(1000);
        assertEquals(120, Integer.parseInt(bpm()), 10);
        p.projectStore.songset.beatUnit = 4;
        tapAfter(150);
        assertEquals("300", bpm());
        tapAfter(1100, 500);
        // Taps at -1100, -500 and 0 ms average 550 ms, which gives about 109.
        assertEquals(110, Integer.parseInt(bpm()), 2);
    }
}
