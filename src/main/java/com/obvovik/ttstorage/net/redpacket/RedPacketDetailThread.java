/*
 * Runs one GET to rpdetail on its own thread, with the packet id and the signed-in user's name. It
 * posts the raw reply body to the handler, where it is parsed on the handler's thread. A non-ok
 * reply or an IOException is only logged, so in that case the handler gets no message.
 */
package com.obvovik.ttstorage.net.redpacket;

import android.os.Handler;

import com.obvovik.ttstorage.chat.NetworkTasks;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.utils.Utils.LogUtils;

import java.io.IOException;

/**
 * Fetches a red packet's details (api/rpdetail): posts what=200 with
 * <Data><Head><RETCODE/></Head><Body>FPHM TITLE AMT USERID TYP COUNT YCSL WCAMT
 * <list><row>USERID DATE AMT ISTOP</row>...</list></Body></Data>.
 */
public class RedPacketDetailThread extends Thread {
    private final Handler handler;
    private final String packetId;

    public RedPacketDetailThread(Handler handler, String packetId) {
        this.handler = handler;
        this.packetId = packetId;
    }

    @Override
    public void run() {
        try {
            NetworkTasks.Reply r = NetworkTasks.get("rpdetail", "id", packetId, "ac", AppConfig.userSession.userName);
            // The body goes unparsed as the message's obj, under what 200.
            if (r.ok()) handler.sendMessage(handler.obtainMessage(200, r.body));
            else LogUtils.e("RedPacketDetailThread", packetId + ": " + r.status + " " + r.body);
        } catch (IOException e) {
            LogUtils.e("RedPacketDetailThread", packetId + ": " + e);
        }
    }
}
