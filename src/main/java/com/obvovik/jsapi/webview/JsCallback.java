/*
 * Lets a handler answer one page call with an error and a result.
 */
package com.obvovik.jsapi.webview;

/**
 * The answer to one call from a page over the JS bridge: an error, or the result.
 */
public interface JsCallback {
    void respond(Object error, Object result);
}
