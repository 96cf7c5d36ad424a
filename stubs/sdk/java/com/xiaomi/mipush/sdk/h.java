// Stand-in for the Xiaomi push SDK (outside SDK, not available here): PushMessageReceiver, the
// receiver base that hands the push service's broadcasts to callbacks. The intent carries the
// message under "key_message": a pushed message f goes to b(ctx, f) when "message_type" is 1
// (notification clicked) or c(ctx, f) when it is 2 (arrived); a command result e goes to
// b(ctx, e) and, for "register", also to a(ctx, e) (register result). No push service runs
// here, so these come only when something sends them.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class h extends BroadcastReceiver {
	/** onNotificationMessageClicked */
	public void b(Context context, f message) {
	}

	/** onNotificationMessageArrived */
	public void c(Context context, f message) {
	}

	/** onCommandResult */
	public void b(Context context, e message) {
	}

	/** onReceiveRegisterResult */
	public void a(Context context, e message) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Object message = intent.getSerializableExtra("key_message");
		int type = intent.getIntExtra("message_type", 0);
		if (message instanceof f) {
			if (type == 1) b(context, (f) message);
			else if (type == 2) c(context, (f) message);
		} else if (message instanceof e) {
			b(context, (e) message);
			if ("register".equals(((e) message).a())) a(context, (e) message);
		}
	}
}
