/*
 * Callback that receives the outcome of a print job: success or error.
 */
package com.obvovik.jsapi.PrintControl;

public interface PrintCallback {
    void onSuccess();
    void onError();
}
