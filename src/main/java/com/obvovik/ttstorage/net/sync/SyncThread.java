/*
 * Fetches the official accounts on a worker thread with one GET that carries the user's name. It
 * hands the raw XML body to the handler as what 0. A non-ok reply or an IOException is only
 * logged, so the handler then hears nothing.
 */
package com.obvovik.ttstorage.net.sync;

import android.os.Handler;

import com.obvovik.ttstorage.chat.NetworkTasks;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.utils.Utils.LogUtils;

import java.io.IOException;

/**
 * Fetches the official accounts (api/officials): posts what=0 with
 * <officals><offical id type title icon url hidden/>...</officals>.
 */
public class SyncThread extends Thread {
    private final Handler handler;

    public SyncThread(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            NetworkTasks.Reply r = NetworkTasks.get("officials", "ac", AppConfig.userSession.userName);
            if (r.ok()) handler.sendMessage(handler.obtainMessage(0, r.body));
            else LogUtils.e("SyncThread", r.status + " " + r.body);
        } catch (IOException e) {
            LogUtils.e("SyncThread", String.valueOf(e));
        }
    }
}
