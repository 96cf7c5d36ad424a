/*
 * Receives push, boot, unlock and connectivity broadcasts and dispatches on the intent action. A
 * new registration id goes to a registration task along with the app's version name. A pushed
 * message goes to processCustomMessage, which shows a notification built from its JSON and then
 * starts an acknowledgement task. A tapped notification reopens MainActivity with the push extras,
 * a connectivity change becomes one of two app-level broadcasts, and boot and user-present events
 * are only logged.
 */
package com.obvovik.ttstorage.Services;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import com.obvovik.ttstorage.Utils.NotificationHelper;
import com.obvovik.ttstorage.View.MainActivity;
import com.obvovik.ttstorage.cache.TeamStore;
import com.obvovik.ttstorage.cache.ContactDatabase;
import com.obvovik.ttstorage.chat.ChatService;
import com.obvovik.ttstorage.chat.NetworkTasks;
import com.obvovik.ttstorage.ttapplication;
import com.obvovik.utils.Utils.CommonUtils;
import com.obvovik.utils.Utils.FileUtils;
import com.obvovik.utils.Utils.NetworkUtils;
import com.obvovik.utils.Utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TTReceiver extends BroadcastReceiver {
	private final static String logTag = "TTReceiver";
	private NotificationManager notificationManager;

	@Override
	public void onReceive(Context context, Intent intent) {

		// Fetched lazily on the first delivery and then kept for later calls on this receiver
		// instance.
		if (notificationManager == null) {
			notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		Bundle bundle = intent.getExtras();

		if (ttapplication.ACTION_PUSH_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle
					.getString("REGISTRATIONID");
			String versionName = MainActivity.getVersionName(context);
			Log.d(logTag, "[TTReceiver] 接收Registration Id : " + regId);
			// The id and version name go to RegistrationIdTask, which is started here without
			// waiting for its result.
			new NetworkTasks.RegistrationIdTask(regId, versionName).start();
		} else if (ttapplication.ACTION_PUSH_MESSAGE_RECEIVED.equals(intent
				.getAction())) {
			if (bundle != null) {
				Log.d(logTag,
						"[TTReceiver] 接收到推送下来的消息: "
								+ bundle.getString("MESSAGE_JSON"));
				// Messages are handled only when the intent carries extras; without them the push
				// is logged nowhere and ignored.
				processCustomMessage(context, bundle);
			}
		} else if (ttapplication.ACTION_PUSH_MESSAGE_OPENED.equals(intent
				.getAction())) {
			Log.d(logTag, "[TTReceiver] 用户点击打开了通知");

			// 打开自定义的Activity
			Intent i = new Intent(context, MainActivity.class);
			// Copying the push extras lets MainActivity read the same keys, including
			// MESSAGE_JSON, that the notification came from.
			i.putExtras(bundle);
			// NEW_TASK is needed because the receiver's context is not an Activity; CLEAR_TOP
			// drops any activities stacked above an existing MainActivity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(i);
		}
		else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			Log.d(logTag,"[TTReceiver] 用户收到 BOOT_COMPLETED");
		}
		else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			Log.d(logTag,"[TTReceiver] 用户收到 USER_PRESENT");
		}
		else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				Log.d(logTag,"[TTReceiver] 用户收到 CONNECTIVITY_CHANGE");

				int conn = NetworkUtils.getNetworkType(context);
				// 0 or -1: no usable network
				if (conn != 0 && conn != -1) {
					// A usable network asks the app to restart its connection; the else branch
					// tells listeners the network is gone.
					context.sendBroadcast(new Intent(ttapplication.ACTION_MESSAGE_RRESHEN_CONNECT_START));
				} else {
					context.sendBroadcast(new Intent(ttapplication.ACTION_NETWORK_NOT_CONNECT));
				}
		} else {
			Log.d(logTag, "[TTReceiver] Unhandled intent - " + intent.getAction());
		}
	}

	/**
	 * For a bundle without MESSAGE_JSON, the string concatenation yields the text "null" rather
	 * than a null reference.
	 */
	private static String getMessageJson(Bundle bundle) {
		String result="";
		if (bundle == null) {
			return "";
		}
		result = result + bundle.getString("MESSAGE_JSON");
		return result;
	}

	// shows a notification for a pushed chat message
	public static void processCustomMessage(Context context, Bundle bundle) {
		// A positive state read from FileUtils.statusPath ends processing before any notification
		// or acknowledgement.
		if(CommonUtils.getAppState(FileUtils.statusPath)>0){
			return;
		}

		String message = bundle.getString("MESSAGE_JSON");
		if(StringUtils.isEmpty(message)){
			return;
		}

		try{
			JSONObject json = new JSONObject(message);
			// Missing keys do not throw: optString gives "" and optInt gives 0, so a message with
			// no teamid is treated as one-to-one.
			String messageStr = json.optString("message");
			int userId = json.optInt("userid");
			int teamId = json.optInt("teamid");
			int messageId = json.optInt("id");
			String userName =ContactDatabase.getInstance(context).getUserName(userId);
			String teamName = TeamStore.getInstance(context).getTeamName(teamId);

		    NotificationManager notificationManager = (NotificationManager)
		            context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

		    // Example: with user name "userA", team "Sales" and text "hi", a positive teamId shows
		    // "userA(Sales):hi", while teamId 0 shows "userA:hi".
		    if(teamId>0){
				NotificationHelper.showMessageNotification(context, notificationManager,
						"TT商谈", userName+"("+teamName+"):"+messageStr);
			}
		    else{
				NotificationHelper.showMessageNotification(context, notificationManager,
						"TT商谈", userName+":"+messageStr);
			}

			String account = ChatService.getInstance(context).getUserInfo().name;
			// The acknowledgement is sent only after the notification was shown, using the server
			// message id, the team id and the logged-in account name.
			new NetworkTasks.MessageAckTask(messageId,teamId,account).start();

		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("tt", "processCustomMessage error:" + e.toString());
		}
	}
}
