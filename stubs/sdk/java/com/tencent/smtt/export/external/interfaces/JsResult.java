// Stand-in for the X5 browser kernel SDK (outside SDK, not available here): the answer to a page's
// alert/confirm, handed on to the system WebView's android.webkit.JsResult.
package com.tencent.smtt.export.external.interfaces;

public interface JsResult {
    void confirm();

    void cancel();
}
