/*
 * Applies each animated value as the ExportMenuLayout's layout height and requests a relayout, so
 * the menu resizes frame by frame.
 */
package app.core;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

import com.bravofen.beatstation.ExportMenuLayout;

public class HeightAnimatorListener
	implements ValueAnimator.AnimatorUpdateListener
{
	public final ExportMenuLayout view;
	
	public void onAnimationUpdate(ValueAnimator anim)
	{
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		// The cast to Integer means the animator must produce Integer values; any other type
		// throws ClassCastException.
		layoutParams.height = (Integer) anim.getAnimatedValue();
		view.requestLayout();
	}
	
	public HeightAnimatorListener(ExportMenuLayout layout)
	{
		view = layout;
	}
}
