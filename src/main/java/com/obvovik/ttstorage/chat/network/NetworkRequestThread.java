/*
 * Runs one bankcard request on its own thread and hands the reply to the Handler's thread as a
 * message, with the reply string as obj. The message's what encodes the outcome, so the handler
 * can branch on it without parsing the reply first.
 */
package com.obvovik.ttstorage.chat.network;

import android.os.Handler;

import com.obvovik.ttstorage.chat.NetworkTasks;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.utils.Utils.LogUtils;

import java.io.IOException;

/**
 * Asks the server about the user's bank cards before a binding flow (api/bankcard). Posts the JSON
 * reply, whose ResponseData is the number of cards bound ("0" = none), as what=2 for "rebindbank"
 * and what=1 for any other type; what=-1 with the error JSON when the request fails.
 */
public class NetworkRequestThread extends Thread {
    private final Handler handler;
    private final String authToken, type;

    public NetworkRequestThread(Handler handler, String authToken, String type) {
        this.handler = handler;
        this.authToken = authToken;
        this.type = type;
    }

    @Override
    public void run() {
        String reply;
        int what;
        try {
            NetworkTasks.Reply r = NetworkTasks.get("bankcard", "token", authToken, "type", type, "ac", AppConfig.userSession.userName);
            reply = r.body;
            // A response code of "0" with type "rebindbank" gives 2. A code of "0" with any other
            // type, such as "bindbank", gives 1. Any other code gives -1, with the server's own
            // body still as obj.
            what = "0".equals(r.responseCode()) ? ("rebindbank".equals(type) ? 2 : 1) : -1;
        } catch (IOException e) {
            LogUtils.e("NetworkRequestThread", type + " failed: " + e);
            // An IOException is replaced by a JSON reply of the same shape, so the handler can
            // parse both cases the same way.
            reply = "{\"ResponseCode\":\"-1\",\"ResponseData\":\"\"}";
            what = -1;
        }
        // Exactly one message is posted per run, whichever way the request went.
        handler.sendMessage(handler.obtainMessage(what, reply));
    }
}
