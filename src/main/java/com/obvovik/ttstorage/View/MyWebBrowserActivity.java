/*
 * Hosts a web page and gives its script bridge native actions: sharing, picking a friend, adding a
 * friend, showing a screen of the main activity, reading an ID card and opening login. Sharing
 * registers a listener on the JsBridgeHelper for the given context and then calls apply; the
 * listener opens a picker screen and turns the picked item into a chat opened in share mode,
 * answering the page through its JsCallback. The instance methods use the context field, which is
 * set only in onCreate, so they rely on onCreate having run first.
 */
package com.obvovik.ttstorage.View;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.obvovik.jsapi.webview.JsBridge;
import com.obvovik.jsapi.webview.JsBridgeHelper;
import com.obvovik.jsapi.webview.WebBrowserActivity;
import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.Base.ContactItem;
import com.obvovik.ttstorage.Base.FriendItem;
import com.obvovik.ttstorage.Utils.GetIdCardInformationUtils;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ChatType;
import com.obvovik.ttstorage.constants.ContactRelation;
import com.obvovik.ttstorage.constants.ShareContentType;
import com.obvovik.ttstorage.constants.SyncOperation;
import com.obvovik.ttstorage.constants.UserInfo;
import com.obvovik.ttstorage.cache.ContactDatabase;
import com.obvovik.ttstorage.chat.ChatService;
import com.obvovik.ttstorage.chat.RequestSender;
import com.obvovik.utils.Utils.BitmapUtils;

import java.util.List;

import org.json.JSONObject;

public class MyWebBrowserActivity extends WebBrowserActivity {
	private static final String TAG = "MyWebBrowserActivity";
	/**
	 * Null until onCreate assigns this activity; the instance methods pass it to intents, dialogs
	 * and database lookups.
	 */
	private Context context = null;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The Activity casts below rely on context always being this activity.
		context = this;
		com.obvovik.jsapi.config.AppConfig.init();
		// This registers the subclass in AppConfig right after init.
		com.obvovik.jsapi.config.AppConfig.browserActivityClass = MyWebBrowserActivity.class;
	}

	/**
	 * Passes this activity as the context, so the static version's check on WebBrowserActivity
	 * passes and each picker branch finishes this page.
	 */
	public void shareContent(JSONObject params,final JsBridge.JsCallback callback) {
		shareContent(context, params, callback);
	}

	/** The share of a page on any host screen (the main screen hosts the shop page); only a browser page closes itself. */
	public static void shareContent(final Context context, JSONObject params, final JsBridge.JsCallback callback) {
		// params 为网页入参
		Log.i(TAG,"反射调用了shareHandler");
		// optString gives an empty string for a missing key, so these values are never null; an
		// empty view falls through to the last branch below.
		final String title = params.optString("title");
		final String message = params.optString("message");
		final String type = params.optString("type"); 
		params.optString("image");
		final String url = params.optString("url");
		final String view = params.optString("view");

		// The listener is set before helper.apply() is called at the end of this method.
		final JsBridgeHelper helper = JsBridgeHelper.getInstance(context);
		helper.setOnCallBackListener(new JsBridgeHelper.Listener() {
			@Override
			public void onApply() {
				// The view name is matched case-insensitively, so "Teams" opens
				// SelectTeamActivity; "all", any unknown name and an empty one open
				// RedpacketForwardActivity. Every branch passes the same type and message extras.
				String viewName = view.toLowerCase();
				if(viewName.equals("all")){
					Intent intent = new Intent(context, RedpacketForwardActivity.class);
					intent.putExtra("type",type);
					intent.putExtra("message",message);
					context.startActivity(intent);
					// Only a browser page is finished; any other host context stays open.
					if (context instanceof WebBrowserActivity) ((Activity)context).finish();
				}else if(viewName.equals("contacts")){
					Intent intent = new Intent(context, SelectContactActivity.class);
					intent.putExtra("type",type);
					intent.putExtra("message",message);
					context.startActivity(intent);
					if (context instanceof WebBrowserActivity) ((Activity)context).finish();
				}else if(viewName.equals("teams")){
					Intent intent = new Intent(context, SelectTeamActivity.class);
					intent.putExtra("type",type);
					intent.putExtra("message",message);
					context.startActivity(intent);
					if (context instanceof WebBrowserActivity) ((Activity)context).finish();
				}else{
					Intent intent = new Intent(context, RedpacketForwardActivity.class);
					intent.putExtra("type",type);
					intent.putExtra("message",message);
					context.startActivity(intent);
					if (context instanceof WebBrowserActivity) ((Activity)context).finish();
				}

			}

			@Override
			public void onCallback(Object data) {

				// A String here is parsed as a numeric user id, and Integer.parseInt throws on
				// non-digits. The chat item built from it goes to the two-argument callback with
				// an empty leave text, so no leavemsg extra is added.
				if(data instanceof String){
					// a picked friend (SelectContactActivity answers the id) is shared to as a picked chat is
					ChatItem chatItem = new ChatItem();
					chatItem.type = ChatType.CONTACT.getCode();
					chatItem.contact = new ContactItem();
					chatItem.contact.info = ContactDatabase.getInstance(context).findUser(Integer.parseInt((String) data));
					onCallback(chatItem, "");
				} else if (data instanceof ChatItem){
					// a selected chat item reports nothing here
				} else {
					// Any other value is sent as the first argument of respond, which the other
					// calls here use for error text; a null becomes the text "null".
					callback.respond(String.valueOf(data),null);
				}
			}
			@Override
			public void onCallback(Object data, Object leaveText) {

				if(data instanceof String){
					callback.respond(String.valueOf(data),null);
				} else if (data instanceof ChatItem){
					ChatItem chatItem = (ChatItem) data;
					String leaveMessage = String.valueOf(leaveText);
					if(chatItem.type == ChatType.CONTACT.getCode()) {
						// The type is lowercased before lookup, so "Link" and "link" select the
						// same share content type.
						ShareContentType contentType = ShareContentType.fromLowerValue(type.toLowerCase());
						// onShareAction is called on a ChatActivity built here, while
						// startActivity opens a separate one that receives the chat item and the
						// "share" action through extras.
						ChatActivity chatActivity = new ChatActivity(context, chatItem);
						chatActivity.shareMode = true;
						chatActivity.onShareAction(contentType, title, message, url);
						Intent it = new Intent(context, ChatActivity.class);
						it.putExtra("withitem", chatItem);
						it.putExtra("action", "share");
						if (!TextUtils.isEmpty(leaveMessage)) {
							it.putExtra("leavemsg", leaveMessage);
						}
						context.startActivity(it);
						// OK goes in the second argument, the slot the other calls leave null when
						// they report an error.
						callback.respond(null,"OK");
					}
					else if (chatItem.type == ChatType.TEAM.getCode()) {

						ShareContentType contentType = ShareContentType.fromLowerValue(type.toLowerCase());
						ChatTeamActivity chatActivity = new ChatTeamActivity(context, chatItem);
						chatActivity.shareMode = true;
						chatActivity.onShareAction(contentType, title, message, url);
						Intent it = new Intent(context, ChatTeamActivity.class);
						it.putExtra("withitem", chatItem);
						it.putExtra("action", "share");
						if (!TextUtils.isEmpty(leaveMessage)) {
							it.putExtra("leavemsg", leaveMessage);
						}
						context.startActivity(it);
						callback.respond(null,"OK");
					}else{
						// Reached for a chat item whose type is neither contact nor team.
						callback.respond("选择了不能识别的单元",null);
					}
				} else {
					callback.respond(String.valueOf(data),null);
				}

			}
		});
		helper.apply();

	}
	
    /**
     * Brings MainActivity forward without a new instance and asks it to hide the splash. The cast
     * below works only when AppConfig.currentActivity holds a MainActivity; any other activity
     * there throws ClassCastException.
     */
    public void showHdbExperience(){
    	Log.i(TAG,"反射调用了HDBExperience");
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("splashHide", "splashHideFlag");
		context.startActivity(intent);
		if (AppConfig.currentActivity != null) {
			((MainActivity) AppConfig.currentActivity).openHdbExperience();
		}
    }

	/**
	 * Uses the given context, not the field. Any exception from getting or starting the recognizer
	 * is logged and not rethrown.
	 */
	public void startIdCardRecognition(final Context context,final JsBridge.JsCallback jsCallback){
		Log.i(TAG,"反射调用了getIdInfo");
		try{
			GetIdCardInformationUtils.getInstance(context, jsCallback).start();
		}catch (Exception e){
			Log.i(TAG,"getIdInfo出错:"+e.toString());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause and passes no callback when it fetches the recognizer to close it.
		GetIdCardInformationUtils.getInstance(context, null).close();
	}

	public void toSelectContact()
	{
		toSelectContact(context);
	}

	/** The friend picker of a page on any host screen (the answer goes to the page's selfriends). */
	public static void toSelectContact(Context context)
	{
		Log.i(TAG,"反射调用了toSelectContact");
		Intent intent = new Intent(context, SelectContactActivity.class);
		context.startActivity(intent);
	}
	

	/**
	 * Three outcomes: the signed-in user's own name shows a dialog; a number already in the
	 * contact database opens its chat; anything else goes with the page's handler to searchFriend.
	 * A null number throws at equals.
	 */
	public void addFriend(final String number, final Handler webViewHandler) {
		Log.i(TAG,"反射调用了addFriend");
		if(number.equals(AppConfig.userSession.userName)){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("发起失败").setMessage("不能向自己发起聊天！").setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确定", null);
			builder.show();
		}else{
			ContactItem item = ContactDatabase.getInstance(context).findContactByAccount(number);
			if(item != null){
				ChatItem chatItem = new ChatItem();
				chatItem.type = ChatType.CONTACT.getCode();
				chatItem.contact = item;
				Intent intent = new Intent(context, ChatActivity.class);
				intent.putExtra("withitem", chatItem);
				context.startActivity(intent);
			}else {
				AddFriendsSearchActivity.searchFriend(number, webViewHandler);
			}
		}
	}

	/**
	 * Only message code 0 is handled; its obj is read as text and parsed into a friend list.
	 */
	public void handleWebViewMessage(Message msg)
	{
		Log.i(TAG,"反射调用了webViewHandlerMessage");
		switch (msg.what) {
			case 0: {
				List<FriendItem> friends = AddFriendsSearchActivity.parseFriendList(msg.obj.toString());
				// Only the first friend is used, and an empty list does nothing.
				if(friends.size() > 0) {
					ContactItem contact = new ContactItem();
					contact.info.userId = friends.get(0).userId;
					contact.info.nickName = friends.get(0).name;
					// The avatar bitmap is stored as bytes so it can travel in the broadcast
					// extra.
					contact.avatar = BitmapUtils.bitmapToBytes(friends.get(0).avatar);
					contact.info.userName = friends.get(0).code;
					contact.info.displayName = "";
					// The found user is saved as a friend with an empty display name.
					contact.info.relation = ContactRelation.FRIEND.getCode();
					ContactDatabase db = ContactDatabase.getInstance(context);
					// The contact's row is added, or updated when one exists.
					db.saveUser(contact.info);
					Intent broadcast = new Intent("com.obvovik.ttstorage.COMMON_OBJECT_ACTION");
					broadcast.putExtra("object", contact);
					context.sendBroadcast(broadcast);

					//向服务器发送更新本地系统通讯录的指令
					UserInfo userInfo = ChatService.getInstance(context).getUserInfo();

					// After the local save and broadcast, the new contact data is sent to the
					// server as a user-data edit, and then the chat opens.
					RequestSender sender = new RequestSender(context);
					sender.setUserInfo(userInfo);
					sender.setUserData(contact.info);
					sender.send(SyncOperation.USERDATA_EDIT.getCode());

					ChatItem chatItem = new ChatItem();
					chatItem.type = ChatType.CONTACT.getCode();
					chatItem.contact = contact;
					Intent intent = new Intent(context, ChatActivity.class);
					intent.putExtra("withitem", chatItem);
					context.startActivity(intent);

				}
			}
			break;
			default:
				break;
		}
	}

	/**
	 * With two or more entries the first is sent as user and the second as pass under the
	 * "jslogin" action, and any further entries are ignored; a shorter array opens login with
	 * "jsback". finishPage closes this page after either start.
	 */
	public void openLogin(String[] loginInfo, boolean finishPage) {

		if(loginInfo.length >=2) {
			Intent intent = new Intent(context, LoginActivity.class);
			intent.putExtra("user", loginInfo[0]);
			intent.putExtra("pass", loginInfo[1]);
			intent.putExtra("action", "jslogin");
			context.startActivity(intent);
			if(finishPage){
				((Activity)context).finish();
			}
		}else{
			Intent intent = new Intent(context, LoginActivity.class);
			intent.putExtra("action", "jsback");
			context.startActivity(intent);
			if(finishPage){
				((Activity)context).finish();
			}
		}
	}

}
