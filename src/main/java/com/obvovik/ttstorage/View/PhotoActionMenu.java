/*
 * A focusable popup as wide as the screen and as tall as its content, with save, scan and cancel
 * buttons. All three buttons share one click handler, which passes the clicked view on, so the
 * listener tells them apart by getId(). The scan button is hidden when showScan is false. Clicks
 * that come before a listener is set do nothing.
 */
package com.obvovik.ttstorage.View;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.obvovik.ttstorage.R;

/**
 * Bottom menu for a previewed photo: save, scan the QR code (only when showScan) and cancel.
 * Each button is handed to the listener, which tells them apart by id.
 */
public class PhotoActionMenu extends PopupWindow {
	public interface OnPhotoActionListener {
		void onPhotoAction(View v);
	}

	private OnPhotoActionListener listener;

	public PhotoActionMenu(Context context, boolean showScan) {
		// The final true makes the popup focusable, so it takes key events such as back.
		super(LayoutInflater.from(context).inflate(R.layout.photo_action_menu, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		View menuView = getContentView();
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at click time, so it can be set or replaced after
				// construction.
				if (listener != null) {
					listener.onPhotoAction(v);
				}
			}
		};
		menuView.findViewById(R.id.btn_save_photo).setOnClickListener(click);
		menuView.findViewById(R.id.btn_scan_qrcode).setOnClickListener(click);
		menuView.findViewById(R.id.btn_cancel).setOnClickListener(click);
		// GONE also removes the button's space from the menu.
		menuView.findViewById(R.id.btn_scan_qrcode).setVisibility(showScan ? View.VISIBLE : View.GONE);
		// A background lets a touch outside the menu dismiss it.
		setBackgroundDrawable(new ColorDrawable(0x00000000));
		setOutsideTouchable(true);
	}

	public void setOnPhotoActionListener(OnPhotoActionListener listener) {
		this.listener = listener;
	}
}
