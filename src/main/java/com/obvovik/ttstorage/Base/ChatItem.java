/*
 * Plain serializable holder with no logic. contact, team and official start null, and latest
 * starts as an empty ChatData rather than null.
 */
package com.obvovik.ttstorage.Base;

import java.io.Serializable;

/**
 * One conversation in the lists: type is a ChatType code and says which of contact, team and
 * official is set; latest holds its newest message.
 */
public class ChatItem implements Serializable {
    public int type = 0;
    public ContactItem contact = null;
    public TeamItem team = null;
    public OfficialItem official = null;
    public int unreadCount = 0;
    public ChatData latest = new ChatData();
}
