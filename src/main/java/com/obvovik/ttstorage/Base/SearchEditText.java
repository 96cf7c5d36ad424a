/*
 * Keeps a left search icon and a right clear icon, both 20 dp squares. The clear icon is shown
 * only while there is text. This class is its own TextWatcher, so every text change re-runs
 * updateIcons. A touch released over the clear icon's strip empties the text, and that change then
 * hides the icon again through the watcher.
 */
package com.obvovik.ttstorage.Base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * Search box: a search icon on the left, and a clear icon on the right while there is text;
 * tapping the clear icon empties the box.
 */
public class SearchEditText extends EditText implements TextWatcher {
	private Drawable searchIcon;
	private Drawable clearIcon;

	public SearchEditText(Context context) {
		super(context);
		init();
	}

	public SearchEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SearchEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// 20 dp in pixels, for example 60 px at density 3.
		int size = (int) (20 * getResources().getDisplayMetrics().density);
		searchIcon = getResources().getDrawable(android.R.drawable.ic_menu_search);
		searchIcon.setBounds(0, 0, size, size);
		clearIcon = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		clearIcon.setBounds(0, 0, size, size);
		setSingleLine(true);
		addTextChangedListener(this);
		// Called once here because text from the layout attributes was set in the super
		// constructor, before the watcher existed.
		updateIcons();
	}

	private void updateIcons() {
		setCompoundDrawables(searchIcon, null, length() > 0 ? clearIcon : null, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The hit area is a strip at the right edge: with width 600, right padding 10 and a 60 px
		// icon, a lift at x of 530 or more clears the text.
		if (event.getAction() == MotionEvent.ACTION_UP && length() > 0
				&& event.getX() >= getWidth() - getPaddingRight() - clearIcon.getBounds().width()) {
			// The touch is consumed, so the clear tap does not also move the cursor;
			// afterTextChanged then hides the icon.
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		updateIcons();
	}
}
