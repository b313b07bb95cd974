// Stand-in for the Xiaomi push SDK's MiPushMessage: one pushed message, carried to the app's
// receiver inside the push service's broadcast.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
	private final String content;

	MiPushMessage(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
