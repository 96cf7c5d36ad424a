/*
 * Shows an AlertDialog at once in onCreate and ends the activity when it closes. Both buttons and
 * a cancel call finish. Because finish itself carries the callback step, every way of closing runs
 * that step exactly where the activity ends.
 */
package com.obvovik.ttstorage.Base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.obvovik.jsapi.webview.JsBridgeHelper;
import com.obvovik.ttstorage.ttapplication;

/**
 * A message box started as an activity: "msg" is the text. With "titleIsCancel" the box carries a
 * 取消 button as well; either button, or backing out, closes it. With "callback" (true), closing it
 * hands on to the listener that showed it (JsBridgeHelper's onCallback, given the text).
 */
public class FXAlertDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shared by OK and Cancel, so both buttons have the same effect.
		DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage(getIntent().getStringExtra("msg"))
				.setPositiveButton("确定", close)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
		// The extra defaults to false, so only callers that set it get a second button.
		if (getIntent().getBooleanExtra("titleIsCancel", false)) {
			builder.setNegativeButton("取消", close);
		}
		builder.show();
	}

	@Override
	public void finish() {
		// When the callback extra is true, the message text is handed to the JsBridgeHelper
		// singleton before the activity ends.
		if (getIntent().getBooleanExtra(ttapplication.EXTRA_CALLBACK, false)) {
			JsBridgeHelper.getInstance(this).callback(getIntent().getStringExtra("msg"));
		}
		super.finish();
	}
}
