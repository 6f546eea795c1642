/*
 * Shows a draggable carousel of songsets using only three card views, which are reused as the user
 * drags. Touch moves go to shiftCards, which lays out the cards. Once the middle card passes the
 * center, shiftCards rotates the array, steps currentIndex with wraparound and retags the cards
 * through updateTags. On release, flingAnimator or snapAnimator takes over through listeners
 * defined in other classes. centerFactor, written by shiftCards, drives the page dots drawn in
 * onDraw.
 */
package com.bravofen.beatstation;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.DpConverter;
import app.core.GenreAnimationEndListener;
import app.core.GenreAnimationListener;
import app.core.GenreScrollListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class GenreCardList extends ViewGroup {

    public static final int FIRST_INDEX = 0;
    public ValueAnimator snapAnimator;
    public ValueAnimator flingAnimator;
    public VelocityTracker velocityTracker;
    public float lastTouchX;
    public int cardWidth, cardHeight, topOffset, sideOffset, cardMargin, proIconWidth, nameHeight;
    public int count, currentIndex, dotRadius;
    public Paint dotPaint;
    public OnGenreChangeListener listener;
    public ArrayList<SongsetInfo> songsets;
    /**
     * Index 0 is the left card, 1 the middle and 2 the right; shiftCards rotates the entries, so a
     * view's tag, not its slot, tells which songset it shows.
     */
    public View[] cards = new View[3];
    /**
     * Guards onLayout so the starting arrangement is applied once; later layout passes leave the
     * cards where shiftCards put them.
     */
    public boolean laidOut = false;
    /**
     * 1 when the middle card is centered, falling to 0 once its center is half a card width or
     * more from the view's center.
     */
    public float centerFactor;
    /**
     * Covers are keyed by songset name and decoded once. They are recycled in
     * onDetachedFromWindow.
     * The cache is then cleared, so a view attached again decodes them anew.
     */
    public HashMap<String, Bitmap> bitmapCache;
    public long animStartTime;

    public GenreCardList(Context context, AttributeSet attrs) {
        super(context, attrs);

        setClickable(true);

        songsets = TAudioInterface.genreConfigs;
        bitmapCache = new HashMap<>();
        // count is read once here; the list must hold at least two songsets, since onLayout reads
        // index 1.
        count = songsets.size();

        cardWidth = getResources().getDimensionPixelSize(R.dimen.genre_card_width);
        cardHeight = getResources().getDimensionPixelOffset(R.dimen.genre_card_height);
        topOffset = getResources().getDimensionPixelOffset(R.dimen.mid_offset);
        sideOffset = getResources().getDimensionPixelOffset(R.dimen.normal_offset);
        cardMargin = getResources().getDimensionPixelOffset(R.dimen.genre_card_margin);
        nameHeight = DpConverter.dpToPx(32.0F);
        proIconWidth = DpConverter.dpToPx(38.0F);
        dotRadius = getResources().getDimensionPixelOffset(R.dimen.dot_radius);

        for (int i = 0; i < cards.length; i++) {
            View view = inflate(getContext(), R.layout.view_genrecard, null);
            view.setBackgroundColor(getResources().getColor(R.color.UltraDarkBlue, null));
            cards[i] = view;
            addView(view);
        }

        dotPaint = new Paint();
        dotPaint.setColor(getResources().getColor(R.color.LightBlue, null));
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setAntiAlias(true);

        snapAnimator = ValueAnimator.ofFloat(0.0F, 0.0F);
        snapAnimator.setDuration(300L);
        snapAnimator.setInterpolator(new ElasticInterpolator(0.8F));
        snapAnimator.addUpdateListener(new GenreScrollListener(this));

        flingAnimator = ValueAnimator.ofFloat(0.0F, 0.0F);
        flingAnimator.setDuration(100L);
        flingAnimator.addUpdateListener(new GenreAnimationListener(this));
        flingAnimator.addListener(new GenreAnimationEndListener(this));

        setWillNotDraw(false);
    }

    /**
     * Positions a card and its children and binds them to the SongsetInfo in the card's tag, so
     * the tag must be set before the call. A cover is read from Covers/<name>.png only on the
     * first call for that name. If the asset fails to open, source stays null, the rounding step
     * throws, and null is cached, so the image view is cleared and the read is not retried.
     */
    public final void layoutCard(View card, int left, int top, int right, int bottom) {
        card.layout(left, top, right, bottom);
        SongsetInfo songsetInfo = (SongsetInfo) card.getTag();
        ImageView imgView = card.findViewById(R.id.genre_card_bg_img);
        imgView.layout(0, 0, card.getWidth(), card.getHeight());
        if (!bitmapCache.containsKey(songsetInfo.name)) {
            Bitmap source = null;
            String path = "Covers/" + songsetInfo.name + ".png";
            AssetManager assetManager = getResources().getAssets();
            try {
                InputStream is = assetManager.open(path);
                source = BitmapFactory.decodeStream(is);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Bitmap output;
            // Clip the cover to rounded corners; fall back to the plain cover on failure.
            try {
                output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);
                Paint paint = new Paint();

                Rect srcRect = new Rect(0, 0, source.getWidth(), source.getHeight());
                Rect dstRect = new Rect(0, 0, source.getWidth(), source.getHeight());
                RectF roundRect = new RectF(dstRect);

                float roundPixels = getResources().getDimension(R.dimen.corner_radius);

                paint.setAntiAlias(true);
                // The canvas is cleared to transparent, then SRC_IN keeps cover pixels only where
                // the black rounded rectangle was drawn, so the corners come out transparent.
                canvas.drawARGB(0, 0, 0, 0);
                paint.setColor(Color.BLACK);
                canvas.drawRoundRect(roundRect, roundPixels, roundPixels, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(source, srcRect, dstRect, paint);
            } catch (Exception e) {
                output = source;
            }
            bitmapCache.put(songsetInfo.name, output);
            // The source is freed only when a rounded copy replaced it; on fallback the source is
            // the cached bitmap and must stay alive.
            if (source != null && source != output && !source.isRecycled()) {
                source.recycle();
            }
        }
        imgView.setImageBitmap(bitmapCache.get(songsetInfo.name));

        TextView nameTxt = card.findViewById(R.id.genre_card_name_txt);
        nameTxt.layout(cardMargin, cardMargin, card.getWidth() - cardMargin, cardMargin + nameHeight);
        nameTxt.setGravity(Gravity.CENTER_VERTICAL);
        nameTxt.setText(songsetInfo.name);

        ImageView proImg = card.findViewById(R.id.genre_card_pro_img);
        // Only a songset named POP gets the free icon; every other name shows the pro icon.
        proImg.setImageResource(songsetInfo.name.equals("POP") ? R.drawable.ic_genres_icon_free : R.drawable.ic_genres_icon_pro);
        proImg.layout(nameTxt.getRight() - proIconWidth, nameTxt.getTop(), nameTxt.getRight() - cardMargin, nameTxt.getBottom());
    }

    /**
     * Moves the middle card by shift pixels and lays the side cards against it with sideOffset
     * gaps, scaling each side card by how far the middle card has moved from center.
     */
    public final void shiftCards(int shift) {
        int midLeft = (int) cards[1].getX() + shift;
        int leftEdge = midLeft - sideOffset;
        int rightEdge = midLeft + cardWidth + sideOffset;
        float halfWidth = cardWidth / 2;

        // Side cards shrink down to 80% as they move away from the center.
        float leftScale = 1.0F - (getWidth() / 2 - sideOffset - leftEdge) / halfWidth * 0.2F;
        // The term reduces to (getWidth()/2 - midLeft) / halfWidth * 0.2. With a 400 px view and
        // 200 px cards, a centered middle card (midLeft 100) gives scale 0.8, and dragging it 50
        // px right gives 0.9.
        if (leftScale > 1.0F) {
            leftScale = 1.0F;
        } else if (leftScale < 0.8F) {
            leftScale = 0.8F;
        }

        float rightScale = 1.0F - (rightEdge - (getWidth() / 2 + sideOffset)) / halfWidth * 0.2F;
        if (rightScale > 1.0F) {
            rightScale = 1.0F;
        } else if (rightScale < 0.8F) {
            rightScale = 0.8F;
        }
        // Each side card keeps its inner edge at leftEdge or rightEdge and is cardWidth*scale
        // wide. It is centered on the middle card's band, with its top at topOffset +
        // cardHeight*(1 - scale)/2.
        layoutCard(cards[0], (int) (leftEdge - cardWidth * leftScale), (int) (cardHeight * (1.0F - leftScale) / 2.0F + topOffset), leftEdge, (int) (cardHeight * leftScale + ((1.0F - leftScale) * cardHeight / 2.0F + topOffset)));
        layoutCard(cards[1], midLeft, topOffset, midLeft + cardWidth, cardHeight + topOffset);
        layoutCard(cards[2], rightEdge, (int) (cardHeight * (1.0F - rightScale) / 2.0F + topOffset), (int) (cardWidth * rightScale + rightEdge), (int) (cardHeight * rightScale + ((1.0F - rightScale) * cardHeight / 2.0F + topOffset)));

        // Past the left threshold the left view wraps to the right. It keeps its current size and
        // is placed beside the new middle card before the indices and tags change.
        if (cards[1].getRight() < getWidth() / 2 - sideOffset) {
            View tempCard = cards[0];
            cards[0] = cards[1];
            cards[1] = cards[2];
            cards[2] = tempCard;
            layoutCard(cards[2], cards[1].getRight() + sideOffset, cards[2].getTop(), cards[1].getRight() + sideOffset + cards[2].getWidth(), cards[2].getBottom());
            currentIndex++;
            if (currentIndex >= count) {
                currentIndex = 0;
            }
            updateTags();
            // The listener is cast to GenreFragment, so whatever setListener receives must be one.
            if (listener != null) {
                ((GenreFragment) listener).setSongsetInfo(songsets.get(currentIndex));
            }
        } else if (cards[1].getLeft() > getWidth() / 2 + sideOffset) {
            // Past the right threshold the right view wraps to the left, and currentIndex steps
            // back, wrapping from 0 to count - 1.
            View tempCard = cards[2];
            cards[2] = cards[1];
            cards[1] = cards[0];
            cards[0] = tempCard;
            layoutCard(cards[0], cards[1].getLeft() - sideOffset - cards[0].getWidth(), cards[0].getTop(), cards[1].getLeft() - sideOffset, cards[0].getBottom());
            currentIndex--;
            if (currentIndex < 0) {
                currentIndex = count - 1;
            }
            updateTags();
            if (listener != null) {
                ((GenreFragment) listener).setSongsetInfo(songsets.get(currentIndex));
            }
        }

        // With 200 px cards, a middle-card center 50 px off the view center gives 1 - 50/100 =
        // 0.5. This reads cards[1] after any rotation, so it measures the card now in the middle.
        centerFactor = cards[1].getX() + cardWidth / 2.0F - getWidth() / 2.0F;
        centerFactor /= cardWidth / 2.0F;
        centerFactor = 1.0F - Math.abs(centerFactor);
        if (centerFactor < 0.0F) {
            centerFactor = 0.0F;
        }
    }

    public final void snapToCenter() {
        float from = cards[1].getX();
        float to = getWidth() / 2 - cardWidth / 2;
        snapAnimator.setFloatValues(from, to);
        snapAnimator.start();
    }

    public final void updateTags() {
        // Neighbours wrap around the list: with count 5 and currentIndex 0 the tags become
        // songsets 4, 0 and 1.
        int leftIndex = currentIndex - 1;
        if (leftIndex < 0) {
            leftIndex = count - 1;
        }
        int rightIndex = currentIndex + 1;
        if (rightIndex >= count) {
            rightIndex = 0;
        }
        cards[0].setTag(songsets.get(leftIndex));
        cards[1].setTag(songsets.get(currentIndex));
        cards[2].setTag(songsets.get(rightIndex));
    }

    public String getGenreName() {
        return songsets.get(currentIndex).name;
    }

    @Override
    public void onDetachedFromWindow() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        for (Bitmap bitmap : bitmapCache.values()) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        bitmapCache.clear();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // curX is the width of the current dot: 2*dotRadius, a circle, when centerFactor is 0, and
        // sideOffset when it is 1.
        float curX = dotRadius * 2 + (sideOffset - dotRadius * 2) * centerFactor;
        // Other dots advance 4*dotRadius each. With dotRadius 4, sideOffset 24, count 3,
        // centerFactor 1 and width 400, the row spans 24 + 32 and startX is (400 - 56)/2 = 172.
        float startX = (getWidth() - ((curX + (dotRadius * 4 * (count - 1))))) / 2;
        float top = getHeight() - sideOffset - dotRadius;
        for (int i = 0; i < count; i++) {
            if (i == currentIndex) {
                // Alpha runs from 75 when off-center, the same as the other dots, to 255 when
                // centered.
                dotPaint.setAlpha((int) (75.0F + 180.0F * centerFactor));
                canvas.drawRoundRect(startX, top, startX + curX, top + dotRadius * 2, dotRadius, dotRadius, dotPaint);
                startX += dotRadius * 2 + curX;
            } else {
                dotPaint.setAlpha(75);
                canvas.drawCircle(startX + dotRadius, top + dotRadius, dotRadius, dotPaint);
                startX += dotRadius * 4;
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!laidOut) {
            // The first songset starts centered at full size, the last on the left and the second
            // on the right. The side cards use the 0.8 scale that shiftCards clamps to for a
            // centered card, and 0.19999999F is 1 - 0.8.
            int left = (getWidth() - cardWidth) / 2;
            int leftLeft = left - sideOffset;
            int rightLeft = cardWidth + left + sideOffset;

            cards[0].setBackground(getResources().getDrawable(R.drawable.shape_corner_all, null));
            cards[1].setBackground(getResources().getDrawable(R.drawable.shape_corner_all, null));
            cards[2].setBackground(getResources().getDrawable(R.drawable.shape_corner_all, null));

            cards[0].setTag(songsets.get(songsets.size() - 1));
            cards[1].setTag(songsets.get(0));
            cards[2].setTag(songsets.get(1));

            layoutCard(cards[0], (int) (leftLeft - cardWidth * 0.8F), (int) (cardHeight * 0.19999999F / 2.0F + topOffset), leftLeft, (int) (cardHeight * 0.8F + (cardHeight * 0.19999999F / 2.0F + topOffset)));
            layoutCard(cards[1], left, topOffset, left + cardWidth, cardHeight + topOffset);
            layoutCard(cards[2], rightLeft, (int) (cardHeight * 0.19999999F / 2.0F + topOffset), (int) (cardWidth * 0.8F + rightLeft), (int) (cardHeight * 0.8F + (0.19999999F * cardHeight / 2.0F + topOffset)));

            centerFactor = 1.0F;
            currentIndex = FIRST_INDEX;
            invalidate();

            if (listener != null) {
                ((GenreFragment) listener).setSongsetInfo(songsets.get(currentIndex));
            }
            laidOut = true;
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        // One tracker serves every gesture; each event is added before its action is handled, so
        // the release velocity includes the last move.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getAction()) {
            case 0:
                // A new touch stops any running snap or fling, so the finger takes over from the
                // cards' current position.
                if (snapAnimator.isRunning()) {
                    snapAnimator.cancel();
                }
                if (flingAnimator.isRunning()) {
                    flingAnimator.cancel();
                }
                lastTouchX = ev.getX();
                break;
            // 3 is ACTION_CANCEL: a gesture a parent takes over ends like a release.
            case 3:
            case 1:
                // A fast release keeps the cards moving, a slow one snaps the middle card back.
                velocityTracker.computeCurrentVelocity(1);
                // Units of 1 give pixels per millisecond, so the threshold is 1 px/ms, or 1000
                // px/s. The fling animates that velocity down to 0 over 100 ms.
                if (Math.abs(velocityTracker.getXVelocity()) > 1) {
                    flingAnimator.setFloatValues(velocityTracker.getXVelocity(), 0.0F);
                    animStartTime = flingAnimator.getCurrentPlayTime();
                    flingAnimator.start();
                } else {
                    snapToCenter();
                }
                break;
            case 2:
                // Each move shifts by the distance since the previous event, not since the touch
                // began.
                shiftCards((int) (ev.getX() - lastTouchX));
                lastTouchX = ev.getX();
                break;
        }
        return true;
    }

    public void setListener(OnGenreChangeListener listener) {
        this.listener = listener;
    }

    public interface OnGenreChangeListener {
    }

    public class ElasticInterpolator implements Interpolator {

        public ElasticInterpolator(float x) {
        }

        @Override
        public float getInterpolation(float x) {
            // At x = 0 the sine term is sin(-π/2) = -1, giving 0. At x = 1 it is 2^-10 * sin(2π) =
            // 0, giving 1. Between them the value overshoots 1 and oscillates with a period of 0.8
            // while decaying.
            return (float) (Math.pow(2.0D, -10.0F * x) * Math.sin((x - 0.2F) * 6.283185307179586D / 0.8F) + 1.0D);
        }
    }
}
