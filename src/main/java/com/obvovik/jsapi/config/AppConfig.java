/*
 * Static switches for the web layer plus one lazily made instance that derives the web-app
 * addresses from the app's constants.AppConfig. Callers use getInstance() or init(), and setting
 * current to null makes the next call read the constants again.
 */
package com.obvovik.jsapi.config;

import com.obvovik.jsapi.webview.WebBrowserActivity;

/**
 * Settings of the web layer: the page class that opens new pages, the web-app server's addresses
 * (from the app's constants.AppConfig, which reads server.properties), the link prefixes the pages
 * use to reach the app, and the signed-in user the pages ask for.
 */
public class AppConfig {
	/** The settings in force; null after logout, made again by init()/getInstance(). */
	public static AppConfig current = null;
	/** The activity that shows a page opened by goForward/presentModal or a new-window link. */
	public static Class browserActivityClass = WebBrowserActivity.class;
	/** The signed-in user handed to the pages (session/apptoken); null until the app sets it. */
	public static UserInfo userInfo = null;

	/** Links a page opens outside the WebView (phone, SMS, mail, map, store, intent). */
	public static String telPrefix = "tel:";
	public static String smsPrefix = "sms:";
	public static String mailtoPrefix = "mailto:";
	public static String geoPrefix = "geo:";
	public static String marketPrefix = "market:";
	public static String intentPrefix = "intent:";
	/** A link starting so opens in a new page. */
	public static String newWindowPrefix = "newwindow:";

	/** Key mixed into the page's app token. */
	public String appKey;
	/** The web app's start page; going back to it closes the page. */
	public String homeUrl;
	/** Text "a.b.c.d,..." whose first field is the newest web-app bundle version. */
	public String versionUrl;
	/** The newest web-app bundle (zip). */
	public String zipUrl;
	/** Pages of the payment gateway whose source is read for their countDown(...) result script. */
	public String errorPagePrefix;
	/** Pages from the web-app bundle on this device. */
	public String localPagePrefix;
	/** Links "&lt;actionPrefix&gt;action/?params=a:b" that ask the app for an action (backtologin, alert). */
	public String actionPrefix = "ttaction://";
	/** Links "&lt;chatPrefix&gt;chat/username=..&amp;fmb=..&amp;desc=.." that open a chat. */
	public String chatPrefix = "ttchat://";

	/**
	 * URLs are plain concatenations onto webServerUrl W, so homeUrl is W + "index.html" and W
	 * needs its trailing slash. Values are copied once, so later changes to the constants reach
	 * only a rebuilt instance.
	 */
	protected AppConfig() {
		String web = com.obvovik.ttstorage.constants.AppConfig.webServerUrl;
		appKey = com.obvovik.ttstorage.constants.AppConfig.apiKey;
		homeUrl = web + "index.html";
		versionUrl = web + "webapp/version";
		zipUrl = web + "webapp/webapp.zip";
		errorPagePrefix = web + "pay/";
		localPagePrefix = com.obvovik.ttstorage.constants.AppConfig.fileScheme;
	}

	/**
	 * Builds the instance on first use and returns the same one until current is cleared.
	 */
	public static AppConfig getInstance() {
		if (current == null) {
			current = new AppConfig();
		}
		return current;
	}

	/**
	 * Only ensures current exists; the instance is discarded.
	 */
	public static void init() {
		getInstance();
	}

	/** The user name and login token of the signed-in user. */
	public static class UserInfo {
		public String userName;
		public String userToken;
	}
}
