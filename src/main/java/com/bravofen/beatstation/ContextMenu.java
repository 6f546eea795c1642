/*
 * Pops up a menu of rename, duplicate and delete buttons over the activity's content view, inside
 * a full-screen clickable mask. showAt places the menu at the anchor's window position, pulls it
 * back when it would overflow the content area, attaches the mask and grows the menu's height from
 * zero. Button clicks go to the listener with the clicked view. A mask tap calls dismiss, which
 * detaches the mask without animation.
 */
package com.bravofen.beatstation;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import app.core.DisplayScaler;

public class ContextMenu extends FrameLayout {
    public static interface MenuItemListener {
        void onItemSelected(View view);
    }

    public Activity activity;
    public MenuItemListener listener;
    public FrameLayout maskLayer = null;

    public float menuWidth;
    public float menuHeight;
    public float margin;

    /**
     * Shared by all three buttons, so the listener tells them apart by the passed view, for
     * example by its id. An item click does not dismiss the menu; the listener must call dismiss
     * if the menu should close.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(listener != null) {
                listener.onItemSelected(view);
            }
        }
    };

    public ContextMenu(Context context, MenuItemListener l) {
        super(context);
        DisplayScaler.applyDensity(getContext(), "width");

        Context ctx = context;
        // Walks ContextWrapper base contexts to the first Activity; activity stays null if none is
        // found, and dismiss and showAt both need it.
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) {
                activity = (Activity)ctx;
                break;
            }
            ctx = ((ContextWrapper)ctx).getBaseContext();
        }
        listener = l;

        // Read as float pixels; showAt uses them for the bounds checks and as the animation
        // target.
        menuWidth = getResources().getDimension(R.dimen.context_menu_width);
        menuHeight = getResources().getDimension(R.dimen.context_menu_height);
        margin = getResources().getDimension(R.dimen.normal_offset);


        maskLayer = new FrameLayout(getContext());
        maskLayer.setClickable(true);

        // Inflate views
        View.inflate(context, R.layout.context_menu, this);
        ViewGroup.LayoutParams fullParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        maskLayer.setLayoutParams(fullParams);
        // Adding the menu to the mask gives it layout params, whose height the animation in showAt
        // writes.
        maskLayer.addView(this);
        maskLayer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button rename = (Button)findViewById(R.id.btn_rename);
        Button dup = (Button)findViewById(R.id.btn_deplicate);
        Button remove = (Button)findViewById(R.id.btn_delete);

        rename.setOnClickListener(clickListener);
        dup.setOnClickListener(clickListener);
        remove.setOnClickListener(clickListener);
    }

    public void dismiss() {
        ViewGroup contentRoot = (ViewGroup) activity.getWindow().getDecorView()
                .findViewById(android.R.id.content);
        contentRoot.removeView(maskLayer);
    }

    public void showAt(View anchor) {
        ViewGroup contentRoot = (ViewGroup) activity.getWindow().getDecorView()
                .findViewById(android.R.id.content);

        // Keep the menu inside the content area
        int[] pos = new int[2];
        anchor.getLocationInWindow(pos);
        // Example: content width 1080, menuWidth 400, margin 32 and anchor x 800 give 800 + 400 >
        // 1080, so x becomes 1080 - 400 - 32 = 648. A position that already fits is used
        // unchanged, with no margin added.
        if(pos[0] + menuWidth > contentRoot.getWidth()) {
            pos[0] = (int) (contentRoot.getWidth() - menuWidth - margin);
        }
        if(pos[1] + menuHeight > contentRoot.getHeight()) {
            pos[1] = (int) (contentRoot.getHeight() - menuHeight - margin);
        }
        setX(pos[0]);
        setY(pos[1]);
        // The mask must not already be attached, since adding a view that has a parent throws
        // IllegalStateException; each showAt needs a dismiss before the next.
        contentRoot.addView(maskLayer);
        // The menu starts at height 0 and reaches menuHeight, truncated to whole pixels, after 300
        // ms.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, (int) menuHeight).setDuration(300);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                getLayoutParams().height = (Integer) animation.getAnimatedValue();
                requestLayout();
            }
        });
        valueAnimator.start();
    }

    public void setListener(MenuItemListener listener) {
        this.listener = listener;
    }
}
