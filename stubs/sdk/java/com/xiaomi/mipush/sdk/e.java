// Stand-in for the Xiaomi push SDK (outside SDK, not available here): MiPushCommandMessage, the
// result of a command such as "register" (a() = command, b() = arguments, c() = result code, 0 ok).
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.List;

public class e implements Serializable {
	private String command;
	private List<String> arguments;
	private long resultCode;

	public e(String command, List<String> arguments, long resultCode) {
		this.command = command;
		this.arguments = arguments;
		this.resultCode = resultCode;
	}

	public String a() { return command; }
	public List<String> b() { return arguments; }
	public long c() { return resultCode; }
}
