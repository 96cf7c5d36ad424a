/*
 * Pairs a WebView with a WebViewClient that routes each navigation by URL prefix, and with a
 * Handler that passes native-interaction messages to JsApiHandlers. The client assumes its context
 * is a WebBrowserActivity. It hides the view while a non-local page loads and shows it again when
 * loading finishes. For error-prefix pages it asks the page to send its HTML back through a JS
 * bridge. Custom schemes become dialogs, login or friend actions, or external intents. Other URLs
 * are loaded again in the same view and reported to an optional UrlLoadCallback.
 */
package com.obvovik.jsapi.webview;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.obvovik.jsapi.R;
import com.obvovik.jsapi.config.AppConfig;
import com.obvovik.jsapi.config.DebugFlags;
import com.obvovik.jsapi.model.NavBar;
import com.obvovik.utils.Utils.UrlUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * WebView 的处理类
 * webViewClient 为了拦截不同的url 区别对待
 * handler 为了处理跟原生有交互的js方法调用
 */
public class WebViewHandler {
	/** Activity上下文*/
	public Context context = null;
	/**当前Webview*/
	public WebView webView = null;
	/**登陆需要标志*/
	public boolean loginRequired = true;
	
	/**
	 * Set through setCallback; while it is null, nothing is notified when a URL is loaded
	 * directly.
	 */
	private UrlLoadCallback mCallback = null;
	
	public WebViewHandler(Context c, WebView w){
		context = c;
		webView = w;
	}
	
	public WebViewClient webViewClient = new WebViewClient() {
		private Boolean mPageLoaded = false;

		// 页面开始加载
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (DebugFlags.debug) {
				Log.i("JSAPI", "onPageStarted url:" + url);
			}
			try {
				// If the view's context is not a WebBrowserActivity, the catch logs the failure
				// and the page loads without the top bar being reset.
				WebBrowserActivity vc = (WebBrowserActivity) view.getContext();
				// Before every page, the right button is hidden and the left nav item is reset
				// with a null title.
				LinearLayout btn = (LinearLayout) vc.findViewById(R.id.btnRight);
				btn.setVisibility(View.INVISIBLE);
				NavBar.NavItem navItem = new NavBar.NavItem();
				navItem.title = null;
				navItem.position = NavBar.BarPosition.LEFT;
				vc.updateTopBar(navItem);

				// Local loads stay visible; other loads stay hidden until onPageFinished or an
				// error path shows the view.
				if (vc.loadMode != WebBrowserActivity.LoadMode.Local) {
					view.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				Log.w("tt", "WebViewHandler:" + e.getMessage());
			}
		}

		// 页面加载完
		@Override
		public void onPageFinished(WebView view, String url) {
			String nowTitle = view.getTitle();
			String nowUrl = UrlUtils.formatUrl(url);
			if (DebugFlags.debug) {
				Log.i("JSAPI", "onPageFinished url:" + nowUrl);
			}
			try {
				WebBrowserActivity vc = (WebBrowserActivity) context;
				// The view stays hidden only when the URL has the error prefix and the activity
				// has not set showWebView.
				if (!url.startsWith(AppConfig.getInstance().errorPagePrefix) || vc.showWebView) {
					Log.i("JSAPI", "onPageFinished url 不是第三方错误跳转画面！");
					view.setVisibility(View.VISIBLE);
				}
				vc.onSourceLoaded(nowUrl, nowTitle);
				// 获取页面源码
				if (nowUrl.startsWith(AppConfig.getInstance().errorPagePrefix)) {
					// Rebuilds the document from the html element's innerHTML and hands it, with
					// the escaped URL, to the bridge's getSource method.
					view.loadUrl("javascript:window.XYJSBridgeANDROID.getSource('<!DOCTYPE html>\n<html>\n'+document.getElementsByTagName('html')[0].innerHTML+'\n</html>',"
							+ toJsStringLiteral(url) + ");");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// On any failure the view is shown anyway, so the page is never left invisible.
				view.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		// 拦截url加载、跳转
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean bRet = true;
			if (DebugFlags.debug) {
				Log.i("JSAPI", "shouldOverrideUrlLoading：" + url);
			}
			String curUrl = view.getUrl();
			if (DebugFlags.debug) {
				Log.i("JSAPI", "shouldOverrideUrlLoading CurrentUrl：" + curUrl);
			}
			// A navigation to the URL already shown is left to the default client behaviour.
			if (url.equals(curUrl)) {
				bRet = super.shouldOverrideUrlLoading(view, url);
			} else {
				try {
					WebBrowserActivity vc = (WebBrowserActivity) context;
					if (url.startsWith(AppConfig.getInstance().errorPagePrefix) && !vc.showWebView) {
						view.setVisibility(View.INVISIBLE);
					} else {
						view.setVisibility(View.VISIBLE);
					}
					// URLs with the local prefix switch the activity to local mode before the
					// scheme checks below.
					if (url.startsWith(AppConfig.getInstance().localPagePrefix)) {
						vc.switchToLocal();
					}
				} catch (Exception e) {
					e.printStackTrace();
					view.setVisibility(View.VISIBLE);
				}
				// 自定义的url规则开始****
				if (url.startsWith("newtab:")) {
					bRet = true;
					String nUrl = url.substring(7,
							url.length());
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.putExtra("url", nUrl);
					try {
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				} else if (url.startsWith(AppConfig.getInstance().actionPrefix)) {
					// Example: the action prefix followed by "alert/?params=Hi:Title" splits into
					// ["alert","?params=Hi:Title"], and parseParams turns the second part into
					// ["Hi","Title"]. Path segments after the second are ignored.
					webView.stopLoading();
					String actstr = url.substring(AppConfig.getInstance().actionPrefix.length());
					if (DebugFlags.debug) {
						Log.i("tt", "actstr:" + actstr);
					}
					String[] urls = actstr.split("\\/");
					// A URL with no parameter segment is swallowed: returning true means nothing
					// loads.
					if (urls.length < 2) {
						return true;
					}
					String action = urls[0];
					if (DebugFlags.debug) {
						Log.i("tt", "action:" + action);
					}
					String pars = urls[1];
					String[] parastr = parseParams(pars);
					if (action.equals("backtologin")) {
						if (DebugFlags.debug) {
							Log.i("tt", "parastr:" + pars);
						}
						JsApiHandlers.intentLoginActivity(parastr, loginRequired);
					} else if (action.equals("alert")) {
						if (DebugFlags.debug) {
							Log.i("tt", "parastr:" + pars);
						}
						try {
							// Message and title are URL-decoded. A bad percent escape throws
							// IllegalArgumentException, which is caught, and then no dialog is
							// shown.
							String message = URLDecoder.decode(parastr[0],
									"UTF-8");
							String msgtitle;
							if (parastr.length >= 2) {
								msgtitle = URLDecoder.decode(parastr[1],
										"UTF-8");
							} else {
								// With one parameter, the title falls back to the operationtips
								// string resource.
								msgtitle = context.getResources().getString(
										R.string.operationtips);
							}

							// 创建一个简单的AlertDialog对象，
							new AlertDialog.Builder(context)
									.setMessage(message)
									.setTitle(msgtitle)
									.setIcon(
											android.R.drawable.ic_dialog_info)
									.setPositiveButton(
											context.getResources().getString(
													R.string.ok),
											null).show();

						} catch (UnsupportedEncodingException | IllegalArgumentException e) {
							e.printStackTrace();
						}
					}
				} else if (url.startsWith(AppConfig.getInstance().chatPrefix)) {
					webView.stopLoading();
					String actstr = url.substring(AppConfig.getInstance().chatPrefix.length());
					if (DebugFlags.debug) {
						Log.i("tt", "actstr:" + actstr);
					}
					String[] urls = actstr.split("\\/");
					if (urls.length < 2) {
						return true;
					}
					String action = urls[0];
					if (DebugFlags.debug) {
						Log.i("tt", "action:" + action);
					}
					if (action.equals("chat")) {
						String pars = urls[1];
						// Pairs are read by position, not by key. In "a=x&b=y", x goes to username
						// and y to fmb. A pair without "=" is skipped, but it still uses up its
						// position.
						String[] lst = pars.split("&");
						String username = "";
						String desc = "";
						String fmb = "";
						for (int i = 0; i < lst.length; i++) {
							String[] arr = lst[i].split("=");
							if (arr.length <= 1) {
								continue;
							}
							if (i == 0) {
								username = arr[1];
							} else if (i == 1) {
								fmb = arr[1];
							} else if (i == 2) {
								desc = arr[1];
							}
						}
						// addFriend is called only when the second pair had a non-empty value.
						if(!TextUtils.isEmpty(fmb)){
							JsApiHandlers.addFriend(fmb, handler);
						}
					}
				}// 自定义url规则结束----
				else {
					// URLs with the new-window prefix open the configured browser activity and are
					// not loaded here.
					if (url.startsWith(AppConfig.newWindowPrefix)) {
						Intent intent = new Intent(context,
								AppConfig.getInstance().browserActivityClass);
						intent.putExtra("url", url);
						context.startActivity(intent);
					} else if (url.toLowerCase().startsWith(AppConfig.telPrefix)
							|| url.toLowerCase().startsWith(AppConfig.smsPrefix)
							|| url.toLowerCase().startsWith(AppConfig.mailtoPrefix)
							|| url.toLowerCase().startsWith(AppConfig.geoPrefix)
							|| url.toLowerCase().startsWith(AppConfig.marketPrefix)
							|| url.toLowerCase().startsWith(AppConfig.intentPrefix)) {
						Uri uri = Uri.parse(url);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						try {
							// When no app handles the scheme, the exception is only logged and
							// nothing else happens.
							context.startActivity(it);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					} else {
						String nowUrl = UrlUtils.formatUrl(url);
						if (DebugFlags.debug) {
							Log.i("JSAPI", "直接加载url:" + nowUrl);
						}
						// Loading the URL here and returning true stops the WebView's own
						// navigation, so the page loads once, in its formatted form.
						view.loadUrl(nowUrl);
						if(null!=mCallback){
							if (DebugFlags.debug) {
								Log.i("JSAPI", "直接加载url \u540e mCallback != null:");
							}
							// The callback gets the webView field rather than the view argument,
							// and its boolean result is ignored.
							mCallback.shouldLoadUrl(webView, nowUrl);
						}
						bRet = true;
					}
				}
			}
			return bRet;
		}
	};
	/** 处理js 跟 原生之间的调用 关系  */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			JsApiHandlers.webViewHandlerMessage(msg);
		}
	};
	
	/**
	 * 注册UrlLoadCallback回调，直接加载url后回调
	 */
	public void setCallback(UrlLoadCallback callback){
		mCallback = callback;
	}

	/**
	 * 将字符串转为 JS 单引号字符串字面量，非字母数字字符以 \\uXXXX 表示
	 */
	private static String toJsStringLiteral(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		sb.append('\'');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int j = hex.length(); j < 4; j++) {
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		sb.append('\'');
		return sb.toString();
	}
	/**
	 * AndroidUrl 参数格式：去掉 "?params=" 前缀后按 ":" 分割
	 */
	public String[] parseParams(String pars) {
		// Only a leading "?params=" is removed, so "?params=a:b" and "a:b" both give ["a","b"]. An
		// empty string gives [""], so index 0 always exists.
		String prefix = "?params=";
		if (pars.startsWith(prefix)) {
			pars = pars.substring(prefix.length());
		}
		return pars.split(":");
	}

	/**
	 * Notified after shouldOverrideUrlLoading loads a URL directly in the view.
	 */
	public  interface UrlLoadCallback{
		 boolean shouldLoadUrl(WebView view, String url);
	}


}
