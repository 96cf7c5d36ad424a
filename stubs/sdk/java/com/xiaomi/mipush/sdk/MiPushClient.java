/*
 * Stand-in for the Xiaomi push SDK's client class MiPushClient (outside SDK, not available
 * here). unregisterPush(Context) unregisters the app from push. There is no push service here,
 * so there is nothing to unregister.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static void unregisterPush(Context context) {
    }
}
