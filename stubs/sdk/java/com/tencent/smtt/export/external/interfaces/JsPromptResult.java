// Stand-in for the X5 browser kernel SDK (outside SDK, not available here): the answer to a page's
// prompt, handed on to the system WebView's android.webkit.JsPromptResult.
package com.tencent.smtt.export.external.interfaces;

public interface JsPromptResult extends JsResult {
    void confirm(String result);
}
