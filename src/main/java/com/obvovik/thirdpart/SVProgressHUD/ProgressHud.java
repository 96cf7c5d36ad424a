package com.obvovik.thirdpart.SVProgressHUD;

import android.content.Context;

/** SVProgressHUD under its plain name: showWithStatus, show, showSuccess, showError, dismiss. */
public class ProgressHud extends SVProgressHUD {
	public ProgressHud(Context context) {
		super(context);
	}
}
