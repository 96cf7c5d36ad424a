/*
 * Shows the settings screen of a team chat and carries out the team actions chosen there:
 * renaming, editing the intro, do-not-disturb, quitting and dissolving. onCreate reads the
 * ChatItem passed in, fills the views from it and from TeamStore, and starts network tasks whose
 * results come back as messages to handler. handler saves each result to TeamStore,
 * ContactDatabase or MessageStore, updates the views and broadcasts the change to other screens.
 * TeamInfoReceiver reacts to broadcasts from elsewhere, and also finishes the dissolve flow once
 * the dissolve notice has been sent. Everything works on the shared teamItem, so it must be set
 * before any handler message or broadcast arrives.
 */
package com.obvovik.ttstorage.View;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obvovik.ttstorage.Base.BaseActivity;
import com.obvovik.ttstorage.Base.TeamItem;
import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.Base.ContactItem;
import com.obvovik.ttstorage.Base.ExpandGridView;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.Utils.QRCodeUtil;
import com.obvovik.ttstorage.cache.TeamStore;
import com.obvovik.ttstorage.cache.AvatarLoader;
import com.obvovik.ttstorage.cache.ContactDatabase;
import com.obvovik.ttstorage.chat.ChatService;
import com.obvovik.ttstorage.chat.MessageStore;
import com.obvovik.ttstorage.chat.NetworkTasks;
import com.obvovik.ttstorage.chat.TeamChatService;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ChatType;
import com.obvovik.ttstorage.constants.ContactType;
import com.obvovik.ttstorage.constants.ExtendedInfo;
import com.obvovik.ttstorage.constants.GroupRecord;
import com.obvovik.ttstorage.constants.MessageType;
import com.obvovik.ttstorage.constants.TeamInfo;
import com.obvovik.ttstorage.constants.TeamNotifyType;
import com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD;
import com.obvovik.utils.Utils.BitmapConverter;
import com.obvovik.utils.Utils.BitmapUtils;
import com.obvovik.utils.Utils.FileUtils;
import com.obvovik.utils.Utils.TimeUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Also its own click listener; onClick dispatches on the id of the clicked view, so every view
 * given this listener needs a case there.
 */
public class ChatRoomSettingActivity extends BaseActivity implements View.OnClickListener
{
	/* 界面顶部 */
	private TextView titleText;
	private LinearLayout backButton;

	/* 界面中部 */
	private TextView teamNameText;
	private TextView memberCountText;
	private RelativeLayout changeNameLayout;
	private TextView groupNameText;
	private TextView groupIntroText;
	private RelativeLayout qrCodeLayout;
	private RelativeLayout reportLayout;
	private RelativeLayout selectLeaderLayout;
	private RelativeLayout disbandLayout;
	private RelativeLayout verifyLayout;
	private ExpandGridView memberGrid;
	/**
	 * Added to the team id only for display. For example, team id 5 is shown as "name(65540)",
	 * because 0xFFFF is 65535.
	 */
	public static final int ID_OFFSET = 0xFFFF;
	private ImageView arrowImage;
	private ImageView avatarImage;
	private ToggleButton disturbToggle;
	private Button exitButton;
	private String newName;
	private String newIntro;
	/**
	 * Intro as loaded from TeamStore in refreshTeamInfo; it is passed to the editor as the
	 * starting text, so the editor sees the stored value even when the label shows a placeholder.
	 */
	private String savedIntro;
	private int memberCount;
	/**
	 * Counts the non-admin members placed in the grid by loadMembers; it is capped at 2.
	 */
	private int shownMemberCount;
	private Button actionButton;
	boolean firstShow = true;
	public static final int REQUEST_MODIFY_NAME = 2;
	public static final int REQUEST_MODIFY_INTRO = 3;
	public static final int MSG_REFRESH_MEMBERS = 4;

	private String currentAccount = "";
	private Context context;
	private SVProgressHUD progressHud;
	/**
	 * Set from the "withitem" extra; handler, the receiver and the adapter all dereference it
	 * without null checks.
	 */
	public ChatItem teamItem;
	private ContactDatabase userDb;
	private AvatarLoader avatarCache;
	private MessageStore messageStore;
	private TeamInfoReceiver teamReceiver;
	private ProgressDialog progressDialog;
	private MemberGridAdapter memberAdapter;
	private Dialog reportDialog;
	// 二维码
	private ImageView qrCodeImage;
	// 是否已由本界面发送解散群消息（退出群界面的解散由它自己请求）
	private boolean dissolvePending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_teamchatsetting_activity);
		context = this;
		// The account name from ChatService is sent as the caller with every NetworkTasks request
		// this screen makes.
		currentAccount = ChatService.getInstance(context).getUserInfo().name;
		userDb = ContactDatabase.getInstance(context);
		avatarCache = AvatarLoader.getInstance(context);
		messageStore = MessageStore.getInstance(context);
		progressHud = new SVProgressHUD(context);
		// Views must be looked up before the intent is read, because the avatar and QR images are
		// filled straight after.
		initViews();
		Intent comingIntent = getIntent();
		if (comingIntent != null) {
			teamItem = (ChatItem) comingIntent.getSerializableExtra("withitem");
			if (teamItem != null) {
				if (teamItem.team.payload != null) {
					avatarImage.setImageBitmap(BitmapUtils.toBitmap(teamItem.team.payload));
				}
				Bitmap bitmap = QRCodeUtil.createTeamQRCode(teamItem.team.settings.id);
				if (bitmap != null) {
					qrCodeImage.setImageBitmap(bitmap);
				}
				// Runs before bindListeners, so the initial disturbToggle.setChecked does not
				// reach disturbListener and sends no nodisturb request.
				refreshTeamInfo();
				// Both tasks report through handler; the fresh TeamInfo replaces
				// teamItem.team.settings, and the member list is parsed, stored and shown in the
				// grid.
				new NetworkTasks.TeamInfoTask(teamItem.team.settings.id, context, handler).start();
				new NetworkTasks.TeamMembersTask(handler, currentAccount, "" + teamItem.team.settings.id).start();
			}
		}
		registerTeamReceiver();
		bindListeners();
	}

	// 更新群信息
	private void refreshTeamInfo()
	{
		// Also called from handler after a fresh TeamInfo arrives; at that point listeners are
		// bound, so a changed noDisturb value fires disturbListener and sends a request.
		groupNameText.setText(teamItem.team.settings.name);
		teamNameText.setText(teamItem.team.settings.name + "(" + (ID_OFFSET + teamItem.team.settings.id) + ")");
		// The intro comes from the stored team, not from teamItem, so it shows what the last
		// saveTeamInfo or updateTeamIntro wrote.
		savedIntro = TeamStore.getInstance(context).loadTeam(teamItem.team.settings.id).settings.sign;
		if (AppConfig.userSession.userId == teamItem.team.settings.adminId) {
			if (TextUtils.isEmpty(savedIntro)) {
				groupIntroText.setText("点击这里可以设置群介绍");
			} else {
				groupIntroText.setText(savedIntro);
			}
		} else {
			groupIntroText.setText(savedIntro);
		}
		disturbToggle.setChecked(teamItem.team.settings.noDisturb);
		// For a non-admin the intro set above is replaced by an empty string here, so only the
		// admin sees intro text, and admin-only rows are hidden.
		if (AppConfig.userSession.userId != teamItem.team.settings.adminId) {
			changeNameLayout.setVisibility(View.GONE);
			verifyLayout.setVisibility(View.GONE);
			selectLeaderLayout.setVisibility(View.GONE);
			disbandLayout.setVisibility(View.GONE);
			groupIntroText.setEnabled(false);
			groupIntroText.setText("");
		}
	}

	private void initViews()
	{
		progressDialog = new ProgressDialog(this);
		// The click listener is attached to a second lookup of the same view; backButton itself is
		// not used again.
		backButton = (LinearLayout) findViewById(R.id.btnBack);
		((LinearLayout) findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		titleText = (TextView) findViewById(R.id.txtTitle);
		titleText.setText("群信息");
		teamNameText = (TextView) findViewById(R.id.tv_teamusername);
		memberCountText = (TextView) findViewById(R.id.tv_grouptotal);
		memberGrid = (ExpandGridView) findViewById(R.id.gridview);
		changeNameLayout = (RelativeLayout) findViewById(R.id.re_change_groupname);
		groupNameText = (TextView) findViewById(R.id.tv_change_groupname);
		groupIntroText = (TextView) findViewById(R.id.tv_group_present);
		qrCodeLayout = (RelativeLayout) findViewById(R.id.re_qr_code);
		reportLayout = (RelativeLayout) findViewById(R.id.re_dialog_report);
		disturbToggle = (ToggleButton) findViewById(R.id.tgbtndisturb);
		selectLeaderLayout = (RelativeLayout) findViewById(R.id.re_select_new_groupleader);
		disbandLayout = (RelativeLayout) findViewById(R.id.re_disband_group);
		exitButton = (Button) findViewById(R.id.btn_exit_grp);
		verifyLayout = (RelativeLayout) findViewById(R.id.re_addteam_verify);
		arrowImage = (ImageView) findViewById(R.id.iv_arrow);
		avatarImage = (ImageView) findViewById(R.id.iv_group_avatar);
		qrCodeImage = (ImageView) findViewById(R.id.iv_avatar_qr_code);
	}

	@Override
	protected void onDestroy()
	{
		// The receiver is only null when onCreate never reached registration.
		if (teamReceiver != null) {
			unregisterReceiver(teamReceiver);
		}
		// 删除本人未完成解散时留下的解散通知（没有群时无通知可删）
		if (teamItem != null) {
			// A result of 0 means the team has no stored message, so nothing is deleted.
			int level = messageStore.getLastMessageId(teamItem.team.settings.id);
			if (level != 0) {
				messageStore.deleteTeamMessage(level);
			}
		}
		super.onDestroy();
	}

	public void registerTeamReceiver()
	{
		teamReceiver = new TeamInfoReceiver();
		IntentFilter filter = new IntentFilter();
		// Priority 1000 only affects ordered broadcasts, where this receiver is among the first to
		// run.
		filter.setPriority(1000);
		filter.addAction("com.obvovik.ttstorage.DELETE_TEAMMEMBER_SEND_SETTING");
		filter.addAction("com.obvovik.ttstorage.COMMON_OBJECT_ACTION");
		filter.addAction("com.obvovik.TEAM_AVATAR_UPDATE");
		filter.addAction("com.obvovik.ttstorage.FRIEND_DATA_READY");
		filter.addAction("com.obvovik.ttstorage.TEAM_DATA_READY");
		filter.addAction("com.obvovik.ttstorage.TEAM_DISSOLVED_NOTICE_FINISH");
		filter.addAction("com.obvovik.ttstorage.CHAT_SEND_RESULT_RECEIVED_ACTION");
		// From Android 13 a dynamic receiver must declare whether it is exported; older versions
		// instead require senders to hold the package-scoped permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(teamReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(teamReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	private void bindListeners()
	{
		changeNameLayout.setOnClickListener(this);
		groupIntroText.setOnClickListener(this);
		reportLayout.setOnClickListener(this);
		selectLeaderLayout.setOnClickListener(this);
		// The verify row is hidden for everyone, not only for non-admins as in refreshTeamInfo, so
		// it never takes clicks.
		verifyLayout.setVisibility(View.GONE);
		disbandLayout.setOnClickListener(this);
		exitButton.setOnClickListener(this);
		qrCodeLayout.setOnClickListener(this);
		arrowImage.setOnClickListener(this);
		avatarImage.setOnClickListener(this);
		disturbToggle.setOnCheckedChangeListener(disturbListener);
	}

	/**
	 * Rebuilds the grid from stored members as: admin first, then at most two other members, then
	 * an add cell and a delete cell. For example, a team of admin plus four members gives admin,
	 * two members, add, delete, which is five cells.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void loadMembers()
	{
		// 获取群成员
		List<ContactItem> members = TeamStore.getInstance(context).getMembers(teamItem.team.settings.id);
		List<ContactItem> gridItems = new ArrayList<ContactItem>();
		ContactItem adminItem = new ContactItem();
		// The admin is looked up in ContactDatabase rather than taken from the member list, so the
		// admin cell shows even when the member list is empty.
		adminItem.info = ContactDatabase.getInstance(context).findUser(teamItem.team.settings.adminId);
		// Only when the current user is the admin is the avatar read from the local avatar file;
		// the adapter then uses these bytes instead of the avatar cache.
		if (AppConfig.userSession.userId == teamItem.team.settings.adminId) {
			String avatarFile = FileUtils.getFilePath(FileUtils.avatarDir, AppConfig.userSession.userName);
			File avatar = new File(avatarFile);
			if (avatar.exists()) {
				Bitmap userAvatar = BitmapFactory.decodeFile(avatarFile);
				adminItem.avatar = BitmapUtils.bitmapToBytes(userAvatar);
			}
		}
		gridItems.add(adminItem);
		shownMemberCount = 0;
		for (int i = 0; i < members.size(); i++) {
			// Skipping the admin here keeps the admin from appearing twice, since the admin was
			// already added as the first cell.
			if (members.get(i).info.userId != teamItem.team.settings.adminId) {
				ContactItem memberItem = new ContactItem();
				memberItem.info = members.get(i).info;
				gridItems.add(memberItem);
				shownMemberCount++;
				if (shownMemberCount >= 2) {
					break;
				}
			}
		}
		ContactItem addItem = new ContactItem();
		// The adapter chooses the add and delete cells by position, the last two, not by these
		// userId values.
		addItem.info.nickName = "plus";
		addItem.info.userId = -2;
		gridItems.add(addItem);
		ContactItem delItem = new ContactItem();
		delItem.info.nickName = "plus";
		delItem.info.userId = -1;
		gridItems.add(delItem);
		memberAdapter = new MemberGridAdapter(this, gridItems);
		memberGrid.setAdapter(memberAdapter);
		// A touch-down while selectionMode is on only leaves that mode and consumes the event;
		// otherwise the event goes on to the grid.
		memberGrid.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (memberAdapter.selectionMode) {
						memberAdapter.selectionMode = false;
						memberAdapter.notifyDataSetChanged();
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled edits are ignored completely, and super is called only for RESULT_OK.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_MODIFY_NAME :
				if (data != null) {
					Bundle extras = data.getExtras();
					// If data is null, newName keeps its earlier value, and that value is what
					// gets sent.
					newName = extras.getString("result");
				}
				// The label is not changed here; it is updated when handler gets the success
				// message carrying the new name.
				new NetworkTasks.TeamOperationTask(handler, currentAccount, String.valueOf(teamItem.team.settings.id), "modname", newName).start();
				break;

			case REQUEST_MODIFY_INTRO :
				if (data != null) {
					Bundle extras = data.getExtras();
					newIntro = extras.getString("result");
				}
				new NetworkTasks.TeamOperationTask(handler, currentAccount, String.valueOf(teamItem.team.settings.id), "modintro", newIntro).start();
				break;

			default :
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v)
	{
		Intent intent = null;
		switch (v.getId()) {
		case R.id.iv_group_avatar :
			// A non-admin gets the read-only preview, and the chat item is only attached for team
			// chats; the admin gets the editable preview, only for team chats.
			if (AppConfig.userSession.userId != teamItem.team.settings.adminId) {
				intent = new Intent(context, ProfileAvatarPrevActivity.class);
				if (teamItem.type == ChatType.TEAM.getCode()) {
					intent.putExtra("profileavatar", teamItem);
				}
				startActivity(intent);
			} else {
				if (teamItem.type == ChatType.TEAM.getCode()) {
					intent = new Intent(context, AvatarPreviewActivity.class);
					intent.putExtra("withitem", teamItem);
					startActivity(intent);
				}
			}
			break;

		case R.id.tv_group_present :
			intent = new Intent(this, ChangeTeamNameActivity.class);
			// The same editor activity serves both name and intro; groupChangeType tells it which
			// one, and the request code tells onActivityResult which operation to send.
			intent.putExtra("groupChangeType", ChangeTeamNameActivity.TYPE_GROUP_INTRO);
			intent.putExtra("outputgroupname", savedIntro);
			startActivityForResult(intent, REQUEST_MODIFY_INTRO);
			break;

		case R.id.re_change_groupname :
			intent = new Intent(this, ChangeTeamNameActivity.class);
			intent.putExtra("groupChangeType", ChangeTeamNameActivity.TYPE_GROUP_NAME);
			intent.putExtra("outputgroupname", teamItem.team.settings.name);
			startActivityForResult(intent, REQUEST_MODIFY_NAME);
			break;
		case R.id.iv_arrow :
			startActivity(new Intent(this, TeamMemberListActivity.class).putExtra("teamId", String.valueOf(teamItem.team.settings.id)));
			break;
		case R.id.re_qr_code :
			// 群聊跳转二维码
			intent = new Intent(this, TeamQRCodeCreateActivity.class);
			intent.putExtra("qrteamact", "" + ContactType.TEAM.getCode());
			intent.putExtra("qrteamid", "" + teamItem.team.settings.id);
			startActivity(intent);
			break;
		case R.id.re_select_new_groupleader :
			startActivity(new Intent(this, SelectNewTeamleaderActivity.class).putExtra("teamId", String.valueOf(teamItem.team.settings.id)));
			break;

		case R.id.re_disband_group :
			showDissolveDialog();
			break;

		case R.id.re_dialog_report :
			showReportDialog();
			break;

		case R.id.btn_exit_grp :
			// An admin cannot quit from a dialog and is sent to ExitsTeamActivity with the team
			// and admin ids instead.
			if (AppConfig.userSession.userId != teamItem.team.settings.adminId) {
				showQuitDialog();
			} else {
				startActivity(new Intent(this, ExitsTeamActivity.class).putExtra("teamId", String.valueOf(teamItem.team.settings.id)).putExtra("adminid", String.valueOf(teamItem.team.settings.adminId)));
			}
			break;

		default :
			break;
		}

	}

	/**
	 * Turns the flag into the "1"/"0" strings used both in the nodisturb request and in
	 * TeamStore.updateNoDisturb.
	 */
	public String booleanToFlag(Boolean boolValue)
	{
		if (boolValue) {
			return "1";
		} else {
			return "0";
		}
	}

	private CompoundButton.OnCheckedChangeListener disturbListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked)
		{
			switch (button.getId()) {
			case R.id.tgbtndisturb :
				// Both branches set the local flag before sending, so when handler later gets the
				// success message it persists the value already held in teamItem.
				if (isChecked) {
					disturbToggle.setChecked(true);
					teamItem.team.settings.noDisturb = true;
					new NetworkTasks.TeamOperationTask(handler, currentAccount, String.valueOf(teamItem.team.settings.id), "nodisturb", booleanToFlag(teamItem.team.settings.noDisturb)).start();
				} else {
					disturbToggle.setChecked(false);
					teamItem.team.settings.noDisturb = false;
					new NetworkTasks.TeamOperationTask(handler, currentAccount, String.valueOf(teamItem.team.settings.id), "nodisturb", booleanToFlag(teamItem.team.settings.noDisturb)).start();
				}
				break;

			default :
				break;
			}
		}
	};

	public void showQuitDialog()
	{
		// The dialog is shown before its window content is replaced, because the window and its
		// views are needed for setContentView and findViewById.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_confirm);
		Button ok = (Button) window.findViewById(R.id.btn_ok);
		TextView messageText = (TextView) window.findViewById(R.id.title);
		messageText.setText("您将退出(" + teamItem.team.settings.name + "),您的退群通知仅管理员可见");
		ok.setOnClickListener(new View.OnClickListener()
		{
			@SuppressLint("ShowToast")
			public void onClick(View v)
			{
				dialog.cancel();
				// The quit request names the current user; on success handler records a quit
				// notice, clears the team locally and closes the screen.
				new NetworkTasks.TeamOperationTask(handler, currentAccount, String.valueOf(teamItem.team.settings.id), "removeuser", "" + AppConfig.userSession.userId).start();
			}
		});
		Button cancel = (Button) window.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.cancel();

			}
		});
	}

	public void showDissolveDialog()
	{
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_confirm);
		Button ok = (Button) window.findViewById(R.id.btn_ok);
		TextView messageText = (TextView) window.findViewById(R.id.title);
		messageText.setText("解散后您将失去和群友的联系，多群主需其他群主同意，确认要解散吗？");
		ok.setOnClickListener(new View.OnClickListener()
		{
			@SuppressLint("ShowToast")
			public void onClick(View v)
			{
				dialog.cancel();
				// 群解散菊花转
				progressHud.show();
				dissolveTeam();
			}
		});
		Button cancel = (Button) window.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.cancel();
			}
		});

	}

	/**
	 * Dissolving runs in two stages: a dissolve notice is stored and sent to the team first, and
	 * only when its send result comes back does the receiver request the server-side dissolve.
	 */
	private void dissolveTeam()
	{
		GroupRecord dissolvedRecord = new GroupRecord();
		dissolvedRecord.sequence = TimeUtils.currentTime();
		dissolvedRecord.title = "您将群组解散了";
		dissolvedRecord.type = teamItem.team.settings.id;
		dissolvedRecord.uid = AppConfig.userSession.userId;
		dissolvedRecord.count = TeamNotifyType.TEAM_DISSOLVED.getCode();
		// The local copy carries a first-person title, while the copy sent below carries the
		// user's nickname so that other members see who dissolved the team.
		dissolvedRecord.startTime = 1;
		dissolvedRecord.visible = false;
		dissolvedRecord.flag = MessageType.INNER_CHAT_MSG.getCode();
		dissolvedRecord.enabled = true;
		int level = messageStore.insertTeamMessage(dissolvedRecord);
		// A positive level is the id the stored message received; on a non-positive level nothing
		// is sent and dissolvePending stays false.
		if (level > 0) {
			dissolvedRecord.level = level;
			GroupRecord dissolvedMessage = dissolvedRecord.copy();
			dissolvedMessage.title = AppConfig.userSession.nickName + "将群组解散了";
			// Set before sending so that the send-result broadcast, which may arrive at any time
			// after, can be matched to this notice.
			dissolvePending = true;
			TeamChatService.getInstance(context).sendTeamMessage(dissolvedMessage);
		}
	}

	/**
	 * Created with no Looper argument, so it is bound to the main thread that builds the activity,
	 * and handleMessage can change views directly.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
			case 10030 :
				// The fresh settings are saved, replace teamItem's, queue the team avatar for
				// loading and redraw the header.
				if (msg.obj instanceof TeamInfo) {
					TeamInfo teamInfo = (TeamInfo) msg.obj;
					if (teamInfo != null) {
						TeamStore.getInstance(context).saveTeamInfo(teamInfo);
						teamItem.team.settings = teamInfo;
						avatarCache.queueTeam(teamItem.team);
						refreshTeamInfo();
					}
				}
				break;

			case 1 :
				GroupRecord quitRecord = new GroupRecord();
				// Milliseconds divided by 1000 and truncated to an int give the sequence in whole
				// seconds.
				quitRecord.sequence = (int) (new Date().getTime() / 1000L);
				quitRecord.type = teamItem.team.settings.id;
				quitRecord.uid = AppConfig.userSession.userId;
				quitRecord.count = TeamNotifyType.USER_QUIT.getCode();
				quitRecord.startTime = 1;
				quitRecord.visible = false;
				quitRecord.flag = MessageType.INNER_CHAT_MSG.getCode();
				quitRecord.enabled = true;
				quitRecord.note = Integer.toString(AppConfig.userSession.userId);
				// The quit notice is sent and TEAM_DELETED broadcast only if storing succeeded;
				// the local cleanup below runs either way.
				int level = messageStore.insertTeamMessage(quitRecord);
				if (level > 0) {
					quitRecord.level = level;
					GroupRecord quitMessage = quitRecord.copy();
					quitMessage.title = AppConfig.userSession.nickName + "退出了群聊";
					TeamChatService.getInstance(context).sendTeamMessage(quitMessage);
					// The stored settings are read before deleteTeamInfo below removes them, so
					// this load has to come first.
					TeamInfo teamInfo = TeamStore.getInstance(context).loadTeam(teamItem.team.settings.id).settings;
					Intent intent = new Intent("com.obvovik.ttstorage.TEAM_DELETED");
					intent.putExtra("object", teamInfo);
					context.sendBroadcast(intent);
				}
				messageStore.deleteTeamMessages(teamItem.team.settings.id);
				TeamStore.getInstance(context).removeMember(teamItem.team.settings.id, AppConfig.userSession.userId);
				TeamStore.getInstance(context).deleteTeamInfo(teamItem.team.settings.id);
				Intent exitIntent = new Intent("com.obvovik.ttstorage.DELETE_EXIT_TEAM_SEND_CHATBASE");
				exitIntent.putExtra("message", "deleteandexitteam");
				context.sendBroadcast(exitIntent);
				// The broadcast and finish here follow a successful "removeuser" request, the only
				// request this screen sends for quitting.
				finish();
				break;

			case 2 :// 修改群名成功
				teamItem.team.settings.name = msg.obj.toString();
				// An empty name clears the name row but leaves the header with the old text.
				if (!TextUtils.isEmpty(teamItem.team.settings.name)) {
					groupNameText.setText(teamItem.team.settings.name);
					teamNameText.setText((teamItem.team.settings.name + "(" + (ID_OFFSET + teamItem.team.settings.id) + ")"));
				} else {
					groupNameText.setText("");
				}
				// Persisted and broadcast even when empty, so lists elsewhere get the same value
				// as this screen.
				TeamStore.getInstance(context).updateTeamName(teamItem.team.settings.id, teamItem.team.settings.name);
				Intent nameChange = new Intent("com.obvovik.ttstorage.TEAM_UPDATE_ITEM");
				nameChange.putExtra("object", teamItem.team);
				context.sendBroadcast(nameChange);
				break;

			case 3 :// 修改群介绍成功
				teamItem.team.settings.sign = msg.obj.toString();
				if (!TextUtils.isEmpty(teamItem.team.settings.sign)) {
					groupIntroText.setText(teamItem.team.settings.sign);
				} else {
					groupIntroText.setText("您还没有设置群介绍");
				}
				TeamStore.getInstance(context).updateTeamIntro(teamItem.team.settings.id, teamItem.team.settings.sign);
				Intent introChange = new Intent("com.obvovik.ttstorage.TEAM_UPDATE_ITEM");
				introChange.putExtra("object", teamItem.team);
				context.sendBroadcast(introChange);
				break;

			case 7 :// 群解散
				// Loaded before deleteTeamInfo, which would otherwise remove the settings this
				// broadcast carries.
				TeamInfo teamInfo = TeamStore.getInstance(context).loadTeam(teamItem.team.settings.id).settings;
				Intent objectIntent = new Intent("com.obvovik.ttstorage.TEAM_DELETED");
				objectIntent.putExtra("object", teamInfo);
				context.sendBroadcast(objectIntent);
				messageStore.deleteTeamMessages(teamItem.team.settings.id);
				TeamStore.getInstance(context).deleteTeamInfo(teamItem.team.settings.id);
				TeamStore.getInstance(context).deleteTeamRecords(teamItem.team.settings.id);
				// This activity's own receiver also gets this broadcast and calls finish, in
				// addition to the direct finish below.
				Intent dissolvedIntent = new Intent("com.obvovik.ttstorage.TEAM_DISSOLVED_NOTICE_FINISH");
				dissolvedIntent.putExtra("message", "dissolvedteam");
				context.sendBroadcast(dissolvedIntent);
				progressHud.dismiss();
				finish();
				break;

			case MSG_REFRESH_MEMBERS :
				loadMembers();
				break;

			case 20 :// 拉取群成员信息
				// A null result means the body was blank or could not be parsed; the grid and
				// count are then left as they were.
				List<ExtendedInfo> users = parseUserList(msg.obj.toString());
				if (users == null) break;
				for (int l = 0; l < users.size(); l++) {
					userDb.saveUser(users.get(l));
					// A non-positive result from findMember means the user is not yet linked to
					// the team, so the link is added; existing links are not duplicated.
					if (TeamStore.getInstance(context).findMember(teamItem.team.settings.id, users.get(l).userId) <= 0) {
						TeamStore.getInstance(context).addMember(teamItem.team.settings.id, users.get(l).userId);
					}
					ContactItem updatedFriend = new ContactItem();
					updatedFriend.info = users.get(l);
					AvatarLoader.getInstance(context).queueContact(updatedFriend);
				}
				// The grid is rebuilt after all users are stored, so loadMembers reads the updated
				// membership.
				loadMembers();
				// The count is the number of users in this response, not the number of rows in
				// TeamStore; three users show "(3人)".
				memberCount = users.size();
				if (memberCount != 0) {
					memberCountText.setText("(" + String.valueOf(memberCount) + "人)");
				} else {
					memberCountText.setText("(0人)");
				}
				break;

			case 9 :// 消息免打扰
				// Only persists and broadcasts; teamItem's flag was already set in disturbListener
				// when the request was sent.
				TeamStore.getInstance(context).updateNoDisturb(teamItem.team.settings.id, booleanToFlag(teamItem.team.settings.noDisturb));
				Intent refreshIntent = new Intent("com.obvovik.ttstorage.TEAM_UPDATE_ITEM");
				refreshIntent.putExtra("object", teamItem.team);
				context.sendBroadcast(refreshIntent);
				break;

			default :
				break;
			}
		}
	};

	/**
	 * Runs on the main thread and touches views and teamItem directly; each action is handled only
	 * if its extras have the expected type.
	 */
	public class TeamInfoReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.obvovik.ttstorage.DELETE_TEAMMEMBER_SEND_SETTING".equals(action)) {
				// Only the "updateteammember" message refetches the member list, whose result
				// handler stores and shows.
				if (intent.getStringExtra("message").equals("updateteammember")) {
					new NetworkTasks.TeamMembersTask(handler, currentAccount, "" + teamItem.team.settings.id).start();
				}
			} else if ("com.obvovik.ttstorage.COMMON_OBJECT_ACTION".equals(action)) {
				Serializable recvSerial = intent.getSerializableExtra("object");
				if (recvSerial instanceof TeamInfo) {
					TeamInfo receivedTeam = (TeamInfo) recvSerial;
					// Acts only when the broadcast names this team, carries a non-zero admin id
					// and that id differs from the current one.
					if (receivedTeam.adminId != 0 && teamItem.team.settings.adminId != receivedTeam.adminId && teamItem.team.settings.id == receivedTeam.id) {
						teamItem.team.settings.adminId = receivedTeam.adminId;
						changeNameLayout.setVisibility(View.GONE);
						verifyLayout.setVisibility(View.GONE);
						selectLeaderLayout.setVisibility(View.GONE);
						disbandLayout.setVisibility(View.GONE);
						groupIntroText.setEnabled(false);
						groupIntroText.setText("");
						// Rebuilt so that the new admin takes the first grid cell.
						loadMembers();
					}
				}
			} else if ("com.obvovik.TEAM_AVATAR_UPDATE".equals(action)) {
				Serializable object = intent.getSerializableExtra("object");
				// This branch does not compare team ids, unlike TEAM_DATA_READY below; it takes
				// any TeamItem that carries a payload.
				if (object instanceof TeamItem) {
					TeamItem session = (TeamItem) object;
					if (session.payload != null) {
						// The whole TeamItem is replaced, not just the avatar, so later code reads
						// the settings carried in the broadcast.
						teamItem.team = session;
						avatarImage.setImageBitmap(BitmapUtils.toBitmap(session.payload));
					}
				}
			} else if ("com.obvovik.ttstorage.FRIEND_DATA_READY".equals(action)) {
				loadMembers();
			} else if ("com.obvovik.ttstorage.TEAM_DATA_READY".equals(action)) {
				Serializable avatarObject = intent.getSerializableExtra("object");
				if (avatarObject instanceof TeamItem) {
					TeamItem session = (TeamItem) avatarObject;
					if (session.settings.id == teamItem.team.settings.id) {
						if (session.payload != null) {
							teamItem.team = session;
							avatarImage.setImageBitmap(BitmapUtils.toBitmap(session.payload));
						}
					}
				}
			} else if ("com.obvovik.ttstorage.TEAM_DISSOLVED_NOTICE_FINISH".equals(action)) {
				String message = intent.getStringExtra("message");
				if (!TextUtils.isEmpty(message)) {
					if (message.equals("dissolvedteam")) {
						finish();
					}
				}
			} else if ("com.obvovik.ttstorage.CHAT_SEND_RESULT_RECEIVED_ACTION".equals(action)) {
				Serializable chatSerial = intent.getSerializableExtra("object");
				if (chatSerial instanceof GroupRecord) {
					GroupRecord groupRecord = (GroupRecord) chatSerial;
					// The send result must belong to this team and, while a dissolve is pending,
					// must match the latest stored message id, that is, the dissolve notice just
					// inserted.
					if (teamItem.team.settings.id == groupRecord.type) {
						if (dissolvePending && groupRecord.level > 0) {
							int level = messageStore.getLastMessageId(groupRecord.type);
							if (level == groupRecord.level) {
								// Cleared before starting the request so that a repeated send
								// result cannot start a second dissolve.
								dissolvePending = false;
								new NetworkTasks.TeamOperationTask(handler, currentAccount, String.valueOf(groupRecord.type), "dissolved", "666").start();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Parses the member list XML: every "user" element becomes one ExtendedInfo, taken from its
	 * attributes.
	 */
	public static List<ExtendedInfo> parseUserList(String string)
	{
		List<ExtendedInfo> usersList = null;
		try {
			// Null, empty or whitespace-only input returns null without parsing.
			if (string != null && !string.trim().equals("")) {
				ByteArrayInputStream inputStream = new ByteArrayInputStream(string.getBytes());
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document dom = db.parse(inputStream);
				Element docEle = dom.getDocumentElement();
				NodeList nodeList = docEle.getElementsByTagName("user");
				usersList = new ArrayList<ExtendedInfo>();
				for (int i = 0; i < nodeList.getLength(); i++) {
					ExtendedInfo user = new ExtendedInfo();
					Element element = (Element) nodeList.item(i);
					// A missing attribute reads as an empty string, so Integer.valueOf throws; any
					// such error drops the whole list and null is returned.
					user.userId = Integer.valueOf(element.getAttribute("id"));
					user.userName = element.getAttribute("account");
					user.nickName = element.getAttribute("realname");
					user.avatarUrl = element.getAttribute("icon");
					user.sign = element.getAttribute("sign");
					// Any non-empty status value counts as online (1); a missing or empty status
					// gives 0.
					if (!TextUtils.isEmpty(element.getAttribute("status"))) {
						user.onlineStatus = 1;
					} else {
						user.onlineStatus = 0;
					}
					user.userType = Integer.valueOf(element.getAttribute("usertype"));
					// The relation comes from local data for this user id, not from the XML.
					user.relation = NetworkTasks.localRelation(user.userId);
					usersList.add(user);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			usersList = null;
		}
		return usersList;
	}

	/**
	 * Cell roles are chosen by position: the last cell opens member deletion, the one before it
	 * opens adding members, and every earlier cell shows a member avatar.
	 */
	public class MemberGridAdapter extends BaseAdapter
	{
		List<ContactItem> memberItems;
		Context context;
		/**
		 * Cleared by a touch-down on the grid, which then redraws and consumes the event.
		 */
		public boolean selectionMode;
		public ImageView avatarView;

		private MemberGridAdapter(Context ctx, List<ContactItem> items)
		{
			this.memberItems = items;
			this.context = ctx;
			this.selectionMode = false;
		}

		@Override
		public int getCount()
		{
			// A null list gives zero cells, so the position checks in getView are never reached.
			return memberItems == null ? 0 : memberItems.size();
		}

		@Override
		public Object getItem(int position)
		{
			return memberItems.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			/* 获取了当前cell */
			// 判断view是否为空，实现view复用
			if (view == null) {
				// A view is inflated only when none is given for reuse; a recycled view is fully
				// reassigned below, apart from listeners in the avatar-bytes branch.
				view = LayoutInflater.from(context).inflate(R.layout.social_chatsetting_gridview_item, null);
			}
			avatarView = (ImageView) view.findViewById(R.id.iv_avatar);
			/* 根据Item信息，对cell的内容进行赋值 */
			if (position == getCount() - 1) {
				avatarView.setImageResource(R.drawable.icon_btn_deleteperson);
				avatarView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						startActivity(new Intent(ChatRoomSettingActivity.this, DeleteTeamMemberActivity.class).putExtra("teamId", String.valueOf(teamItem.team.settings.id)));
					}
				});
			} else if (position == getCount() - 2) {
				avatarView.setImageResource(R.drawable.jy_drltsz_btn_addperson);
				avatarView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						startActivity(new Intent(ChatRoomSettingActivity.this, CreatChatRoomActivity.class).putExtra("teamId", String.valueOf(teamItem.team.settings.id)));
					}
				});
			} else {
				// Avatar bytes exist only for the admin cell when the current user is the admin,
				// and that branch sets no click listener.
				if (memberItems.get(position).avatar != null) {
					Bitmap avatar = BitmapUtils.toBitmap(memberItems.get(position).avatar);
					avatarView.setImageBitmap(avatar);
				} else {
					ContactItem contactItem = memberItems.get(position);
					if (contactItem != null) {
						ExtendedInfo friend = contactItem.info;
						if (friend != null) {
							// Bytes come from the avatar cache by user name and avatar URL; when
							// no bitmap results, the app-wide default avatar is used.
							Bitmap avatarImage = BitmapConverter.convert(BitmapUtils.toBitmap(avatarCache.loadAvatarBytes(friend.userName, friend.avatarUrl)));
							if (avatarImage != null) {
								avatarView.setImageBitmap(avatarImage);
							} else {
								avatarView.setImageBitmap(MainActivity.defaultAvatar);
							}
						}
					}
					avatarView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							startActivity(new Intent(ChatRoomSettingActivity.this, TeamMemberListActivity.class).putExtra("teamId", String.valueOf(teamItem.team.settings.id)));
						}
					});
				}
			}
			return view;
		}
	}

	/**
	 * Every report button, including the three reasons, only closes the dialog.
	 */
	private void showReportDialog()
	{
		View contentView = getLayoutInflater().inflate(R.layout.dialog_report_choose, null);
		reportDialog = new Dialog(this, R.style.transparentFrameWindowStyle);
		reportDialog.setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		Window window = reportDialog.getWindow();
		Button rubbishAD = (Button) window.findViewById(R.id.btn_report_rubbish);
		Button reportCancel = (Button) window.findViewById(R.id.btn_report_cancel);
		Button foulBadinfo = (Button) window.findViewById(R.id.btn_report_badmssage);
		Button foulCheat = (Button) window.findViewById(R.id.btn_report_cheat);
		rubbishAD.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				reportDialog.cancel();
			}
		});
		foulBadinfo.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				reportDialog.cancel();
			}
		});
		foulCheat.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				reportDialog.cancel();
			}
		});
		reportCancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				reportDialog.cancel();
			}
		});
		window.setWindowAnimations(R.style.report_choose_animstyle);
		WindowManager.LayoutParams params = window.getAttributes();
		params.x = 0;
		// Setting y to the display height pushes the full-width dialog to the bottom of the
		// screen, where the slide animation is shown.
		params.y = getWindowManager().getDefaultDisplay().getHeight();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		reportDialog.onWindowAttributesChanged(params);
		// 设置点击外围解散
		reportDialog.setCanceledOnTouchOutside(true);
		reportDialog.show();
	}
}
