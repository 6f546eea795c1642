/*
 * Draws a rounded pad tile with a ring of sigCount arc segments above a centred label, and turns
 * taps into loop commands on TAudioInterface. Its own OnTouchListener handles touches: on a lift
 * inside the view it casts the click listener to PadFragment and uses that fragment's
 * projectStore, countInButton, activePad and pendingPad to decide whether to play, queue, stop or
 * prompt for purchase. Drawing follows the pressed, selected, active and fadingOut flags, while
 * animateSelection pulses the highlight or ring alpha to mark the current beat segment.
 */
package com.bravofen.beatstation;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import app.core.AdRequestBuilder;
import app.core.PadFadeListener;
import app.core.PurchaseManager;

public class PadButton extends View {
	public String label;
	public float sectionSize;
	public float cornerRadius;
	public float borderWidth;
	public float bottomTextOffset;
	public float topTextOffset;
	public float labelWidth, textHeight, textBottom;
	
	public Paint borderPaint, highlightPaint, ringPaint, fillPaint, maskPaint;
	public TextPaint labelPaint;
	public RectF arcBounds;
	
	/**
	 * Segment count of the ring; arcSweep is each segment's angle after 10° gaps, so with 4
	 * segments it is (360 - 40) / 4 = 80°.
	 */
	public int sigCount;
	public float arcSweep;
	public boolean active;
	/**
	 * Beat index from animateSelection; drawSections highlights segment activeSig % sigCount.
	 */
	public int activeSig;
	public boolean pressed;

	/**
	 * Set while a deselect pulse runs, so onDraw keeps drawing the outline and segments after the
	 * pad lost its selection.
	 */
	public boolean fadingOut = false;
	public AnimatorUpdateListener selectAnimListener = new AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			highlightPaint.setAlpha((int) animation.getAnimatedValue());
			invalidate();
		}
	};
	public AnimatorUpdateListener deselectAnimListener = new AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			int anValue = (int) animation.getAnimatedValue();
			ringPaint.setAlpha(anValue);
			invalidate();
		}
	};
	public ValueAnimator selectAnimator, deselectAnimator;

	public int loopType;
	public OnTouchListener touchListener;
	public OnPadClickListener onPadClickListener;

	/**
	 * sin(x·π/2) maps 0 to 0 and 1 to 1 but rises fastest at the start: halfway through the time
	 * gives about 0.71 of the progress.
	 */
	public class SineInterpolator implements TimeInterpolator {
		@Override
		public float getInterpolation(float input) {
			return (float) (Math.sin((float) (input * Math.PI / 2)));
		}
	}
	
	public PadButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		touchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Down only marks the press for drawing; all logic waits for the lift.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					pressed = true;
					invalidate();
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					pressed = false;
					invalidate();
					if(onPadClickListener != null) {
						// The lift must fall inside the view's bounds, so sliding off before
						// release drops the tap.
						if ((event.getX() >= 0 && event.getY() >= 0) &&
								(event.getX() <= view.getWidth() && event.getY() <= view.getHeight())) {

							// The click listener must be a PadFragment; any other makes this cast
							// throw ClassCastException.
							final PadFragment padFragment = (PadFragment) onPadClickListener;

							if(!TAudioInterface.isEnginePlaying()) {
								// With the engine idle, a non-POP genre whose songset is still
								// locked asks non-pro users to subscribe and plays nothing.
								if(!padFragment.projectStore.genre.equals("POP") && !PurchaseManager.getInstance(padFragment.requireContext().getApplicationContext()).isProActive() && !padFragment.projectStore.songset.unlocked) {
									// Create the dialog
									ConfirmDialog gotoConfig = new ConfirmDialog(padFragment.requireContext(), new SubscribeAction(padFragment), padFragment.getResources().getString(R.string.purchaseconfirm));
									gotoConfig.show();
									return true;
								} else {
									// With count-in selected, the getPadName(1) loop is queued
									// before this pad's loop and the code falls through to make
									// this the active pad without selecting it; otherwise the
									// pad's loop plays and the pad becomes active and selected.
									if(padFragment.countInButton.isSelected()) {
										TAudioInterface.playLoop(padFragment.projectStore.getPadName(1));
										TAudioInterface.playLoop(padFragment.projectStore.getPadName(getLooptype()));
									} else {
										TAudioInterface.playLoop(padFragment.projectStore.getPadName(getLooptype()));
										padFragment.activePad = PadButton.this;
										setSelected(true);
										return true;
									}
								}
							} else {
								// While playing, activePad must already be set. A tap on the same
								// loop type toggles the active flag of a selected pad: if set, it
								// replays the loop and clears the flag; if clear, it sets the
								// flag, plays the getPadName(2) loop and stops at the loop's end.
								// An unselected match stops playback.
								if(padFragment.activePad.getLooptype() == getLooptype()) {
									if(padFragment.activePad.isSelected()) {
										if(padFragment.activePad.active) {
											TAudioInterface.playLoop(padFragment.projectStore.getPadName(padFragment.activePad.getLooptype()));
											padFragment.activePad.setActive(false);
											return true;
										}
										padFragment.activePad.setActive(true);
										TAudioInterface.playLoop(padFragment.projectStore.getPadName(2));
										TAudioInterface.stopAtLoopEnd();
										return true;
									}
									TAudioInterface.stopPlayback();
									return true;
								}
								// A different pad plays its loop; if the current pad is selected,
								// it stays activePad, loses its active flag and this pad waits in
								// pendingPad, otherwise this pad becomes activePad at once.
								TAudioInterface.playLoop(padFragment.projectStore.getPadName(getLooptype()));
								if(padFragment.activePad.isSelected()) {
									if (padFragment.activePad.active) {
										padFragment.activePad.setActive(false);
									}
									padFragment.pendingPad = PadButton.this;
									return true;
								}
							}
							padFragment.activePad = PadButton.this;
						}
					}
				}
				// A gesture that a parent takes over ends with a cancel and no up: the press is
				// cleared without acting.
				if(event.getAction() == MotionEvent.ACTION_CANCEL) {
					pressed = false;
					invalidate();
				}
				// Every event is consumed, so the view's own click handling never runs and taps
				// act only through this listener.
				return true;
			}

		};

		setOnTouchListener(touchListener);
		pressed = false;
		// Both pulses run alpha from 50 up to 255 and down to 0 over the given duration, eased by
		// SineInterpolator; the select pulse drives the highlight, the deselect pulse the ring.
		selectAnimator = ValueAnimator.ofInt(50, 255, 0);
		selectAnimator.setInterpolator(new SineInterpolator());
		selectAnimator.addUpdateListener(selectAnimListener);
		deselectAnimator = ValueAnimator.ofInt(50, 255, 0);
		deselectAnimator.setInterpolator(new SineInterpolator());
		deselectAnimator.addUpdateListener(deselectAnimListener);
		deselectAnimator.addListener(new PadFadeListener(this));

		sigCount = 4;
		active = false;
		arcSweep = (360 - (10 * (float) sigCount)) / (float) sigCount;

		// Index 0 of LOOP_TYPE_ATTRS gives loopType, default 0, and index 1 the label, which must
		// be set because measureText below rejects null.
		TypedArray customAttributes = getContext().obtainStyledAttributes(attrs, AdRequestBuilder.LOOP_TYPE_ATTRS, 0, 0);
		label = customAttributes.getString(1);
		loopType = customAttributes.getInt(0, 0);
		customAttributes.recycle();

		cornerRadius = getResources().getDimensionPixelSize(R.dimen.corner_radius);
		borderWidth = getResources().getDimensionPixelSize(R.dimen.pad_section_border);
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Style.STROKE);
		borderPaint.setStrokeWidth(borderWidth);
		borderPaint.setColor(getResources().getColor(R.color.DarkBlue, null));

		highlightPaint = new Paint();
		highlightPaint.setStyle(Style.STROKE);
		highlightPaint.setAntiAlias(true);
		highlightPaint.setStrokeWidth(borderWidth);
		highlightPaint.setColor(getResources().getColor(R.color.White, null));

		fillPaint = new Paint();
		fillPaint.setStyle(Style.FILL);
		fillPaint.setColor(getResources().getColor(R.color.LightBlue, null));

		ringPaint = new Paint();
		ringPaint.setStyle(Style.STROKE);
		ringPaint.setAntiAlias(true);
		ringPaint.setStrokeWidth(borderWidth);
		ringPaint.setColor(getResources().getColor(R.color.LightBlue, null));

		maskPaint = new Paint();
		maskPaint.setStyle(Style.FILL);
		maskPaint.setAntiAlias(true);
		maskPaint.setColor(getResources().getColor(R.color.PadMaskColor));

		arcBounds = new RectF();
		sectionSize = getResources().getDimensionPixelSize(R.dimen.pad_section_size);
		
		labelPaint = new TextPaint();
		labelPaint.setAntiAlias(true);
		labelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setTextAlign(Align.LEFT);
		bottomTextOffset = getResources().getDimensionPixelSize(R.dimen.pad_bottom_text_offset);
		topTextOffset = getResources().getDimensionPixelSize(R.dimen.pad_top_text_offset);
		labelPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.pad_text_size));
		labelPaint.setColor(getResources().getColor(R.color.MainTextColor, null));
		labelPaint.setTypeface(ResourcesCompat.getFont(getContext(), R.font.roboto_medium));
		// Width and font metrics are measured once here, so later changes to label or text size do
		// not move the text.
		labelWidth = labelPaint.measureText(label);
		Paint.FontMetrics metrics = labelPaint.getFontMetrics();
		textBottom = metrics.bottom;
		// textHeight spans the font's top to bottom and reserves room for the label beneath the
		// ring in drawSections.
		textHeight = metrics.bottom - metrics.top;
	}

	/**
	 * Recomputes the segment angle and redraws; a count of 0 makes activeSig % sigCount in
	 * drawSections throw ArithmeticException.
	 */
	public void setSigCount(int newSigCount) {
		sigCount = newSigCount;
		arcSweep = (360 - (10 * (float) sigCount)) / (float) sigCount;
		invalidate();
	}
	
	/**
	 * Selection must be set before the call: a selected pad stops any fade-out and pulses the
	 * highlight, an unselected one sets fadingOut and pulses the ring.
	 */
	public void animateSelection(int sig, long duration) {
		activeSig = sig;

		if(isSelected()) {
			if(fadingOut) {
				fadingOut = false;
			}
			selectAnimator.setDuration(duration);
			selectAnimator.start();
		} else {
            fadingOut = true;
			deselectAnimator.setDuration(duration);
			deselectAnimator.start();
		}
	}
	
    /**
     * Fill picks the light fill or the mask; the outline is inset by half the stroke width so the
     * whole stroke stays inside the view, e.g. a 4 px border is drawn on a rectangle from 2 to
     * width - 2.
     */
    public final void drawBackground(Canvas canvas, boolean fill, boolean stroke) {
        if(fill) {
            canvas.drawRoundRect(0.0f, 0.0f, getWidth(), getHeight(), cornerRadius, cornerRadius, fillPaint);
        } else {
        	canvas.drawRoundRect(0.0f, 0.0f, getWidth(), getHeight(), cornerRadius, cornerRadius, maskPaint);
        }
        
        if(stroke) {
            canvas.drawRoundRect(borderWidth / 2.0f, borderWidth / 2.0f, getWidth() - borderWidth / 2.0f, getHeight() - borderWidth / 2.0f, cornerRadius, cornerRadius, ringPaint);
        }
    }
    
	public final void drawSections(Canvas canvas, boolean highlight) {
		// Canvas angles start at 3 o'clock and run clockwise, so -85° puts the first segment 5°
		// past 12 o'clock; with 4 segments they start at -85°, 5°, 95° and 185°.
		float currentAngle = (float) -85;
		float activeAngle = currentAngle;
		float left = (getWidth() - sectionSize) / 2;
		// The ring is a sectionSize square, centred horizontally and stacked above the label with
		// both text offsets between them.
		float top = getHeight() - textHeight - bottomTextOffset - topTextOffset - sectionSize;
		float right = left + sectionSize;
		float bottom = top + sectionSize;
		arcBounds.set(left, top, right, bottom);
		
		for(int index = 0; index < sigCount; index++) {
			canvas.drawArc(arcBounds, currentAngle, arcSweep, false, borderPaint);
			
			// activeSig wraps by the segment count: sig 6 with 4 segments highlights index 2,
			// starting at 95°.
			if((activeSig % sigCount) == index) {
				activeAngle = currentAngle;
			}
			currentAngle += arcSweep + 10; 
		}
		
		if(highlight) {
			// Drawn last, so the highlight covers its segment's dark stroke.
			canvas.drawArc(arcBounds, activeAngle, arcSweep, false, highlightPaint);
		}
	}
	
	public int getLooptype() {
		return loopType;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int pad_w = getWidth();
		int pad_h = getHeight();
		// The label is centred horizontally, and its baseline is placed so the font's bottom sits
		// bottomTextOffset above the view's bottom edge.
		float textX = (pad_w - labelWidth) / 2;
		float textY = pad_h - textBottom - bottomTextOffset;

		// Pressed wins over every other state; an unselected pad that is not fading out draws only
		// its label.
		if(pressed) {
			drawBackground(canvas, false, true);
			drawSections(canvas, false);
		} else {
			if(isSelected()) {
				// A selected pad that is active uses the mask background instead of the fill.
				if(active) {
					drawBackground(canvas, false, false);
				} else {
					drawBackground(canvas, true, false);
				}

				drawSections(canvas, true);
			} else {
				if(fadingOut) {
                    drawBackground(canvas, false, true);
                    drawSections(canvas, false);
                }
			}
		}

		canvas.drawText(label, textX, textY, labelPaint);
	}

	/**
	 * Does not invalidate; the change shows on the next redraw.
	 */
	public void setActive(boolean status) {
		active = status;
	}
	
	public void setOnPadClickListener(OnPadClickListener listener) {
		onPadClickListener = listener;
	}

	/**
	 * Has no methods; the touch code only uses it cast to PadFragment.
	 */
	public interface OnPadClickListener {}
}
