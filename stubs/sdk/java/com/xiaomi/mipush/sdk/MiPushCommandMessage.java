// Stand-in for the Xiaomi push SDK (outside SDK, not available here): MiPushCommandMessage, the
// result of a command such as "register" (result code 0 = ok).
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.List;

public class MiPushCommandMessage implements Serializable {
	private String command;
	private List<String> arguments;
	private long resultCode;

	public MiPushCommandMessage(String command, List<String> arguments, long resultCode) {
		this.command = command;
		this.arguments = arguments;
		this.resultCode = resultCode;
	}

	public String getCommand() { return command; }
	public List<String> getCommandArguments() { return arguments; }
	public long getResultCode() { return resultCode; }
}
