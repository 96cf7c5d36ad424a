// Stand-in for the Xiaomi push SDK (outside SDK, not available here): MiPushMessage, a pushed
// message (g() = alias, e() = topic).
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class f implements Serializable {
	private String alias;
	private String topic;

	public f(String alias, String topic) {
		this.alias = alias;
		this.topic = topic;
	}

	/** alias */
	public String g() { return alias; }
	/** topic */
	public String e() { return topic; }
}
