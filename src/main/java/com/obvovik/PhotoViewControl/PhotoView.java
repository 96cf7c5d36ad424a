/*
 * Zooms and pans the image by transforming the view itself rather than its image matrix. Every
 * touch event goes first to a ScaleGestureDetector, whose listener changes scale, and then through
 * a small state machine that pans with one finger and records in moved whether the gesture stopped
 * being a tap. Nothing happens until enable() is called, and reset() returns the view to scale 1
 * with no offset.
 */
package com.obvovik.PhotoViewControl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * An ImageView that, once enabled, zooms with two fingers (1x to 4x) and pans with one finger
 * while zoomed. The view itself is scaled and moved, so any scale type works. Taps and long
 * presses still reach the click listeners unless the gesture zoomed or panned.
 */
public class PhotoView extends ImageView {
	private static final float MAX_SCALE = 4f;
	/**
	 * This is separate from View's own enabled state; only enable() sets it and nothing here
	 * clears it.
	 */
	private boolean enabled = false;
	/**
	 * Kept in step with scaleX and scaleY, always within 1..MAX_SCALE.
	 */
	private float scale = 1f;
	private float lastX, lastY;
	/**
	 * True once the current gesture has zoomed or panned, which turns its release into a cancel;
	 * each ACTION_DOWN clears it.
	 */
	private boolean moved = false;
	private ScaleGestureDetector scaleDetector;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The factor is applied to the running scale and then clamped: 3.5 × 1.5 = 5.25
				// becomes 4, and 1.2 × 0.5 = 0.6 becomes 1.
				scale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
				setScaleX(scale);
				setScaleY(scale);
				// Back at 1x, any pan offset is cleared so the picture lands centred again.
				if (scale == 1f) {
					setTranslationX(0);
					setTranslationY(0);
				}
				return true;
			}
		});
	}

	/**
	 * Turns zooming and panning on.
	 */
	public void enable() {
		enabled = true;
	}

	/**
	 * Back to the unzoomed, centred picture.
	 */
	public void reset() {
		scale = 1f;
		setScaleX(1f);
		setScaleY(1f);
		setTranslationX(0);
		setTranslationY(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!enabled) {
			return super.onTouchEvent(event);
		}
		// The detector sees every event first, so isInProgress() below already reflects this
		// event.
		scaleDetector.onTouchEvent(event);
		// Raw coordinates, because the view's own transform changes the local ones.
		float x = event.getRawX();
		float y = event.getRawY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			moved = false;
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger means a pinch, and a pinch must never end as a click.
			moved = true;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a lone finger outside a pinch pans.
			if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
				float dx = x - lastX;
				float dy = y - lastY;
				int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				// Until the first pan, the finger must pass the touch slop from the ACTION_DOWN
				// point; after that every delta applies. For example, with a slop of 16, moves of
				// 10 then 20 px from the down point pan once, by 20.
				if (scale > 1f && (moved || Math.abs(dx) > slop || Math.abs(dy) > slop)) {
					moved = true;
					setTranslationX(getTranslationX() + dx);
					setTranslationY(getTranslationY() + dy);
				}
				// While zoomed but still inside the slop, the anchor stays at the down point so
				// the distance adds up across moves.
				if (moved || scale == 1f) {
					lastX = x;
					lastY = y;
				}
			} else {
				// During a pinch the anchor follows the finger, so the first one-finger move
				// afterwards does not jump by the pinch's travel.
				lastX = x;
				lastY = y;
			}
			break;
		default:
			break;
		}
		if (moved) {
			// A finger held after a pan must not fire the long-press listener.
			cancelLongPress();
			// A zoom or pan is not a tap: the framework gets a cancel instead of the release.
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				// A copy with ACTION_CANCEL lets ImageView clear its pressed state without calling
				// performClick; the copy is recycled at once.
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
		}
		// True is returned in every case so that the rest of the gesture keeps arriving here.
		super.onTouchEvent(event);
		return true;
	}
}
