package com.obvovik.thirdpart.SVProgressHUD;

import android.content.Context;

/** SVProgressHUD under its short name: d() shows, g() dismisses, c(text) success, d(text) error. */
public class b_2 extends SVProgressHUD {
	public b_2(Context context) {
		super(context);
	}
}
