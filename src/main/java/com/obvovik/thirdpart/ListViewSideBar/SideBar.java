/*
 * Draws a vertical strip of 27 index letters, each in an equal slot, and maps the touch's y
 * position to a slot. While a finger is down, the strip gets a faint dark background. Each change
 * of slot notifies the listener and updates the optional dialog text. On lift or cancel the
 * selection, background and dialog are cleared. choose is shared by drawing and touch handling: it
 * picks the highlighted letter, and it keeps one letter from being reported twice in a row.
 */
package com.obvovik.thirdpart.ListViewSideBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 列表右侧的字母索引条: draws A-Z and #, and while a finger moves over it reports the letter under
 * the finger and shows it in the text dialog (if one is set).
 */
public class SideBar extends View {
	/**
	 * Slot order on screen follows this array, top to bottom, and touch indices refer to it.
	 */
	public static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
			"O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private OnTouchingLetterChangedListener listener;
	private TextView mTextDialog;
	/**
	 * -1 means no letter is under a finger.
	 */
	private int choose = -1;
	private final Paint paint = new Paint();

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setmTextDialog(TextView mTextDialog) {
		this.mTextDialog = mTextDialog;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		// Integer division, so rounding spare pixels are left at the bottom; for example, a height
		// of 540 gives 20 px per slot.
		int singleHeight = getHeight() / LETTERS.length;
		paint.setAntiAlias(true);
		// 70% of a slot, but never under 12 px: a 20 px slot gives 14 px text.
		paint.setTextSize(Math.max(12, singleHeight * 0.7f));
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == choose ? Color.parseColor("#3399ff") : Color.parseColor("#666666"));
			paint.setFakeBoldText(i == choose);
			float x = width / 2f - paint.measureText(LETTERS[i]) / 2;
			// The baseline sits at the bottom of slot i, so letter 0 is drawn at y 20 when the
			// slot height is 20.
			float y = singleHeight * i + singleHeight;
			canvas.drawText(LETTERS[i], x, y, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Works as a fraction of the full height: y 100 on a 540 px strip gives 100/540*27 = 5,
		// that is "F".
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			setBackgroundColor(Color.TRANSPARENT);
			choose = -1;
			if (mTextDialog != null) mTextDialog.setVisibility(View.INVISIBLE);
			invalidate();
			return true;
		}
		setBackgroundColor(0x22000000);
		// Only a real change of slot within range is reported, so moving inside one letter or past
		// the ends does not call the listener again.
		if (index != choose && index >= 0 && index < LETTERS.length) {
			if (listener != null) listener.onTouchingLetterChanged(LETTERS[index]);
			if (mTextDialog != null) {
				mTextDialog.setText(LETTERS[index]);
				mTextDialog.setVisibility(View.VISIBLE);
			}
			choose = index;
			invalidate();
		}
		return true;
	}
}
