/*
 * Lowers the loop panel's bar count by one, never below 1. If a SongFragment listener has pending
 * loop settings, the count is copied into their index and the section view is redrawn.
 */
package com.bravofen.beatstation;

import android.view.View;

import app.core.BeatLabel;

public class DecrementClickListener implements View.OnClickListener
{
    public final LoopPanelView panel;
    
    public DecrementClickListener(LoopPanelView panel)
    {
        this.panel = panel;
    }
    
    @Override
    public void onClick(View v)
    {
        --panel.bars;
        
        // From 1 the count drops to 0 and is set back to 1, leaving the label and settings as they
        // were.
        if (panel.bars < 1)
        {
            panel.bars = 1;
        }
        else
        {
            panel.barText.setText("" + panel.bars);
            
            if (panel.listener != null)
            {
				// A non-null listener must be a SongFragment. Without loop settings only the
				// label changes.
				SongFragment host = (SongFragment) panel.listener;
				BeatLabel settings = host.pendingSection;
				if (settings != null)
				{
					settings.index = panel.bars;
					host.sectionView.invalidate();
				}
            }
        }
    }
}
