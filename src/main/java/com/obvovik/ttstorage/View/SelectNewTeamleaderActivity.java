/*
 * Lets the current leader pass a team on to another member. onCreate loads the team's members
 * without the current user and lists them without check boxes. Tapping a member opens a confirm
 * dialog, and OK starts a "setadmin" team operation that reports back to the handler. On code 12
 * the handler reads the new admin's id and saves it in TeamStore. It then broadcasts
 * COMMON_OBJECT_ACTION with the TeamInfo, shows a toast and closes the screen. Any other reply is
 * ignored and the screen stays open.
 */
package com.obvovik.ttstorage.View;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvovik.ttstorage.Base.BaseActivity;
import com.obvovik.ttstorage.Base.ContactItem;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.cache.TeamStore;
import com.obvovik.ttstorage.chat.ChatService;
import com.obvovik.ttstorage.chat.NetworkTasks;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.TeamInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands a team (extra "teamId", a numeric string) over to another member: pick one, confirm, and
 * the server's "setadmin" answer updates the cache and tells the open screens (COMMON_OBJECT_ACTION
 * with the TeamInfo).
 */
public class SelectNewTeamleaderActivity extends BaseActivity {
	/**
	 * Stays 0 when the "teamId" extra is missing. No members are loaded then.
	 */
	private int teamId = 0;
	private List<ContactItem> members = new ArrayList<ContactItem>();

	/**
	 * Created on the main thread, so handleMessage runs there and may touch views, toast and
	 * finish.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 12) {// 转让成功
				// msg.obj is read as text and trimmed, so " 42 " becomes 42. Text that is not a
				// number throws NumberFormatException here.
				int newAdmin = Integer.parseInt(msg.obj.toString().trim());
				TeamStore store = TeamStore.getInstance(SelectNewTeamleaderActivity.this);
				// The cache is updated before the lookup, so a cached team already holds the new
				// admin when it is read.
				store.setAdmin(teamId, newAdmin);
				TeamInfo team = store.findTeam(teamId);
				// A team not in the cache is broadcast as a bare TeamInfo with only id and adminId
				// set.
				if (team == null) {
					team = new TeamInfo();
					team.id = teamId;
				}
				team.adminId = newAdmin;
				Intent intent = new Intent("com.obvovik.ttstorage.COMMON_OBJECT_ACTION");
				intent.putExtra("object", team);
				sendBroadcast(intent);
				Toast.makeText(SelectNewTeamleaderActivity.this, "群主已转让", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_member_list);
		((TextView) findViewById(R.id.txtTitle)).setText("选择新群主");
		((LinearLayout) findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String id = getIntent().getStringExtra("teamId");
		// Without an id the list stays empty and teamId stays 0.
		if (!TextUtils.isEmpty(id)) {
			teamId = Integer.parseInt(id);
			for (ContactItem item : TeamMemberListActivity.loadMembers(this, teamId)) {
				// The current user is left out, so the team can only pass to someone else.
				if (item.info.userId != AppConfig.userSession.userId) {
					members.add(item);
				}
			}
		}
		// Building this adapter also clears MemberAdapter's shared checked map. Rows are only
		// tapped here, never checked.
		MemberAdapter adapter = new MemberAdapter(this, members);
		adapter.checkable = false;
		ListView listView = (ListView) findViewById(R.id.member_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				// The position indexes members, the same list the adapter shows.
				confirm(members.get(position));
			}
		});
	}

	private void confirm(final ContactItem member) {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		// show() comes first. The window's content is replaced only after the dialog has built its
		// own layout, which would otherwise cover it.
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_confirm);
		((TextView) window.findViewById(R.id.title)).setText("确定选择" + MemberAdapter.displayName(member) + "为新群主？");
		((Button) window.findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes before the request starts, so OK cannot be pressed twice in
				// the same dialog.
				dialog.cancel();
				String account = ChatService.getInstance(SelectNewTeamleaderActivity.this).getUserInfo().name;
				// Sends the user's account name, the team id, the "setadmin" operation and the
				// chosen member's id. The reply arrives in handler, where code 12 means success.
				new NetworkTasks.TeamOperationTask(handler, account, String.valueOf(teamId), "setadmin",
						String.valueOf(member.info.userId)).start();
			}
		});
		((Button) window.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}
}
