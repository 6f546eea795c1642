/*
 * Sets a SectionView's offset directly to each animated value and redraws, so the animator's range
 * gives the positions themselves.
 */
package app.core;

import android.animation.ValueAnimator;

import com.bravofen.beatstation.SectionView;

public class SectionValueUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final SectionView section;

    public SectionValueUpdater(SectionView sectionView) {
        section = sectionView;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        section.offset = (Float)animation.getAnimatedValue();
        section.invalidate();
    }
}
