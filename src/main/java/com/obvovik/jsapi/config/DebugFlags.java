/*
 * A single static switch read by the web layer; it is off unless set.
 */
package com.obvovik.jsapi.config;

/**
 * Debug switch of the web layer: logs, page-side [RUNTIME] lines and WebView remote debugging.
 */
public class DebugFlags {
	public static boolean debug = false;
}
