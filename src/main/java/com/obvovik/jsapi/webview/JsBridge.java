/*
 * Routes calls from page script to Java handlers registered by name, and sends each answer back
 * into the page as a script. call may arrive off the UI thread, so it unwraps the argument at once
 * and posts the handler lookup to the UI thread through runOnUi. A PageCallback made for that call
 * carries the callbackId. Its send builds the onResponse script and evaluates it, again on the UI
 * thread. The handlers map is filled by registerHandler and read inside those posted runnables, so
 * a name is reachable only once it has been registered.
 */
package com.obvovik.jsapi.webview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.sdk.WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The bridge between a page and the app, added to the page as window.XYJSBridgeANDROID.
 * <p>
 * A page calls {@code XYJSBridgeANDROID.call(name, args, callbackId)}: args is the JSON text of an
 * array whose first item is handed to the handler registered under name (text that is not a JSON
 * array is handed on as it is); callbackId names the page's callback ("" when it wants no answer).
 * The handler runs on the UI thread. Each answer runs {@code XYJSBridge.onResponse(callbackId, args)}
 * in the page, args being [result] or [error, result]. A callback may answer many times; a first
 * answer false tells the page to keep it for the answers that follow.
 */
public class JsBridge {

	public interface JsHandler {
		void handle(Object o, JsCallback callback);
	}

	/** The answer to one call: respond(result), or respond(error, result). */
	public interface JsCallback extends com.obvovik.jsapi.webview.JsCallback {
		void respond(Object result);
	}

	private final WebView webView;
	private final Map<String, JsHandler> handlers = new HashMap<String, JsHandler>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public JsBridge(WebView webView) {
		this.webView = webView;
	}

	public void registerHandler(String name, JsHandler handler) {
		handlers.put(name, handler);
	}

	@JavascriptInterface
	public void call(final String name, final String args, final String callbackId) {
		// When args cannot be read as a JSON array, this raw text is what the handler receives:
		// for "abc", the JSONArray constructor throws and o stays "abc".
		Object arg = args;
		try {
			JSONArray array = new JSONArray(args);
			// Only the first item is kept: "[]" and "[null]" both give null, and "[\"x\",2]" gives
			// "x".
			arg = array.length() > 0 && !array.isNull(0) ? array.opt(0) : null;
		} catch (Exception e) {
			// not a JSON array: the text itself is the argument
		}
		final Object o = arg;
		final JsCallback callback = new PageCallback(callbackId);
		runOnUi(new Runnable() {
			@Override
			public void run() {
				// The lookup happens inside the runnable, so it sees whatever is registered when
				// the UI thread runs it, not when the page called.
				JsHandler handler = handlers.get(name);
				if (handler == null) {
					// An unknown name is still answered, as [error, null], so a waiting page
					// callback learns of it.
					callback.respond("no such api: " + name, null);
					return;
				}
				try {
					handler.handle(o, callback);
				} catch (Exception e) {
					Log.e("JSAPI", name + " failed", e);
					// String.valueOf turns a null exception message into the text "null", so the
					// page always gets a non-null error.
					callback.respond(String.valueOf(e.getMessage()), null);
				}
			}
		});
	}

	/** The page source read by WebViewHandler from a payment-gateway page. */
	@JavascriptInterface
	public void getSource(final String html, final String url) {
		final Context context = webView.getContext();
		// The source is delivered only when the WebView belongs to a WebBrowserActivity; for any
		// other host it is dropped.
		if (context instanceof WebBrowserActivity) {
			runOnUi(new Runnable() {
				@Override
				public void run() {
					((WebBrowserActivity) context).onSourceLoaded(html, url);
				}
			});
		}
	}

	private void runOnUi(Runnable r) {
		// On the main thread the runnable runs at once; from any other thread it is queued on the
		// main looper.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mainHandler.post(r);
		}
	}

	private class PageCallback implements JsCallback {
		private final String callbackId;

		PageCallback(String callbackId) {
			this.callbackId = callbackId;
		}

		@Override
		public void respond(Object result) {
			send(new Object[]{result});
		}

		@Override
		public void respond(Object error, Object result) {
			send(new Object[]{error, result});
		}

		private void send(Object[] values) {
			// A call made without an id still runs its handler, but its answers produce no script.
			if (callbackId == null || callbackId.length() == 0) {
				return;
			}
			JSONArray args = new JSONArray();
			for (Object v : values) {
				// A null is mapped to JSONObject.NULL so that it still takes its slot:
				// respond(null, "ok") is sent as [null,"ok"].
				args.put(v == null ? JSONObject.NULL : v);
			}
			// quote escapes the id as a string literal, and the leading window.XYJSBridge&& check
			// makes the script do nothing on a page without that object; for id cb1 and
			// respond("ok") the script is
			// window.XYJSBridge&&window.XYJSBridge.onResponse("cb1",["ok"]);
			final String script = "window.XYJSBridge&&window.XYJSBridge.onResponse(" + JSONObject.quote(callbackId) + ","
					+ args.toString() + ");";
			runOnUi(new Runnable() {
				@Override
				public void run() {
					// The null callback discards whatever value the script returns.
					webView.evaluateJavascript(script, null);
				}
			});
		}
	}
}
