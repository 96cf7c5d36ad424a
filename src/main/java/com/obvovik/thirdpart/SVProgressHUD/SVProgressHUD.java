/*
 * Shows a progress box in one Dialog, created lazily and then reused for every call. Each show
 * reapplies the spinner or icon, the message and the mask behaviour. Success and error displays
 * schedule dismissTask one second later on a main-looper Handler. Every show and every dismiss
 * first removes any pending dismissTask, so an older timer cannot close a newer display. Show and
 * dismiss calls swallow window exceptions, so closing activities do not crash them.
 */
package com.obvovik.thirdpart.SVProgressHUD;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvovik.ttstorage.R;

/**
 * 进度提示框: the view_svprogressdefault box over the screen with a spinner (loading) or a status icon
 * (success/error, closing itself after a moment) and an optional message.
 */
public class SVProgressHUD {
	/** None lets touches through; Black/Gradient dim the screen; the *Cancel types close on a tap outside. */
	public enum SVProgressHUDMaskType {
		None, Clear, Black, Gradient, ClearCancel, BlackCancel, GradientCancel
	}

	/**
	 * How long a success or error display stays before closing itself.
	 */
	private static final long STATUS_SHOW_MILLIS = 1000;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Kept as one instance so that removeCallbacks can cancel exactly the pending auto-close.
	 */
	private final Runnable dismissTask = new Runnable() {
		@Override
		public void run() {
			dismiss();
		}
	};
	/**
	 * Null until the first display; spinner, statusIcon and message are set along with it.
	 */
	private Dialog dialog;
	private ProgressBar spinner;
	private ImageView statusIcon;
	private TextView message;

	public SVProgressHUD(Context context) {
		this.context = context;
	}

	public void show() {
		showWithStatus(null, SVProgressHUDMaskType.Black);
	}

	public void showWithStatus(String status) {
		showWithStatus(status, SVProgressHUDMaskType.Black);
	}

	public void showWithStatus(String status, SVProgressHUDMaskType maskType) {
		// A loading display has no timer, so a pending close from an earlier success must be
		// cancelled or it would hide the spinner.
		handler.removeCallbacks(dismissTask);
		display(0, status, maskType);
	}

	public void showSuccess(String status) {
		showStatus(R.mipmap.ic_svstatus_success, status, SVProgressHUDMaskType.Black);
	}

	public void showError(String status) {
		showStatus(R.mipmap.ic_svstatus_error, status, SVProgressHUDMaskType.Black);
	}

	public void showError(String status, SVProgressHUDMaskType maskType) {
		showStatus(R.mipmap.ic_svstatus_error, status, maskType);
	}

	public boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	public void dismiss() {
		// Cancels the timer even when nothing is showing, so it cannot fire later.
		handler.removeCallbacks(dismissTask);
		if (isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				// the window is already gone with its activity
			}
		}
	}

	private void showStatus(int iconRes, String status, SVProgressHUDMaskType maskType) {
		handler.removeCallbacks(dismissTask);
		display(iconRes, status, maskType);
		// The timer is posted after display, so a display that started before it still counts its
		// full second.
		handler.postDelayed(dismissTask, STATUS_SHOW_MILLIS);
	}

	/** iconRes 0 shows the spinner. */
	private void display(int iconRes, String status, SVProgressHUDMaskType maskType) {
		// The views are looked up once here and reused, so later calls only change their content.
		if (dialog == null) createDialog();
		spinner.setVisibility(iconRes == 0 ? View.VISIBLE : View.GONE);
		statusIcon.setVisibility(iconRes == 0 ? View.GONE : View.VISIBLE);
		if (iconRes != 0) statusIcon.setImageResource(iconRes);
		message.setText(status);
		message.setVisibility(status == null || status.length() == 0 ? View.GONE : View.VISIBLE);

		Window window = dialog.getWindow();
		// Black and Gradient, with or without Cancel, dim the screen behind at half strength; None
		// and the Clear types leave it undimmed.
		boolean dim = maskType == SVProgressHUDMaskType.Black || maskType == SVProgressHUDMaskType.BlackCancel
				|| maskType == SVProgressHUDMaskType.Gradient || maskType == SVProgressHUDMaskType.GradientCancel;
		window.setDimAmount(dim ? 0.5f : 0f);
		if (dim) window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		else window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Only None lets touches outside the box reach the window behind; Clear blocks them
		// without dimming.
		if (maskType == SVProgressHUDMaskType.None) window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		else window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		// Only the *Cancel types may be closed by the back key or a tap outside; the rest need
		// dismiss or the timer.
		boolean cancel = maskType == SVProgressHUDMaskType.ClearCancel || maskType == SVProgressHUDMaskType.BlackCancel
				|| maskType == SVProgressHUDMaskType.GradientCancel;
		dialog.setCancelable(cancel);
		dialog.setCanceledOnTouchOutside(cancel);
		// An already visible dialog is only updated in place, so a second call does not stack
		// another window.
		if (!dialog.isShowing()) {
			try {
				dialog.show();
			} catch (Exception e) {
				// no window to show on (the activity is finishing)
			}
		}
	}

	private void createDialog() {
		View box = LayoutInflater.from(context).inflate(R.layout.view_svprogressdefault, null);
		spinner = (ProgressBar) box.findViewById(R.id.circleProgressBar);
		statusIcon = (ImageView) box.findViewById(R.id.ivBigLoading);
		message = (TextView) box.findViewById(R.id.tvMsg);
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(box);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
