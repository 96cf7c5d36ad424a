/*
 * Plain serializable record with no logic; every field starts as zero, false, empty text or, for
 * time, the moment of construction, never null.
 */
package com.obvovik.ttstorage.Base;

import java.io.Serializable;
import java.util.Date;

/**
 * A message of an official account, as [sl_sysmessage] stores it: id is the row's [id], msgId the
 * server's [msgid] (readers of the latest message put [id] there), isRead is [isread].
 */
public class ChatMessage implements Serializable {
    public int id = 0;
    public boolean isRead = false;
    public int msgId = 0;
    public int fromId = 0;
    public int toId = 0;
    public String title = "";
    public String content = "";
    public String url = "";
    public Date time = new Date();
    public int msgType = 0;
    public int groupId = 0;
    public int level = 0;
}
