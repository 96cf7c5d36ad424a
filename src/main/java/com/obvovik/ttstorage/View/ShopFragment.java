/*
 * Hosts a com.tencent.smtt WebView for a shop page and passes events from the host activity to
 * that page's JavaScript. The root view is built once and returned again on later onCreateView
 * calls. A background thread waits 300 ms and then posts to reloadHandler, which configures the
 * WebView and loads the URL. The host activity must implement DataCallback and sends events into
 * onResult: plain strings for refresh and appear/disappear, Intents carrying hybrid messages, and
 * JsRequests that register page handlers. Three parallel lists hold the event names, parameter
 * names and callbacks, which are matched by index.
 */
package com.obvovik.ttstorage.View;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.obvovik.jsapi.core.JsApiContext;
import com.obvovik.jsapi.webview.JsApiHandlers;
import com.obvovik.jsapi.webview.JsBridge;
import com.obvovik.jsapi.webview.JsBridge.JsCallback;
import com.obvovik.jsapi.webview.JsRequest;
import com.obvovik.jsapi.webview.WebViewHandler;
import com.obvovik.ttstorage.Base.DataCallback;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.constants.Flags;
import com.obvovik.utils.Utils.LogUtils;
import com.obvovik.utils.Utils.UrlUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class ShopFragment extends Fragment implements DataCallback{

	/**
	 * Taken from the inflated root view; null until the first onCreateView.
	 */
	private Context context;
	private LinearLayout webContainer = null;
	private WebView webView = null;
	private ProgressBar progressBar = null;
	/**
	 * Starts as the constructor argument and is replaced by UrlUtils.getLocalUrl's result in
	 * onCreateView.
	 */
	private String url = "";
	/**
	 * Only Intents whose module extra equals this value reach a handler. It stays null until
	 * onResult receives the string in MainActivity.lastMessage.
	 */
	private String broadcastModule = null;
	/**
	 * This list, broadcastParams and broadcastHandlers are parallel: entry i of each belongs to
	 * the same registration, so all three must grow together.
	 */
	private List<String> broadcastEvents = null;
	private List<String[]> broadcastParams = null;
	private List<JsCallback> broadcastHandlers = null;

	JsBridge jsBridge = null;
	JsApiHandlers jsApiHandlers = null;

	/**
	 * Takes the page address directly, which is why the ValidFragment lint check is suppressed.
	 */
	public ShopFragment(String url) {
		super();
		this.url = url;
	}
	//--------(Launching and ending Activities)-------------

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Any activity that does not implement DataCallback fails attachment with a
			// ClassCastException.
			dataListener = (DataCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + "must implement DataLoadListener");
		}
	}

	private View rootView = null;
	private int statusCode = 0;

	public String getUrl() {
		return url;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//--------(Creating and destroying views)-------------

		if (rootView == null) {
			// Built only while rootView is null, so a recreated view reuses the same WebView and
			// page instead of loading again.
			rootView = inflater.inflate(R.layout.activity_webbrowser, container, false);
			context = rootView.getContext();
			// JsApiContext is initialised and its browser class set before initWebView registers
			// any JS handlers.
			JsApiContext.init();
			JsApiContext.browserActivityClass = MyWebBrowserActivity.class;
			url = UrlUtils.getLocalUrl(url,context);
			setUrl(url);
			initViews(rootView);			
		} 
		return rootView;
	}
	
	private void initViews(final View view){
		view.findViewById(R.id.topbar).setVisibility(View.GONE);
		View webTopbar = view.findViewById(R.id.webtopbar);
		if(webTopbar!=null)
			webTopbar.setVisibility(View.GONE);
		View shopTopbar = view.findViewById(R.id.shoptopbar);
		if(shopTopbar != null)
			shopTopbar.setVisibility(View.GONE);
		progressBar = (ProgressBar)view.findViewById(R.id.progressbar);
		progressBar.setVisibility(View.GONE);
		webContainer = (LinearLayout)view.findViewById(R.id.webview_container);
		// The WebView is created in code and added to webview_container; initWebView configures it
		// later.
		webView = new WebView(view.getContext());
		webContainer.addView(webView);
		// The thread sleeps 300 ms and then messages reloadHandler, so WebView setup and loadUrl
		// run on the main thread after the view has been returned.
		new Thread(){
			public void run(){
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				reloadHandler.sendEmptyMessage(0);
			}
		}.start();
	}

	@Override
	public void onDestroyView() {
		android.util.Log.i("tt", "Work Fragment onDestroyView");
		super.onDestroyView();
		// Detaches the cached rootView from its parent, because a view that still has a parent
		// cannot be added to the next container.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			parent.removeView(rootView);
		}
	}
	private void setUrl(String url){
		this.url = url;
	}

	/**
	 * webView is null until initViews has run.
	 */
	public void reload() {
		webView.reload();
	}
	public Handler reloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			initWebView();
			webView.loadUrl(url);
		}
	};
	

	private DataCallback dataListener = null;
	private void initWebView() {		

		// The URL callback accepts every address and loginRequired is turned off before the
		// handler's client is installed.
		WebViewHandler webViewHandler = new WebViewHandler(context, webView);
		webViewHandler.loginRequired = false;
		webViewHandler.setCallback(new WebViewHandler.UrlLoadCallback() {
			public boolean shouldLoadUrl(WebView wView, String url) {
				return true;
			}

		});
		webView.setWebViewClient(webViewHandler.webViewClient);

		jsBridge = new JsBridge(webView);
		// The page reaches the bridge as XYJSBridgeANDROID; JsApiHandlers registers its handlers
		// on the same bridge.
		webView.addJavascriptInterface(jsBridge, "XYJSBridgeANDROID");
		jsApiHandlers = new JsApiHandlers(context, jsBridge);
		// register JS bridge handler
		jsApiHandlers.registerJSBridgeHandler();

		// Init WebView settings
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// App cache is capped at 1024 * 1024 * 8 = 8388608 bytes.
		settings.setAppCacheMaxSize(1024 * 1024 * 8);
		// Set UserAgent
		String ua = settings.getUserAgentString().replace("Android", "XYAPP Android");
		// "XYAPP " is inserted before every "Android" in the default agent, e.g. "(Linux; Android
		// 9" becomes "(Linux; XYAPP Android 9".
		settings.setUserAgentString(ua);
		settings.setAppCacheEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// 开启H5远程调试
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Flags.logEnabled) { 
           // Debugging is enabled for both the system and the Tencent WebView classes, only on
           // KitKat or later and only when logging is on.
           WebView.setWebContentsDebuggingEnabled(true); 
           android.webkit.WebView.setWebContentsDebuggingEnabled(true); 
           
           com.tencent.smtt.sdk.WebView.setWebContentsDebuggingEnabled(true);
       }
		// Both overrides only call the defaults, so progress and titles are not shown and the
		// progress bar stays hidden.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}
			
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}

		});
	}

	@Override
	public void onResult(Object result) {
		if (result instanceof String){
			if("shop_refresh".equals(result.toString())){
				reload();
			}else if("shop_close".equals(result.toString())){
				// shop_close needs no handling here
			}else if("main_appear".equals(result.toString())){
				if (jsApiHandlers != null && jsApiHandlers.mOnAppearCallback != null) {
					jsApiHandlers.mOnAppearCallback.respond(null, "");
				}
			}else if("main_disappear".equals(result.toString())){
				if (jsApiHandlers != null && jsApiHandlers.mOnDisappearCallback != null) {
					jsApiHandlers.mOnDisappearCallback.respond(null, "");
				}
			}else if(MainActivity.lastMessage.equals(result.toString())){
				setBroadcastModule(result.toString());
			}
		} else if (result instanceof Intent) {
			Intent intent = (Intent) result;
			String action = intent.getAction();
			if ("com.obvovik.ttstorage.HYBIRD_MESSAGE_RECEIVED".equals(action)){			
				String module = intent.getStringExtra("module");
				String evt = intent.getStringExtra("evt");
				String obj = intent.getStringExtra("obj");
				JSONObject eventData = null;
				try{
					// A missing or malformed obj leaves eventData null, and each parameter is then
					// sent as an empty string.
					if (!TextUtils.isEmpty(obj)) {
						eventData = new JSONObject(obj);
					}
				} catch (JSONException je) {
					if (Flags.logEnabled) {
						LogUtils.e("JSAPI", "in JSBroadcastReceiver JSONException: " + je.toString());
					}
				} catch (Exception e) {
					if (Flags.logEnabled) {
						LogUtils.e("JSAPI", "in JSBroadcastReceiver allother: " + e.toString());
					}
				}
				// No event is listed until the page adds a handler for one.
				if (module.equals(broadcastModule) && broadcastEvents != null) {
					// The search stops at the first match, so only the first registration for a
					// name is used. Example: events [a, b, a] with evt a give index 0.
					int index = -1;
					for (int i = 0; i < broadcastEvents.size(); i++) {
						if (evt.equals(broadcastEvents.get(i))) {
							index = i;
							break;
						}
					}

					if (index >= 0 && index < broadcastHandlers.size()) {
						String[] plist = broadcastParams.get(index);
						JsCallback handler = broadcastHandlers.get(index);
						if (Flags.logEnabled) {
							LogUtils.e("JSAPI", "in JSBroadcastReceiver:mEventHandlers[" + index + "]=" + handler);
							LogUtils.e("JSAPI", "in JSBroadcastReceiver:plist=" + plist);
						}
						// Named parameters are copied from eventData: plist [id, name] with obj
						// {"id":"7"} respond with {"id":"7","name":""}. A registration without
						// names gets "okHandler" instead.
						if(plist != null) {
							// call js callback
							try {
								JSONObject objCallBack = new JSONObject();
								for (int k = 0; k < plist.length; k++) {
									objCallBack.put(plist[k], eventData != null ? eventData.optString(plist[k]) : "");
								}
								handler.respond(null, objCallBack);
								if (Flags.logEnabled) {
									LogUtils.e("JSAPI", "in JSBroadcastReceiver:callback:" + objCallBack);
								}
							} catch (JSONException je) {
								if (Flags.logEnabled) {
									LogUtils.e("JSAPI", "in JSBroadcastReceiver:jsonstr callback failed JSONException:" + je.toString());
								}
							} catch (Exception e) {
								if (Flags.logEnabled) {
									LogUtils.e("JSAPI", "in JSBroadcastReceiver:jsonstr callback failed:" + e.toString());
								}
							}
						} else {
							handler.respond("okHandler");
						}
					}
				}
			}
		} else if (result instanceof JsRequest) {
			// request.name is the event and request.args holds the parameter names the page wants
			// back.
			JsRequest request = (JsRequest)result;
			addBroadcastHandler(request.name, request.args, request.callback);
		}
	}

	/**
	 * It only replaces the module filter and always returns true.
	 */
	public boolean setBroadcastModule(String module) {
		broadcastModule = module;
		Log.i("JSAPI", "in setBroadcastModule : " + module);
		return true;
	}

	/**
	 * Appends one entry to each parallel list and creates the lists on first use. A null or empty
	 * plist stores null, so matching messages answer "okHandler". Returns false only when
	 * something throws.
	 */
	public boolean addBroadcastHandler(String evt, JSONArray plist, JsCallback handler) {
		boolean ret = false;
		try{
			if(broadcastEvents == null) {
				broadcastEvents = new ArrayList<String>();
			}
			broadcastEvents.add(evt);
			if (Flags.logEnabled) {
				LogUtils.e("JSAPI", "in webbrowser addBroadcastHandler : " + evt);
			}
			if(broadcastParams == null) {
				broadcastParams = new ArrayList<String[]>();
			}
			if (plist != null && plist.length() > 0) {
				String[] paramNames = new String[plist.length()];
				for (int i = 0; i < paramNames.length; i++) {
					paramNames[i] = plist.optString(i);
				}
				broadcastParams.add(paramNames);
			} else {
				broadcastParams.add(null);
			}

			if(broadcastHandlers == null) {
				broadcastHandlers = new ArrayList<JsCallback>();
			}
			broadcastHandlers.add(handler);
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
			if (Flags.logEnabled) {
				LogUtils.e("JSAPI", "error in webbrowser addBroadcastHandler : " + evt + ",err:" + e.toString());
			}
		}
		return ret;
	}
}
