/*
 * Builds a bottom panel with two clickable items and wraps it in a full-screen clickable mask that
 * is attached to the activity's content view. show adds the mask and slides the panel up from the
 * bottom edge by animating its top margin. hide slides it back down and detaches the mask once
 * that animation ends. The animating flag is set by hide and cleared in its end callback, so a
 * repeated hide during the slide returns early. Mask taps go through hide, and so do item clicks
 * when a listener is set.
 */
package com.bravofen.beatstation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.core.DpConverter;

import java.util.concurrent.atomic.AtomicBoolean;

public class AdOverlay extends FrameLayout {
    /**
     * When null, item clicks do nothing at all, not even hide; mask taps still hide the panel.
     */
    public AdListener listener;
    public FrameLayout maskLayer = null;
    public Activity activity;
    /**
     * Visible height in pixels once shown; show moves the panel's top margin to the content height
     * minus this value.
     */
    public int adHeight;
    public AtomicBoolean animating;



    public static interface AdListener{
        void onAdClick();
        void onClose();
    }

    public AdOverlay(Context context, boolean showClose, AdListener l) {
        super(context);
        listener = l;
        Context ctx = context;
        // Detect activity
        activity = null;
        // Unwraps ContextWrapper layers until an Activity is found; if none is, activity stays
        // null, and show and hide need it to reach the content view.
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) {
                activity = (Activity)ctx;
                break;
            }
            ctx = ((ContextWrapper)ctx).getBaseContext();
        }

        // Prepare mask
        maskLayer = new FrameLayout(getContext());
        maskLayer.setBackgroundColor(getResources().getColor(R.color.maskBgColor, null));
        maskLayer.setClickable(true);

        // Inflate views
        View.inflate(context, R.layout.ad_context_layout, this);
        ViewGroup.LayoutParams fullParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        maskLayer.setLayoutParams(fullParams);
        // The panel becomes the mask's only child and gets default FrameLayout.LayoutParams from
        // it, which the margin casts in both animators rely on.
        maskLayer.addView(this);
        maskLayer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        adHeight = getResources().getDimensionPixelSize(R.dimen.ad_context_height);
        animating = new AtomicBoolean(false);

        // Set up views
        View openItem = findViewById(R.id.aditem);
        View closeItem = findViewById(R.id.subitem);
        // When showClose is false, the aditem view is hidden and the slide distance drops by 72
        // dp, converted to pixels by DpConverter.
        if(!showClose) {
            openItem.setVisibility(GONE);
            adHeight -= DpConverter.dpToPx(72.0F);
        }
        OnClickListener openClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    // hide only starts the slide-out; onAdClick runs right away without waiting
                    // for it to finish.
                    hide();
                    listener.onAdClick();
                }
            }
        };
        OnClickListener closeClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    hide();
                    listener.onClose();
                }
            }
        };
        openItem.setOnClickListener(openClickListener);
        closeItem.setOnClickListener(closeClickListener);
    }

    public void hide() {
        // Stops overlapping hides, such as a mask tap during an item's hide, so that two animators
        // do not both move the margin.
        if(animating.get()) return;
        animating.set(true);
        // Animates the top margin from the panel's current top to the mask height over 300 ms,
        // which leaves the panel wholly below the visible area.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(getTop(), maskLayer.getHeight()).setDuration(300);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
                lp.setMargins(0, (Integer) animation.getAnimatedValue(), 0, 0);
                AdOverlay.this.requestLayout();
            }
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The mask is removed only after the slide completes, so the panel stays visible
                // while it moves; the flag is then cleared so a later hide can run.
                ViewGroup contentRoot = (ViewGroup) activity.getWindow().getDecorView()
                        .findViewById(android.R.id.content);
                contentRoot.removeView(maskLayer);
                animating.set(false);
            }
        });
        valueAnimator.start();
    }

    public void show() {
        ViewGroup contentRoot = (ViewGroup) activity.getWindow().getDecorView()
                .findViewById(android.R.id.content);
        contentRoot.addView(maskLayer);
        // Example: a 1920 px content view with adHeight 600 animates the margin from 1920 down to
        // 1320, leaving 600 px of panel in view.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(contentRoot.getHeight(), contentRoot.getHeight() - adHeight).setDuration(300);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        // Putting the panel at the bottom edge before the animator starts keeps its first layout
        // off screen.
        lp.setMargins(0, contentRoot.getHeight(), 0, 0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
                lp.setMargins(0, (Integer) animation.getAnimatedValue(), 0, 0);
                AdOverlay.this.requestLayout();
            }
        });
        valueAnimator.start();
    }
}
