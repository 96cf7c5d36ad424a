// Stand-in for the X5 browser kernel SDK (outside SDK, not available here): browser-chrome events of
// the system WebView behind com.tencent.smtt.sdk.WebView. A page's file input reaches
// openFileChooser (whose callback here is the system android.webkit.ValueCallback).
package com.tencent.smtt.sdk;

import android.net.Uri;
import android.webkit.ValueCallback;

import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;

public class WebChromeClient {
    public void onProgressChanged(WebView view, int newProgress) {
    }

    public void onReceivedTitle(WebView view, String title) {
    }

    /** False: the WebView shows its own alert. */
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return false;
    }

    /** False: the WebView shows its own prompt. */
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return false;
    }

    /** A page asks for a file; uploadMsg gets the chosen file's Uri, or null. Nothing is chosen by default. */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        uploadMsg.onReceiveValue(null);
    }
}
