// Stands in for EtsyBlur's BlurringView (not served by a registry): it draws a blurred, dimmed
// copy of the view given to a(View).
package com.ms_square.etsyblur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class BlurringView extends View {
    private static final int DOWNSCALE = 8;
    private static final int DIM_COLOR = 0x66000000;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private View blurredView;
    private boolean drawing;

    public BlurringView(Context context) {
        super(context);
    }

    public BlurringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the view whose content is blurred. */
    public void a(View view) {
        blurredView = view;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View view = blurredView;
        // drawing stops the recursion when this view sits inside the view it blurs
        if (view == null || drawing || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        drawing = true;
        try {
            // Drawing into a small bitmap and scaling it back up with filtering blurs it.
            int width = Math.max(1, view.getWidth() / DOWNSCALE);
            int height = Math.max(1, view.getHeight() / DOWNSCALE);
            Bitmap small = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas smallCanvas = new Canvas(small);
            smallCanvas.scale((float) width / view.getWidth(), (float) height / view.getHeight());
            view.draw(smallCanvas);
            canvas.drawBitmap(small, null, new Rect(0, 0, getWidth(), getHeight()), paint);
            small.recycle();
            canvas.drawColor(DIM_COLOR);
        } finally {
            drawing = false;
        }
    }
}
