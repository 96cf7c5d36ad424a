// Stand-in for the Umeng social SDK (outside SDK, not available here): its log helper (under the
// SDK's shrunk name), handed on to android.util.Log.
package com.umeng.socialize.utils;

public class g {
    public static void a(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
