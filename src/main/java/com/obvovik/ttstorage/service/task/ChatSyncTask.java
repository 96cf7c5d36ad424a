/*
 * Sends one GET with the group number and the user's name, off the calling thread. Nothing comes
 * back to the caller. A response code other than "0", or an IOException, leaves a trace only in
 * the log.
 */
package com.obvovik.ttstorage.service.task;

import com.obvovik.ttstorage.chat.NetworkTasks;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.utils.Utils.LogUtils;

import java.io.IOException;

/** Tells the server an official account's messages were read (api/chatsync). Fire and forget. */
public class ChatSyncTask extends Thread {
    private final int group;

    public ChatSyncTask(int group) {
        this.group = group;
    }

    @Override
    public void run() {
        try {
            NetworkTasks.Reply r = NetworkTasks.get("chatsync", "group", String.valueOf(group), "ac", AppConfig.userSession.userName);
            if (!"0".equals(r.responseCode())) LogUtils.e("ChatSyncTask", group + ": " + r.status + " " + r.body);
        } catch (IOException e) {
            LogUtils.e("ChatSyncTask", group + ": " + e);
        }
    }
}
