// Stand-in for the Xiaomi push SDK (outside SDK, not available here): MiPushMessage, a pushed
// message.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
	private String alias;
	private String topic;

	public MiPushMessage(String alias, String topic) {
		this.alias = alias;
		this.topic = topic;
	}

	public String getAlias() { return alias; }
	public String getTopic() { return topic; }
}
