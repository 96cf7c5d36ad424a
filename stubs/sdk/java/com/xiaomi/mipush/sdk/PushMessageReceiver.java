// Stand-in for the Xiaomi push SDK (outside SDK, not available here): PushMessageReceiver, the
// receiver base that hands the push service's broadcasts to callbacks. The intent carries the
// message under "key_message": a pushed MiPushMessage goes to onNotificationMessageClicked when
// "message_type" is 1 or onNotificationMessageArrived when it is 2; a MiPushCommandMessage goes
// to onCommandResult and, for "register", also to onReceiveRegisterResult. No push service runs
// here, so these come only when something sends them.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
	public void onNotificationMessageClicked(Context context, MiPushMessage message) {
	}

	public void onNotificationMessageArrived(Context context, MiPushMessage message) {
	}

	public void onCommandResult(Context context, MiPushCommandMessage message) {
	}

	public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Object message = intent.getSerializableExtra("key_message");
		int type = intent.getIntExtra("message_type", 0);
		if (message instanceof MiPushMessage) {
			// A MiPushMessage whose message_type is missing (0) or anything other than 1 or 2 is
			// dropped. The Xiaomi SDK's onReceivePassThroughMessage has no counterpart in this
			// stub.
			if (type == 1) onNotificationMessageClicked(context, (MiPushMessage) message);
			else if (type == 2) onNotificationMessageArrived(context, (MiPushMessage) message);
		} else if (message instanceof MiPushCommandMessage) {
			onCommandResult(context, (MiPushCommandMessage) message);
			if ("register".equals(((MiPushCommandMessage) message).getCommand())) onReceiveRegisterResult(context, (MiPushCommandMessage) message);
		}
	}
}
