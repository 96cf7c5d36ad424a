/*
 * Sends one rpgrab request for a packet and account on its own thread. The reply body is passed to
 * the Handler as message 30 for the caller to parse.
 */
package com.obvovik.ttstorage.chat.task;

import android.content.Context;
import android.os.Handler;

import com.obvovik.ttstorage.chat.NetworkTasks;
import com.obvovik.utils.Utils.LogUtils;

import java.io.IOException;

/**
 * Opens a red packet for account (api/rpgrab): posts what=30 with the reply
 * <Data><Head><RETCODE/></Head><Body><FPHM/><AMT/></Body></Data>. RETCODE 0000 = grabbed now
 * (AMT = the share), 1001 = grabbed before, 1002 = none left, 1003 = not for this user, 9999 = no
 * such packet.
 */
public class GrabRedPacketThread extends Thread {
    private final Handler handler;
    /**
     * Both values are sent as given, as the "id" and "ac" parameters.
     */
    private final String packetId, account;

    public GrabRedPacketThread(Context context, Handler handler, String packetId, String account) {
        this.handler = handler;
        this.packetId = packetId;
        this.account = account;
    }

    @Override
    public void run() {
        try {
            NetworkTasks.Reply r = NetworkTasks.get("rpgrab", "id", packetId, "ac", account);
            // Only replies that r.ok() accepts are posted. A failed status or an IOException is
            // only logged, so in those cases the handler receives no message at all.
            if (r.ok()) handler.sendMessage(handler.obtainMessage(30, r.body));
            else LogUtils.e("GrabRedPacketThread", packetId + ": " + r.status + " " + r.body);
        } catch (IOException e) {
            LogUtils.e("GrabRedPacketThread", packetId + ": " + e);
        }
    }
}
