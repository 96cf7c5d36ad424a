/*
 * Forwards apply and callback calls to one registered Listener and does nothing while none is set.
 * getInstance creates a shared instance the first time it is called, and that instance keeps the
 * first Context it was given.
 */
package com.obvovik.jsapi.webview;

import android.content.Context;

public class JsBridgeHelper {
	Listener listener = null;
	private Context mContext = null;
	private static JsBridgeHelper instance = null;

	/**
	 * Later calls return the same instance and ignore their context argument.
	 */
	public static JsBridgeHelper getInstance(final Context context) {
		if (null == instance) {
			instance = new JsBridgeHelper(context);
		}
		return instance;
	}

	public JsBridgeHelper(Context context) {
		mContext = context;
	}

	public void apply() {
		if (null != listener) {
			listener.onApply();
		}
	}

	public void setOnCallBackListener(final Listener l) {
		listener = l;
	}

	public void callback(Object name) {
		if (null != listener) {
			listener.onCallback(name);
		}
	}

	public void callback(Object name, Object id) {
		if (null != listener) {
			listener.onCallback(name, id);
		}
	}

	public interface Listener {
		void onApply();

		public void onCallback(Object name);

		public void onCallback(Object name, Object id);
	}

}
