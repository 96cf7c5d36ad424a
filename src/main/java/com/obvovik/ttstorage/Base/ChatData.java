/*
 * Serializable holder that bundles a contact ChatMessage, a ChatRecord and a GroupRecord, each
 * starting as a fresh instance.
 */
package com.obvovik.ttstorage.Base;

import com.obvovik.ttstorage.constants.ChatRecord;
import com.obvovik.ttstorage.constants.GroupRecord;

import java.io.Serializable;

public class ChatData implements Serializable {
	public ChatMessage contact = new ChatMessage();
	public ChatRecord message = new ChatRecord();
	public GroupRecord teamMessage = new GroupRecord();
}
