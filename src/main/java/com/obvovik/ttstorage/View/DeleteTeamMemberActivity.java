/*
 * Lets the team owner pick members to remove from a team. Members come from TeamStore by the team
 * id extra, and a background thread fills their avatars, then posts message 2 so the handler
 * redraws the list. Typing filters the list by name or pinyin, and row clicks keep selectedIds and
 * the checked count in step. Confirm checks ownership, then deleteSelected starts a removeuser
 * task. Handler case 1 then updates the store, records and sends a removal notice, adjusts the
 * member count, broadcasts team updates and closes the screen.
 */
package com.obvovik.ttstorage.View;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvovik.ttstorage.Base.BaseActivity;
import com.obvovik.ttstorage.Base.TeamItem;
import com.obvovik.ttstorage.Base.ContactItem;
import com.obvovik.ttstorage.Base.SearchEditText;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.Utils.PinyinComparator;
import com.obvovik.ttstorage.cache.TeamStore;
import com.obvovik.ttstorage.cache.AvatarLoader;
import com.obvovik.ttstorage.cache.ContactDatabase;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.GroupRecord;
import com.obvovik.ttstorage.constants.MessageType;
import com.obvovik.ttstorage.constants.TeamInfo;
import com.obvovik.ttstorage.constants.TeamNotifyType;
import com.obvovik.ttstorage.chat.ChatService;
import com.obvovik.ttstorage.chat.MessageStore;
import com.obvovik.ttstorage.chat.TeamChatService;
import com.obvovik.ttstorage.chat.NetworkTasks.TeamOperationTask;
import com.obvovik.utils.Utils.PinyinUtils;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 * 删除群成员 
 *
 *
 */
public class DeleteTeamMemberActivity extends BaseActivity implements
		TextWatcher {
	public PinyinComparator pinyinComparator = new PinyinComparator();
	
	private TextView titleText;
	private ListView listView;
	private LinearLayout confirmLayout; // 确定
	private TextView checkedCountText; // 勾选数量
	private SearchEditText searchEdit; // 搜索

	private Context context;

	/**
	 * The team id is parsed from the string extra "teamId". It stays 0 when the extra is missing,
	 * and members then stays an empty list.
	 */
	private int teamId = 0;
	private int checkedCount = 0;
	private MemberAdapter adapter;
	private ContactDatabase userDb;
	public final int ownerRole = 2;
	List<ContactItem> members = new ArrayList<ContactItem>();

	/**
	 * Holds the user ids of checked rows as strings, added and removed by the row click listener.
	 * deleteSelected drops your own id from it, and the handler later uses what remains for the
	 * notice names and the member count change.
	 */
	public List<String> selectedIds = new ArrayList<String>();
	private String currentUser = "";

	/**
	 * This is set once any text has been typed and is never cleared, even when the field is
	 * emptied again. After that, row clicks read the id from the adapter's item instead of from
	 * members by position.
	 */
	private boolean isFiltered = false;

	private AvatarLoader avatarLoader = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delteammember);
		context = this;

		currentUser = ChatService
				.getInstance(context).getUserInfo().name;
		
		userDb = ContactDatabase.getInstance(context);
		
		avatarLoader = AvatarLoader.getInstance(context);

		titleText = (TextView) findViewById(R.id.txtTitle);
		titleText.setText("删除群成员");
		listView = (ListView) findViewById(R.id.select_deletemember_list);
		confirmLayout = (LinearLayout) findViewById(R.id.btn_ok);
		checkedCountText = (TextView) findViewById(R.id.tv_checked);
		searchEdit = (SearchEditText) findViewById(R.id.txt_deletemember_edit);
		searchEdit.addTextChangedListener(this);

		LinearLayout backLayout = (LinearLayout) findViewById(R.id.btnBack);
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 点击确定按钮
		confirmLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 如果不是群主，提示“暂不支持移除群友”
				if (TeamStore.getInstance(
						context).getTeamOwner(teamId) == AppConfig.userSession.userId) {
					deleteSelected();
				} else {
					showNotOwnerDialog();
				}

			}
		});

		// 获取数据
		Intent intent = getIntent();
		if (intent != null) {
			if (!TextUtils.isEmpty(intent.getStringExtra("teamId"))) {
				// Members are loaded synchronously here; their avatars load afterwards on a thread
				// that posts message 2 when done.
				this.teamId = Integer.valueOf(intent.getStringExtra("teamId"));
				// 查出群成员数据
				members = TeamStore.getInstance(
						context).getMembers(teamId);

				// 后台加载成员数据
				AvatarLoadThread avatarLoad = new AvatarLoadThread();
				avatarLoad.start();

			}
		}

		initAdapter();
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		try {
			filterMembers(s.toString());
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 */
	private void filterMembers(String filterStr) throws BadHanyuPinyinOutputFormatCombination {
		// With empty input, the full members list is shown again as the same list object, not a
		// copy. Otherwise a member matches when the input occurs in nickname plus user name, or
		// when that name's pinyin starts with the input as typed or upper-cased.
		List<ContactItem> filteredList = new ArrayList<ContactItem>();

		if (TextUtils.isEmpty(filterStr)) {
			filteredList = members;
		} else {
			filteredList.clear();
			for (ContactItem member : members) {
				String name = member.info.nickName
						+ member.info.userName;
				if (name.indexOf(filterStr.toString()) != -1
						|| PinyinUtils.getPinyin(name).startsWith(
								filterStr.toString())
						|| PinyinUtils.getPinyin(name).startsWith(
								filterStr.toUpperCase().toString())) {
					filteredList.add(member);
				}
			}
			isFiltered = true;
		}
		if (filteredList != null) {
			adapter.updateList(filteredList);
		}
	}

	// 不是群主时，显示提示
	private void showNotOwnerDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_confirm_delmember);
		Button submit = (Button) window.findViewById(R.id.btn_ok);

		TextView txtTitle = (TextView) window.findViewById(R.id.title);
		txtTitle.setText("您不是群主，暂不支持移除群友");

		submit.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("ShowToast")
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	// 移除群成员
	public void deleteSelected() {

		String memberIds = "";

		// Your own id is skipped with a toast and leaves the selection, so the notice and the member
		// count name only those removed; the other ids are joined by commas, for example 5, 7, 9
		// gives "5,7,9". With nothing selected, the task still starts with an empty string.
		for (int i = 0; i < selectedIds.size(); i++) {
			if (AppConfig.userSession.userId == Integer
					.parseInt(selectedIds.get(i))) {
				Toast.makeText(context, "您不能删除自己", Toast.LENGTH_SHORT).show();
				selectedIds.remove(i--);
			} else {
				if (i + 1 == selectedIds.size()) {
					memberIds += selectedIds.get(i);
				} else {
					memberIds += selectedIds.get(i) + ",";
				}
			}
		}
		// 自己的id排在最后时，去掉前一个id后面多出的逗号
		if (memberIds.endsWith(",")) {
			memberIds = memberIds.substring(0, memberIds.length() - 1);
		}
		// The handler passed in is the one whose case 1 handles the removed ids; the team id
		// travels as text along with the current user's name and the joined ids.
		TeamOperationTask removeTask = new TeamOperationTask(
				handler, currentUser, String.valueOf(teamId),
				"removeuser", memberIds);
		removeTask.start();
	}

	private void initAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new MemberAdapter(this, members);
			this.listView.setAdapter(this.adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// A click toggles the row's checkbox and records its state by position in the
					// adapter's shared map. It then adds or removes the user id and updates the
					// confirm label; for example, checking three rows shows 确定(3).
					MemberAdapter.ViewHolder holder = (MemberAdapter.ViewHolder) view
							.getTag();
					ContactItem item = (ContactItem) adapter.getItem(position);
					if (item != null) {
						holder.checkBox.toggle();
						MemberAdapter.getCheckedStates().put(position,
								holder.checkBox.isChecked());

						if (holder.checkBox != null) {
							if (holder.checkBox.isChecked()) {
								// Before any filtering, the position indexes members directly.
								// After filtering, positions refer to the filtered list, so the id
								// comes from the adapter item.
								if (isFiltered) {
									selectedIds.add(Integer
											.toString(item.info.userId));
								} else {
									selectedIds
											.add(Integer
													.toString(members
															.get(position).info.userId));
								}
								checkedCount++;
								checkedCountText.setText("确定("
										+ checkedCount + ")");
								checkedCountText
										.setTextColor(-11625732);
							} else {
								if (isFiltered) {
									selectedIds.remove(Integer
											.toString(item.info.userId));
								} else {
									selectedIds
											.remove(Integer
													.toString(members
															.get(position).info.userId));
								}
								checkedCount--;
								checkedCountText.setText("确定("
										+ checkedCount + ")");
								checkedCountText
										.setTextColor(-11625732);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * 后台加载群成员数据，完成后刷新列表
	 */
	public class AvatarLoadThread extends Thread {
		@Override
		public void run() {
			// Each member's avatar bytes are fetched on this thread. Message 2 is then sent so the
			// list is redrawn on the thread that owns the handler.
			for (int i = 0; i < members.size(); i++) {
				members.get(i).avatar = avatarLoader.loadAvatarBytes(
						members.get(i).info.userName,
						members.get(i).info.avatarUrl);
			}

			Message message = new Message();
			message.what = 2;
			message.obj = "";
			handler.sendMessage(message);
		}
	}

	/**
	 * The handler is created with the no-argument constructor while the activity is being built,
	 * so it runs on the main thread's looper. Case 1 finishes a removal, and case 2 refreshes the
	 * list after avatars load.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// obj carries the removed ids as text; they update the store and are kept in the
				// notice's note.
				String removedIds = msg.obj.toString();

				// 刷新team
				TeamStore
						.getInstance(context)
						.removeMembers(teamId, removedIds);

				// 增加提示信息
				String names = "";
				// Names are looked up for the ids left in selectedIds, which no longer holds your
				// own id. They are joined by "、", so ids 5 and 7 give user 5's name, then "、",
				// then user 7's name.
				for (int i = 0; i < selectedIds.size(); i++) {
					if (i + 1 == selectedIds.size()) {
						names += userDb.getUserName(Integer.parseInt(selectedIds
								.get(i)));
					} else {
						names += userDb.getUserName(Integer.parseInt(selectedIds
								.get(i)))
								+ "、";
					}
				}
				
				// 更新数据库
				GroupRecord notice = new GroupRecord();
				// The sequence is the current time in whole seconds.
				notice.sequence = (int) (new Date().getTime() / 1000);
				notice.title = "您从群聊中移除了" + names;
				// In this record, type carries the team id, uid carries the acting user's id,
				// and count carries the notify code.
				notice.type = teamId;
				notice.uid = AppConfig.userSession.userId;
				notice.count = TeamNotifyType.REMOVE_SOMEONE
						.getCode();
				notice.startTime = 1;
				notice.visible = false;
				notice.flag = MessageType.INNER_CHAT_MSG
						.getCode();
				notice.enabled = true;
				notice.note = removedIds;

				// The team message and the chat-record broadcast happen only when the insert
				// returns a level above zero. The copy sent to the team carries that level and a
				// title naming who removed whom.
				int newLevel = MessageStore.getInstance(context)
						.insertTeamMessageAndNotify(notice);
				if (newLevel > 0) {
					notice.level = newLevel;

					// 发送群消息
					GroupRecord teamNotice = notice.copy();
					teamNotice.title = AppConfig.userSession.nickName
								+ "将" + names + "移除了群聊";

					TeamChatService teamService = TeamChatService
							.getInstance(context);
					teamService.sendTeamMessage(teamNotice);

					// 通知更新聊天记录表
					Intent intent = new Intent("com.obvovik.ttstorage.COMMON_OBJECT_ACTION");
					// setPackage keeps each of these broadcasts inside this app's package.
					intent.setPackage(context.getPackageName());
					intent.putExtra("object", notice);
					context.sendBroadcast(intent);
				}
				
				// The member count drops by the number removed, for example -2 for two ids. The
				// refreshed team is then broadcast as a TeamItem, and a setting broadcast with
				// "updateteammember" follows before this screen closes.
				TeamStore
						.getInstance(context)
						.adjustMemberCount(teamId, 0 - selectedIds.size());
				
				//刷新team
				TeamInfo teamInfo = TeamStore.getInstance(context)
						.findTeam(teamId);
				
				TeamItem session = new TeamItem();
				session.settings = teamInfo;
				Intent updateIntent = new Intent(
						"com.obvovik.ttstorage.TEAM_UPDATE_ITEM");
				updateIntent.setPackage(context.getPackageName());
				updateIntent.putExtra("object", session);
				context.sendBroadcast(updateIntent);

				Intent settingIntent = new Intent(
						"com.obvovik.ttstorage.DELETE_TEAMMEMBER_SEND_SETTING");
				settingIntent.setPackage(context.getPackageName());
				settingIntent.putExtra("message", "updateteammember");
				context.sendBroadcast(settingIntent);

				finish();

				break;
			case 2:// 后台加载完成，刷新列表
				// onCreate has already created the adapter by this point, so this call only
				// notifies it to redraw with the avatars, while holding the members lock.
				synchronized (members) {
					initAdapter();
				}
				break;
			default:
				break;
			}
		}
	};
	

}
