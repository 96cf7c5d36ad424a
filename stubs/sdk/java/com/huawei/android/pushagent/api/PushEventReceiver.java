// Stand-in for the Huawei push SDK (outside SDK, not available here): PushEventReceiver, the
// receiver base that turns the push service's broadcasts into callbacks. A token broadcast
// (action com.huawei.android.push.intent.REGISTRATION, bytes "device_token") goes to onToken, a
// message (action com.huawei.android.push.intent.RECEIVE, bytes "msg_data") to onPushMsg. No push
// service runs here, so these come only when something sends them.
package com.huawei.android.pushagent.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.Charset;

public abstract class PushEventReceiver extends BroadcastReceiver {
	public static final String ACTION_REGISTRATION = "com.huawei.android.push.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.huawei.android.push.intent.RECEIVE";

	public void onToken(Context context, String token, Bundle extras) {
	}

	public boolean onPushMsg(Context context, byte[] msg, Bundle extras) {
		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
		if (ACTION_REGISTRATION.equals(intent.getAction())) {
			byte[] token = intent.getByteArrayExtra("device_token");
			onToken(context, token == null ? null : new String(token, Charset.forName("UTF-8")), extras);
		} else if (ACTION_RECEIVE.equals(intent.getAction())) {
			onPushMsg(context, intent.getByteArrayExtra("msg_data"), extras);
		}
	}
}
