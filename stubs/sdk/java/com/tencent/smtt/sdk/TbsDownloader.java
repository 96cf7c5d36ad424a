// Stand-in for the X5 browser kernel SDK, which can't be had here: there is no kernel to download,
// the system WebView is used.
package com.tencent.smtt.sdk;

import android.content.Context;

public class TbsDownloader {
    public static boolean needDownload(Context context, boolean force) {
        return false;
    }
}
