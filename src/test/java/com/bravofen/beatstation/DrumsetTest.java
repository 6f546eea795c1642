/*
 * Drives the drumset picker from the pad screen. It checks that the list marks the current kit,
 * and that choosing another kit closes the picker and reaches the panel, the engine and the saved
 * state.
 */
package com.bravofen.beatstation;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

public class DrumsetTest extends PadScreen {

    @Test
    public void currentIsCheckedAndChosenOneIsLoadedAndSaved() throws Exception {
        open();
        p.drumsetPanel.performClick();
        idle();
        DrumsetFragment d = (DrumsetFragment) m.getSupportFragmentManager().findFragmentByTag("drumset");
        RecyclerView list = d.getView().findViewById(R.id.drumset_list);
        // Each row appends its name, then "+ " when the check image is visible, so "ACOUSTIC+
        // ELECTRO " means only the first row is marked as current.
        String rows = "";
        for (int i = 0; i < 2; i++) {
            View r = row(list, i);
            rows += ((TextView) r.findViewById(R.id.drumset_txt)).getText() + (r.findViewById(R.id.check_img).getVisibility() == View.VISIBLE ? "+ " : " ");
        }
        assertEquals("ACOUSTIC+ ELECTRO ", rows);
        row(list, 1).performClick();
        idle();
        // Picking a row must remove the picker fragment as well as apply the kit.
        assertNull(m.getSupportFragmentManager().findFragmentByTag("drumset"));
        assertEquals("ELECTRO", p.drumsetText.getText().toString());
        assertEquals("ELECTRO@90", engine());
        // saved() reads the stored state back, so both the songset's kit and the current song's
        // description must carry the new name.
        assertEquals("ELECTRO", saved().songset.drumset);
        assertEquals("ELECTRO", saved().currentSong.description);
    }
}
