/*
 * Raises the loop panel's bar count by one with no upper bound and shows it on the label.
 */
package com.bravofen.beatstation;

import android.view.View;

import app.core.BeatLabel;

public class IncrementClickListener implements View.OnClickListener
{
    public final LoopPanelView panel;
    
    public IncrementClickListener(LoopPanelView panel)
    {
        this.panel = panel;
    }
    
    @Override
    public void onClick(View v)
    {
        ++panel.bars;
        panel.barText.setText("" + panel.bars);

        // The listener must be a SongFragment. Without loop settings only the label is updated.
        if (panel.listener != null)
        {
			SongFragment host = (SongFragment) panel.listener;
			BeatLabel settings = host.pendingSection;
			if (settings != null)
			{
				// The pending section's index follows the bar count, and the redraw shows the
				// change at once.
				settings.index = panel.bars;
				host.sectionView.invalidate();
			}
        }
    }
}
