/*
 * Holds the name, JSON argument array and callback of one call into the JS web context. The fields
 * are public and mutable, so the getters and setters are only one way to reach them.
 */
package com.obvovik.jsapi.webview;

import org.json.JSONArray;

/**
 * Represent a request to the JS web context.
 */
public class JsRequest {
	
	public String name;
	public JSONArray args;
	public JsBridge.JsCallback callback;
	
	/**
	 * Stores the given references as they are, with no copying or null checks.
	 */
	public JsRequest(String name, JSONArray args, JsBridge.JsCallback callback) {
		super();
		this.name = name;
		this.args = args;
		this.callback = callback;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public JSONArray getArgs() {
		return args;
	}
	public void setArgs(JSONArray args) {
		this.args = args;
	}
	public JsBridge.JsCallback getCallback() {
		return callback;
	}
	public void setCallback(JsBridge.JsCallback callback) {
		this.callback = callback;
	}

	
}
