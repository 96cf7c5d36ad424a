/*
 * Builds in code a popup window whose only row dismisses the window and opens ProfileActivity for
 * the given chat item under the extra "withitem". The window is focusable and closes on outside
 * touches, and show drops it below the anchor view.
 */
package com.obvovik.ttstorage.View;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvovik.ttstorage.Base.ChatItem;

/**
 * The "more" menu of a contact chat, shown under the top bar's more icon: it opens the contact's
 * profile.
 */
public class ContactPopupMenu extends PopupWindow {
	public ContactPopupMenu(final ChatItem item, final Activity activity) {
		super(activity);
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(0xff333333);
		TextView profile = new TextView(activity);
		profile.setText("查看资料");
		profile.setTextColor(0xffffffff);
		// 12dp converted to pixels with the screen density, e.g. 36 px at density 3.0, then used
		// on all four sides.
		int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
		profile.setPadding(padding, padding, padding, padding);
		profile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				Intent intent = new Intent(activity, ProfileActivity.class);
				intent.putExtra("withitem", item);
				activity.startActivity(intent);
			}
		});
		content.addView(profile);
		setContentView(content);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// A fully transparent background drawable; the visible dark colour comes from the layout's
		// own 0xff333333 background.
		setBackgroundDrawable(new ColorDrawable(0));
	}

	public void show(View anchor) {
		showAsDropDown(anchor);
	}
}
