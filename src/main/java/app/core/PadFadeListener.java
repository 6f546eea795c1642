/*
 * When a pad's fade animation ends, clears its fading flag, restores the ring paint to full
 * opacity and redraws the pad.
 */
package app.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.bravofen.beatstation.PadButton;

public class PadFadeListener
	extends AnimatorListenerAdapter
{
	// Pad being animated
	public final PadButton pad;

    public PadFadeListener(PadButton pad)
    {
		this.pad = pad;	
	}
	
	public void onAnimationEnd(Animator animator)
	{
		super.onAnimationEnd(animator);
		pad.fadingOut = false;
		// 255 is full opacity, replacing whatever alpha the fade left.
		pad.ringPaint.setAlpha(255);
		pad.invalidate();
	}
}
