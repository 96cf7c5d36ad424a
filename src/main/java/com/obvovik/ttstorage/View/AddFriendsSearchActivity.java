package com.obvovik.ttstorage.View;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvovik.ttstorage.Base.BaseActivity;
import com.obvovik.ttstorage.Base.FriendItem;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.chat.NetworkTasks;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.utils.Utils.CommonUtils;
import com.obvovik.utils.Utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 添加好友: searches users by number (api/usersearch) and lists them with FriendListAdapter, where
 * each can be added or opened. Closes on ADDFRI_ACTIVITY_FINISH, which adding a friend sends.
 */
public class AddFriendsSearchActivity extends BaseActivity {
	private FriendListAdapter adapter;
	private final List<FriendItem> results = new ArrayList<FriendItem>();

	/**
	 * Asks the server for the users with this number; posts what=0 with the reply XML
	 * (<users><user id account realname icon sign/>...</users>) to handler, what=-1 on failure.
	 */
	public static void searchFriend(final String number, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				try {
					NetworkTasks.Reply r = NetworkTasks.get("usersearch", "number", number, "ac", AppConfig.userSession.userName);
					handler.sendMessage(handler.obtainMessage(r.ok() ? 0 : -1, r.body));
				} catch (Exception e) {
					LogUtils.e("AddFriendsSearch", number + ": " + e);
					handler.sendMessage(handler.obtainMessage(-1, ""));
				}
			}
		}.start();
	}

	/**
	 * The users of a searchFriend reply, in document order; an unreadable reply gives an empty list.
	 */
	public static List<FriendItem> parseFriendList(String xml) {
		List<FriendItem> list = new ArrayList<FriendItem>();
		Element root = CommonUtils.parseXml(xml);
		if (root == null) {
			LogUtils.e("AddFriendsSearch", "bad search reply: " + xml);
			return list;
		}
		try {
			NodeList users = root.getElementsByTagName("user");
			for (int i = 0; i < users.getLength(); i++) {
				Element e = (Element) users.item(i);
				FriendItem item = new FriendItem();
				item.userId = Integer.parseInt(e.getAttribute("id"));
				item.code = e.getAttribute("account");
				item.name = e.getAttribute("realname");
				item.info = e.getAttribute("sign");
				item.teamHash = e.getAttribute("icon");
				item.avatar = MainActivity.defaultAvatar;
				list.add(item);
			}
		} catch (Exception e) {
			LogUtils.e("AddFriendsSearch", "bad search reply: " + e);
		}
		return list;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			results.clear();
			if (msg.what == 0) {
				results.addAll(parseFriendList(String.valueOf(msg.obj)));
			}
			adapter.notifyDataSetChanged();
			if (results.isEmpty()) {
				Toast.makeText(AddFriendsSearchActivity.this, "没有找到该用户", Toast.LENGTH_SHORT).show();
			}
		}
	};

	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friends_search);
		((TextView) findViewById(R.id.txtTitle)).setText("添加好友");
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		adapter = new FriendListAdapter(this, results);
		((ListView) findViewById(R.id.lv_search_friend)).setAdapter(adapter);
		final EditText searchEdit = (EditText) findViewById(R.id.et_search_friend);
		findViewById(R.id.btn_search_friend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String number = searchEdit.getText().toString().trim();
				if (!TextUtils.isEmpty(number)) {
					searchFriend(number, handler);
				}
			}
		});
		IntentFilter filter = new IntentFilter("com.obvovik.ttstorage.ADDFRI_ACTIVITY_FINISH");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(finishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(finishReceiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(finishReceiver);
		super.onDestroy();
	}
}
