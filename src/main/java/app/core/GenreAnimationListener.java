package app.core;

import android.animation.ValueAnimator;

import com.bravofen.beatstation.GenreCardList;

/**
 * Shifts the cards by the animated velocity times the time elapsed since the last frame.
 */
public class GenreAnimationListener
	implements ValueAnimator.AnimatorUpdateListener
{
	public final GenreCardList cardList;
	
	public void onAnimationUpdate(ValueAnimator animator)
	{
		float timeDelta = animator.getCurrentPlayTime() - cardList.animStartTime;
		float velocity = (float) animator.getAnimatedValue();
		float shiftDistance = velocity * timeDelta;
		
		cardList.shiftCards((int) shiftDistance);
		// Storing this frame's play time means the next frame moves only for its own interval,
		// e.g. velocity 0.5 over 16 ms shifts 8 px.
		cardList.animStartTime = animator.getCurrentPlayTime();
	}
	
	public GenreAnimationListener(GenreCardList cardList)
	{
		this.cardList = cardList;
	}
}
