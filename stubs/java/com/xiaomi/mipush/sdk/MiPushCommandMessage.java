// Stand-in for the Xiaomi push SDK's MiPushCommandMessage: the outcome of a command the app gave
// the push service (e.g. "register"), carried to the app's receiver in a broadcast.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MiPushCommandMessage implements Serializable {
	private final String command;
	private final ArrayList<String> arguments;
	private final long resultCode;
	private final String reason;

	MiPushCommandMessage(String command, List<String> arguments, long resultCode, String reason) {
		this.command = command;
		this.arguments = arguments == null ? null : new ArrayList<String>(arguments);
		this.resultCode = resultCode;
		this.reason = reason;
	}

	public String getCommand() {
		return command;
	}

	public List<String> getCommandArguments() {
		return arguments;
	}

	public long getResultCode() {
		return resultCode;
	}

	public String getReason() {
		return reason;
	}

	@Override
	public String toString() {
		return "command=" + command + ", arguments=" + arguments + ", resultCode=" + resultCode + ", reason=" + reason;
	}
}
