/*
 * Runnable that sizes an ExpandLayout's content view: its measured height when expanded, zero when
 * collapsed.
 */
package app.core;

import android.view.View;

import com.bravofen.beatstation.ExpandLayout;

public class ExpandUpdater implements Runnable
{
	public final ExpandLayout layout;

	public void run()
	{
		// A non-positive target counts as not yet measured, so the measured height is read again
		// until it is positive.
		if (layout.targetHeight <= 0)
		{
			layout.targetHeight = layout.contentView.getMeasuredHeight(); 
		}

		View contentView = layout.contentView;
		contentView.getLayoutParams().height = layout.expanded?layout.targetHeight:0;
		contentView.requestLayout();
	}
	
	public ExpandUpdater(ExpandLayout layout)
	{
		this.layout = layout;
	}
}
