/*
 * Lists the user's friends with check boxes, leaving out members of the team when one is given,
 * and collects the picked user ids. Confirm sends one TeamOperationTask with the ids joined by
 * commas, and its answer arrives on the handler. An invite answer (what 8) stores the new members,
 * posts a team notice locally and to the team, broadcasts refreshes and closes. A create answer
 * (what 13) carries the new team id and starts a TeamInfoTask; that task's answer (what 10030)
 * saves the team and opens its chat.
 */
package com.obvovik.ttstorage.View;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvovik.ttstorage.Base.BaseActivity;
import com.obvovik.ttstorage.Base.TeamItem;
import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.Base.ContactItem;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.cache.TeamStore;
import com.obvovik.ttstorage.cache.AvatarLoader;
import com.obvovik.ttstorage.cache.ContactDatabase;
import com.obvovik.ttstorage.cache.FriendStore;
import com.obvovik.ttstorage.chat.ChatService;
import com.obvovik.ttstorage.chat.MessageStore;
import com.obvovik.ttstorage.chat.NetworkTasks;
import com.obvovik.ttstorage.chat.TeamChatService;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ChatType;
import com.obvovik.ttstorage.constants.GroupRecord;
import com.obvovik.ttstorage.constants.MessageType;
import com.obvovik.ttstorage.constants.TextHolder;
import com.obvovik.ttstorage.constants.TeamInfo;
import com.obvovik.ttstorage.constants.TeamNotifyType;
import com.obvovik.utils.Utils.TimeUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Pick friends for a group chat. With extra "teamId" (numeric string) the picked friends are
 * invited into that team ("adduser"); the team is told with an INVITE_SOMEONE notice. Without it a
 * new team is created with them ("create", the user its owner), stored, and its chat opens.
 */
public class CreatChatRoomActivity extends BaseActivity {
	/**
	 * 0 means create mode and a positive id means invite mode; the title, the member filter and
	 * the operation name all follow from it.
	 */
	private int teamId = 0;
	private List<ContactItem> friends = new ArrayList<ContactItem>();
	private List<Integer> selected = new ArrayList<Integer>();
	private Button confirmButton;

	/**
	 * Created on the main thread with the activity, so network task results are handled on the UI
	 * thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 8) {// 邀请成功
				invited(msg.obj.toString());
			} else if (msg.what == 13) {// 创建成功
				// Creation answers with only the team id, so the full team info is fetched first;
				// its result comes back here as what 10030.
				new NetworkTasks.TeamInfoTask(Integer.parseInt(msg.obj.toString()), CreatChatRoomActivity.this, handler).start();
			} else if (msg.what == 10030) {
				created((TeamInfo) msg.obj);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_creat_chatroom);
		((LinearLayout) findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String id = getIntent().getStringExtra("teamId");
		// An absent or empty extra leaves teamId at 0, which is create mode.
		if (!TextUtils.isEmpty(id)) teamId = Integer.parseInt(id);
		((TextView) findViewById(R.id.txtTitle)).setText(teamId > 0 ? "添加群成员" : "发起群聊");

		// 好友，已在群里的除外
		Set<Integer> inTeam = new HashSet<Integer>();
		if (teamId > 0) {
			// Current members are collected so they can be left out of the picker.
			for (ContactItem member : TeamStore.getInstance(this).getMembers(teamId)) inTeam.add(member.info.userId);
		}
		AvatarLoader loader = AvatarLoader.getInstance(this);
		for (TextHolder holder : FriendStore.getInstance(this).getFriends()) {
			ContactItem friend = holder.contact;
			// Holders without a contact, and friends already in the team, are skipped.
			if (friend == null || inTeam.contains(friend.info.userId)) continue;
			// Avatar bytes are loaded only when the friend holds none and has a URL.
			if (friend.avatar == null && !TextUtils.isEmpty(friend.info.avatarUrl)) {
				friend.avatar = loader.loadAvatarBytes(friend.info.userName, friend.info.avatarUrl);
			}
			friends.add(friend);
		}

		final MemberAdapter adapter = new MemberAdapter(this, friends);
		ListView listView = (ListView) findViewById(R.id.member_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				MemberAdapter.ViewHolder holder = (MemberAdapter.ViewHolder) view.getTag();
				// The tap toggles the row's own check box, and the state is also written into
				// MemberAdapter's static checked-state map by position.
				holder.checkBox.toggle();
				MemberAdapter.getCheckedStates().put(position, holder.checkBox.isChecked());
				Integer uid = friends.get(position).info.userId;
				if (holder.checkBox.isChecked()) {
					selected.add(uid);
				} else {
					// uid is a boxed Integer, so this calls remove(Object) and drops that value;
					// an int here would be taken as a list index.
					selected.remove(uid);
				}
				// The button shows the running count, e.g. three picks read 确定(3).
				confirmButton.setText("确定(" + selected.size() + ")");
			}
		});

		// Assigned after the list listener is set; that listener reads it only on a tap, after
		// onCreate has finished.
		confirmButton = (Button) findViewById(R.id.btn_ok);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
	}

	private void confirm() {
		if (selected.isEmpty()) {
			Toast.makeText(this, "请选择好友", Toast.LENGTH_SHORT).show();
			return;
		}
		// e.g. picks 12 and 34 become "12,34".
		String ids = TextUtils.join(",", selected);
		String account = ChatService.getInstance(this).getUserInfo().name;
		// In create mode teamId 0 is sent as "0".
		new NetworkTasks.TeamOperationTask(handler, account, String.valueOf(teamId), teamId > 0 ? "adduser" : "create", ids).start();
	}

	/** The new team: stored with its members, then its chat opens. */
	private void created(TeamInfo team) {
		// The team is saved before its chat opens, and the ChatItem carries only the team
		// settings.
		NetworkTasks.saveTeam(team);
		ChatItem item = new ChatItem();
		item.type = ChatType.TEAM.getCode();
		item.team = new TeamItem();
		item.team.settings = team;
		startActivity(new Intent(this, ChatTeamActivity.class).putExtra("withitem", item));
		// finish removes the picker, so going back from the chat does not return to it.
		finish();
	}

	/** The server added ids (CSV): store them, tell the team, refresh the settings screen. */
	private void invited(String ids) {
		TeamStore store = TeamStore.getInstance(this);
		ContactDatabase userDb = ContactDatabase.getInstance(this);
		// The ids may carry spaces, e.g. "12, 34"; each part is trimmed before parsing.
		String[] uids = ids.split(",");
		String names = "";
		for (int i = 0; i < uids.length; i++) {
			int uid = Integer.parseInt(uids[i].trim());
			store.addMember(teamId, uid);
			// Names are joined with 、, e.g. two users give A、B.
			names += (i == 0 ? "" : "、") + userDb.getUserName(uid);
		}
		// The count grows by the number of ids the server returned, not the number picked.
		store.adjustMemberCount(teamId, uids.length);

		GroupRecord notice = new GroupRecord();
		notice.sequence = TimeUtils.currentTime();
		notice.title = "您邀请了" + names + "加入了群聊";
		notice.type = teamId;
		notice.uid = AppConfig.userSession.userId;
		notice.count = TeamNotifyType.INVITE_SOMEONE.getCode();
		notice.startTime = 1;
		notice.visible = false;
		notice.flag = MessageType.INNER_CHAT_MSG.getCode();
		notice.enabled = true;
		notice.note = ids;
		// The notice is inserted locally first; only a positive returned level leads to sending it
		// to the team and broadcasting it.
		int level = MessageStore.getInstance(this).insertTeamMessageAndNotify(notice);
		if (level > 0) {
			notice.level = level;
			// The copy sent to the team names the inviter by nickname, while the local notice
			// keeps the 您 wording for this user.
			GroupRecord teamNotice = notice.copy();
			teamNotice.title = AppConfig.userSession.nickName + "邀请了" + names + "加入了群聊";
			TeamChatService.getInstance(this).sendTeamMessage(teamNotice);
			// setPackage keeps the broadcast inside this app.
			Intent intent = new Intent("com.obvovik.ttstorage.COMMON_OBJECT_ACTION");
			intent.setPackage(getPackageName());
			intent.putExtra("object", notice);
			sendBroadcast(intent);
		}

		// Sent whether or not the notice was stored; the "updateteammember" extra tells the
		// receiver what changed.
		Intent update = new Intent("com.obvovik.ttstorage.DELETE_TEAMMEMBER_SEND_SETTING");
		update.setPackage(getPackageName());
		update.putExtra("message", "updateteammember");
		sendBroadcast(update);
		finish();
	}
}
