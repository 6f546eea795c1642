/*
 * Drives a GenreCardList scroll: each frame takes the animated value as the target x of the second
 * card and passes the difference from its current x to shiftCards.
 */
package app.core;

import android.animation.ValueAnimator;

import com.bravofen.beatstation.GenreCardList;

public class GenreScrollListener
	implements ValueAnimator.AnimatorUpdateListener
{
	public final GenreCardList cardList;
	
	public void onAnimationUpdate(ValueAnimator animator)
	{
		float newPos = (float) animator.getAnimatedValue();
		float currentX = cardList.cards[1].getX();
		// Truncating to int drops the fraction, but the next frame recomputes the delta from the
		// card's actual x, so the remainder is not lost.
		int deltaX = (int) (newPos - currentX);
		cardList.shiftCards(deltaX);
	}
	
	public GenreScrollListener(GenreCardList cardList)
	{
		this.cardList = cardList;
	}
}
