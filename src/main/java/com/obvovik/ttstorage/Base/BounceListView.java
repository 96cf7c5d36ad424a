/*
 * Limits vertical overscroll to a fixed distance by putting its own maximum into each overScrollBy
 * call. The list itself moves the content and brings it back.
 */
package com.obvovik.ttstorage.Base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that can be pulled up to 60 dp past its first or last row and springs back.
 */
public class BounceListView extends ListView {
	private static final int MAX_BOUNCE_DP = 60;
	private int maxBounce;

	public BounceListView(Context context) {
		super(context);
		init();
	}

	public BounceListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BounceListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// dp to px once per view: at density 3, 60 dp becomes 180 px.
		maxBounce = (int) (MAX_BOUNCE_DP * getResources().getDisplayMetrics().density);
		// ALWAYS allows overscroll even when all rows fit on screen.
		setOverScrollMode(OVER_SCROLL_ALWAYS);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
			int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
			boolean isTouchEvent) {
		// Only the vertical limit is replaced; the horizontal limit and every other argument pass
		// through unchanged.
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
				maxOverScrollX, maxBounce, isTouchEvent);
	}
}
