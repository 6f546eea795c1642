package com.bravofen.beatstation;

import android.view.View;

import app.core.LoopSettings;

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
        // Bars have no upper bound here, unlike the decrement floor of 1.
        ++panel.bars;
        panel.barText.setText("" + panel.bars);

        // The listener must be a LoopPanelHost. Without loop settings only the label is updated.
        if (panel.listener != null)
        {
			LoopPanelHost host = (LoopPanelHost) panel.listener;
			LoopSettings settings = host.loopSettings;
			if (settings != null)
			{
				settings.bars = panel.bars;
				host.loopView.invalidate();
			}
        }
    }
}
