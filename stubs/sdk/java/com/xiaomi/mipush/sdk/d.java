/*
 * Stand-in for the Xiaomi push SDK's client class (shrunk name "d"; outside SDK, not available
 * here). g(Context) unregisters the app from push. There is no push service here, so there is
 * nothing to unregister.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class d {
    public static void g(Context context) {
    }
}
