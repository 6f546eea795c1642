/*
 * Animator listener that snaps the GenreCardList to center when an animation ends; on Android a
 * cancelled animation also reaches onAnimationEnd.
 */
package app.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.bravofen.beatstation.GenreCardList;

public class GenreAnimationEndListener
	extends AnimatorListenerAdapter
{
	public final GenreCardList cardList;

    public GenreAnimationEndListener(GenreCardList cardList)
    {
		this.cardList = cardList;	
	}
	
	public void onAnimationEnd(Animator animation)
	{
		cardList.snapToCenter();
	}
}
