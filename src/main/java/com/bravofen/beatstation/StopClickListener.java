/*
 * Forwards a click on the loop panel to the SongFragment listener as saveSectionSets(false). With
 * no listener it does nothing.
 */
package com.bravofen.beatstation;

import android.view.View;

public class StopClickListener implements View.OnClickListener
{
	public final LoopPanelView panel;

	public StopClickListener(LoopPanelView panel)
	{
		this.panel = panel;
	}

	@Override
	public void onClick(View v)
	{
		if (this.panel.listener != null)
			((SongFragment) this.panel.listener).saveSectionSets(false);
	}
}
