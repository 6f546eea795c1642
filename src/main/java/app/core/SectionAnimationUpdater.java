/*
 * Moves a SectionView during a fling. Each animated value is treated as a rate, and rate times the
 * milliseconds since the previous frame is added to the offset.
 */
package app.core;

import android.animation.ValueAnimator;

import com.bravofen.beatstation.SectionView;

public class SectionAnimationUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final SectionView section;

    public SectionAnimationUpdater(SectionView sectionView) {
        section = sectionView;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // With a value of 0.5, flingTime at 16 and the current time at 32 ms, this frame adds 0.5
        // × 16 = 8.
        float elipsedTime = animation.getCurrentPlayTime() - section.flingTime;
        section.offset += (Float) animation.getAnimatedValue() * elipsedTime;
        section.flingTime = animation.getCurrentPlayTime();
        section.invalidate();

        section.settleOffset();
    }
}
