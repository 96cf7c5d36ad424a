/*
 * Process-wide statics read and written by the page screens, with no locking.
 */
package com.obvovik.jsapi.config;

import com.obvovik.jsapi.webview.JsBridge.JsCallback;

/**
 * Run-time state shared by the pages.
 */
public class AppState {
	/** A web-app bundle download/unzip is under way. */
	public static boolean isUpdating = false;
	/** Width of the screen in pixels (the input dialog's width). */
	public static int screenWidth = 0;

	/** The page callback told "back"/"dismiss" when the page opened by goForward is left. */
	private static JsCallback navCallback = null;

	/**
	 * One slot: a new callback replaces the previous one.
	 */
	public static void setCallback(JsCallback callback) {
		navCallback = callback;
	}

	public static JsCallback getNavCallback() {
		return navCallback;
	}
}
