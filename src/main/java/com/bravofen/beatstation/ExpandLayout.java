/*
 * Animates a view's layout height between zero and targetHeight; by default that view is the
 * layout itself. The constructor sets the defaults and posts an ExpandUpdater, which runs later on
 * the UI thread. animateHeight reads expanded to pick the direction and writes each animated value
 * into contentView's layout params.
 */
package com.bravofen.beatstation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import app.core.ExpandUpdater;

public class ExpandLayout extends RelativeLayout {
    public int targetHeight;
    public long animationDuration;
    /**
     * Defaults to this layout; assign another view to resize it with the same animation.
     */
    public View contentView = this;
    public boolean expanded;

    public ExpandLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.animationDuration = 300;
        this.expanded = true;
        post(new ExpandUpdater(this));
    }

    public void setAnimationDuration(long duration) {
        this.animationDuration = duration;
    }

    public final void animateHeight(long duration) {
        int i = 0;
        ValueAnimator animator;
        // Expanded grows from 0 to targetHeight and collapsed shrinks back to 0; the duration
        // argument sets the timing, not animationDuration.
        if (this.expanded) {
            animator = ValueAnimator.ofFloat(new float[]{(float) i, (float) this.targetHeight});
        } else {
            animator = ValueAnimator.ofFloat(new float[]{(float) this.targetHeight, (float) i});
        }
        // The first half of the duration is spent waiting, the second half animating.
        animator.setDuration(duration / 2);
        animator.setStartDelay(duration / 2);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The float is truncated, so 99.9 lays out as 99 pixels.
                int mHeight = (int) ((Float) animation.getAnimatedValue()).floatValue();
                ExpandLayout.this.contentView.getLayoutParams().height = mHeight;
                ExpandLayout.this.contentView.requestLayout();
                int fullHeight = ExpandLayout.this.targetHeight;
            }
        });
        animator.start();
    }
}
