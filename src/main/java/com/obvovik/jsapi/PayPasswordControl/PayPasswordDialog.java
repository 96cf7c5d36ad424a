/*
 * Shows a non-cancelable dialog with a title, a message, the item values in a list and a password
 * field. Typing exactly six characters closes it and hands the text to the JsCallback, while the
 * close button only dismisses it. The dialog is shown by the constructor, so setCallback has to
 * follow before entry completes.
 */
package com.obvovik.jsapi.PayPasswordControl;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.jsapi.ResourceIds.IdRes;
import com.obvovik.jsapi.ResourceIds.LayoutRes;
import com.obvovik.jsapi.webview.JsBridge.JsCallback;

import java.util.ArrayList;

/**
 * The pay-password dialog a page asks for: its title, message and the lines of what is paid; the
 * six digits entered go to the page as (null, password). Closing it answers nothing.
 */
public class PayPasswordDialog {
	/**
	 * Entry counts as complete at exactly this many characters.
	 */
	public static final int PASSWORD_LENGTH = 6;

	public static class PayPasswordItem {
		public String value;
		/**
		 * Only value is read here, as the text of a list line.
		 */
		public String image;
	}

	public static class PayPasswordConfig {
		public String title;
		public String message;
		public String type;
		public ArrayList<PayPasswordItem> items;
	}

	private final Dialog dialog;
	/**
	 * Stays null until setCallback; a completed entry then only closes the dialog.
	 */
	private JsCallback callback = null;

	public PayPasswordDialog(Context context, PayPasswordConfig config) {
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Back and outside taps cannot close it; only the close button or a full entry does.
		dialog.setCancelable(false);
		dialog.setContentView(LayoutRes.dialog_paypassword);

		((TextView) dialog.findViewById(IdRes.tvPaypassTitle)).setText(config.title);
		((TextView) dialog.findViewById(IdRes.tvPaypassMessage)).setText(config.message);

		// Null items give an empty list, which also hides layoutComplex.
		ArrayList<String> lines = new ArrayList<String>();
		if (config.items != null) {
			for (PayPasswordItem item : config.items) {
				lines.add(item.value);
			}
		}
		((ListView) dialog.findViewById(IdRes.listPaypass)).setAdapter(
				new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, lines));
		dialog.findViewById(IdRes.layoutComplex).setVisibility(lines.isEmpty() ? View.GONE : View.VISIBLE);

		dialog.findViewById(IdRes.btnPaypassClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		final EditText password = (EditText) dialog.findViewById(IdRes.paypass);
		password.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs on each change: 5 characters do nothing, the sixth dismisses the dialog and
				// then answers (null, password).
				if (s.length() == PASSWORD_LENGTH) {
					dialog.dismiss();
					if (callback != null) {
						callback.respond(null, s.toString());
					}
				}
			}
		});
		// Shown at once; the caller sets the callback afterwards.
		dialog.show();
	}

	public void setCallback(JsCallback callback) {
		this.callback = callback;
	}
}
