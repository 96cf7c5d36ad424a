/*
 * Shows a non-cancelable dialog with a title, a message and the given text next to an input. Done
 * closes it and answers the JsCallback with the input, and Close just dismisses it. The
 * constructor shows the dialog, so setCallback follows construction.
 */
package com.obvovik.jsapi.complement;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.obvovik.jsapi.ResourceIds.IdRes;
import com.obvovik.jsapi.ResourceIds.LayoutRes;
import com.obvovik.jsapi.webview.JsBridge.JsCallback;

/**
 * The dialog in which the user completes a given text (shown before the input): the text entered
 * goes to the page as (null, text) on Done. Closing it answers nothing.
 */
public class ComplementDialog {

	public static class ComplementConfig {
		public String title;
		public String message;
		public String given;
	}

	private final Dialog dialog;
	/**
	 * Null until setCallback; Done then only dismisses.
	 */
	private JsCallback callback = null;

	public ComplementDialog(Context context, ComplementConfig config) {
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Only the Close and Done buttons end the dialog.
		dialog.setCancelable(false);
		dialog.setContentView(LayoutRes.dialog_complement);

		((TextView) dialog.findViewById(IdRes.tvComplementTitle)).setText(config.title);
		((TextView) dialog.findViewById(IdRes.tvComplementMessage)).setText(config.message);
		((TextView) dialog.findViewById(IdRes.tvComplementGiven)).setText(config.given);
		final EditText input = (EditText) dialog.findViewById(IdRes.etComplementInput);

		dialog.findViewById(IdRes.btnComplementClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(IdRes.btnComplementDone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Whatever is in the box is sent, including an empty string.
				dialog.dismiss();
				if (callback != null) {
					callback.respond(null, input.getText().toString());
				}
			}
		});
		dialog.show();
	}

	public void setCallback(JsCallback callback) {
		this.callback = callback;
	}
}
