/*
 * Logs the daemon's three events only: each writes one error-level line under the "tt" tag and
 * changes nothing else in the app.
 */
package com.obvovik.ttstorage;

import android.content.Context;

import com.marswin89.marsdaemon.DaemonConfigurations;
import com.obvovik.utils.Utils.LogUtils;

/**
 * Told by the keep-alive daemon when its processes start or when the watched one dies.
 */
public class DaemonListenerImpl implements DaemonConfigurations.DaemonListener {
    @Override
    public void onPersistentStart(Context context) {
        LogUtils.e("tt", "daemon: persistent process started");
    }

    @Override
    public void onDaemonAssistantStart(Context context) {
        LogUtils.e("tt", "daemon: assistant process started");
    }

    @Override
    public void onWatchDaemonDaed() {
        LogUtils.e("tt", "daemon: watched process died");
    }
}
