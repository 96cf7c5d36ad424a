/*
 * Runs one conversation screen, for a contact, an official account or a team, chosen by the
 * ChatItem passed in the "withitem" extra. onCreate binds views and listeners, sets the title bar
 * by chat type, builds the adapter over the messages list, scrolls to the end, registers
 * ChatReceiver and the proximity sensor, and may send a "leavemsg" text one second later.
 * Broadcasts are routed by action to protected hooks, which are empty in this class, or they
 * change item and the title directly, or they close the screen. onDestroy undoes both
 * registrations and releases the voice player, so it relies on onCreate having made them.
 */
package com.obvovik.ttstorage.Base;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvovik.face.emoji.EmojiEditText;
import com.obvovik.face.qq.FaceRelativeLayout;
import com.obvovik.jsapi.CameraControl.CameraControl;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.View.ChatRoomSettingActivity;
import com.obvovik.ttstorage.View.ContactPopupMenu;
import com.obvovik.ttstorage.View.ProfileActivity;
import com.obvovik.ttstorage.View.chat.ChatAdapter;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ChatRecord;
import com.obvovik.ttstorage.constants.ChatType;
import com.obvovik.ttstorage.constants.ContactType;
import com.obvovik.ttstorage.constants.ExtendedInfo;
import com.obvovik.ttstorage.constants.GroupRecord;
import com.obvovik.ttstorage.constants.OfficialMessageType;
import com.obvovik.ttstorage.constants.ShareContentType;
import com.obvovik.ttstorage.constants.TeamInfo;
import com.obvovik.utils.Utils.BitmapUtils;
import com.obvovik.utils.Utils.FileUtils;
import com.obvovik.utils.Utils.LogUtils;
import com.obvovik.utils.Utils.VoicePlayer;
import com.obvovik.utils.Utils.TimeUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Also listens to the proximity sensor: near readings move voice playback to the earpiece, and far
 * readings return it to the speaker.
 */
public class ChatActivity extends BaseActivity implements SensorEventListener {
	public Context context;
	/**
	 * Read from the intent in onCreate; the back and more buttons and most ChatReceiver branches
	 * read item.type directly, so item must be set before they run.
	 */
	public ChatItem item;
	public List<ContactItem> friends = new ArrayList<ContactItem>();
	/**
	 * Handed to ChatAdapter when refreshAdapter first builds it; later refreshes only notify the
	 * adapter.
	 */
	public List<ChatRecord> messages = new ArrayList<ChatRecord>();

	public TextView backTitle = null, titleText = null;
	private ImageView marqueeCancel = null;

	
	private LinearLayout backButton, moreButton;
	private RelativeLayout marqueeLayout;
	private ImageView navMoreIcon, teamIcon;
	public BounceListView chatList;
	private FaceRelativeLayout chatBar;
	public ChatAdapter chatAdapter;	
	private ChatReceiver receiver;
	/**
	 * Advanced only by loadMore, and only when canLoadMore is true, which it never is in this
	 * class, so here it stays 1.
	 */
	public int pageNumber = 1;
	public boolean loading = false;
	/** Set by the web screen when a red packet link is shared into this chat. */
	public boolean shareMode = false;
	/**
	 * Tracks the first and last visible rows on every scroll; when scrolling stops with the top
	 * row showing, it calls loadMore for older messages.
	 */
	public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		// Written in onScroll and read once the list goes idle, so the idle check sees the
		// positions from the last scroll callback.
		private int firstVisible, lastVisible;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if (firstVisible == 0) {
					loadMore();
				}
				if (lastVisible == chatAdapter.getCount()) {
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Top means row 0 is first visible; bottom means first visible plus visible count
			// equals the total, e.g. 15 + 5 = 20 rows. Both only log.
			if (firstVisibleItem == 0 && totalItemCount > 0) {
				LogUtils.e("tt", "滑到顶部");
			}
			if (visibleItemCount + firstVisibleItem == totalItemCount
					&& totalItemCount > 0) {
				LogUtils.e("tt", "滑到底部");
			}
			firstVisible = chatList.getFirstVisiblePosition();
			lastVisible = chatList.getLastVisiblePosition();
		}
	};
	/**
	 * On finger lift anywhere over the list, hides the chat bar's face panel. Returning false
	 * leaves the touch unconsumed, so the list still scrolls and handles taps.
	 */
	public View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				if (chatList.pointToPosition(x, y) == ListView.INVALID_POSITION) {
				}
				chatBar.hideFacePanel();
			}
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;

		chatBar = new FaceRelativeLayout(this.context);
		setContentView(R.layout.activity_chat);
		initViews();
		setListeners();

		Intent intent = getIntent();
		String leaveMessage = null;
		if (intent != null) {
			item = (ChatItem) intent
					.getSerializableExtra("withitem");
			// The header depends on the chat type: a contact chat shows the more icon and shows
			// the stranger banner only for a stranger, an official newspaper hides the input bar,
			// and a team shows its name with the member count, e.g. "Family(5)".
			if (item != null) {
				if (item.type == ChatType.CONTACT.getCode()) {
					// Only contact and team chats hand the item to the chat bar; an official chat
					// never calls setChatItem.
					chatBar.setChatItem(item.type, item);
					navMoreIcon.setVisibility(View.VISIBLE);
					teamIcon.setVisibility(View.GONE);
					if(item.contact.info.relation == ContactType.STRANGER.getCode()){
						titleText.setText(item.contact.info.nickName);
						marqueeLayout.setVisibility(View.VISIBLE);
					}else {
						titleText.setText(item.contact.info.nickName);
						marqueeLayout.setVisibility(View.INVISIBLE);
					}
				}else if(item.type == ChatType.OFFICAL.getCode()){
					navMoreIcon.setVisibility(View.VISIBLE);
					teamIcon.setVisibility(View.GONE);
					titleText.setText(item.official.state.title);
					marqueeLayout.setVisibility(View.INVISIBLE);
					if(item.official.state.type == OfficialMessageType.NEWSPAPER.getCode()) {
						chatBar.setVisibility(View.GONE);
					}
				}else if(item.type == ChatType.TEAM.getCode()){
					chatBar.setChatItem(item.type, item);
					navMoreIcon.setVisibility(View.GONE);
					teamIcon.setVisibility(View.VISIBLE);
					titleText.setText(item.team.settings.name+"(" + item.team.settings.memberCount +")");
				}
			}
			// "leavemsg" is text to send automatically; action "share" opens a confirm dialog
			// whose first button just closes it and whose second also finishes the chat.
			leaveMessage = intent.getStringExtra("leavemsg");
			String action = intent.getStringExtra("action");
			if (!TextUtils.isEmpty(action)) {
				if (action.equals("share")) {
					final AlertDialog dialog = new AlertDialog.Builder(context)
							.create();
					// The layout is set on the dialog's window after show(), so it replaces the
					// content the builder created.
					dialog.show();
					Window window = dialog.getWindow();
					window.setContentView(R.layout.dialog_confirm);
					Button btnOk = (Button) window.findViewById(R.id.btn_ok);
					btnOk.setText("留在本页");
					TextView textView = (TextView) window.findViewById(R.id.title);
					textView.setText("分享成功！");
					btnOk.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});
					Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
					btnCancel.setText("返回");
					btnCancel.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.cancel();
							finish();
						}
					});
				}
			}
		}
		// The adapter is built here, after item is read, because ChatAdapter takes item;
		// scrollToBottom then selects the last row.
		refreshList();
		scrollToBottom();
		registerReceivers();
		if (!TextUtils.isEmpty(leaveMessage)) {
			final String message = leaveMessage;
			// A Handler created on the main thread runs sendText 1000 ms after onCreate returns;
			// the final copy lets the Runnable capture the text.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					sendText(message);

				}
			}, 1000);
		}

		
		// onSensorChanged uses audioManager, so it is set before the listener is registered;
		// onDestroy unregisters the same listener.
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        
	}

	

	/**
	 * Must run after setContentView, since it finds views in activity_chat, and before
	 * setListeners, which uses them.
	 */
	protected void initViews() {
		backTitle = (TextView) findViewById(R.id.backTitle);
		titleText = (TextView) findViewById(R.id.txtTitle);
		backButton = (LinearLayout) findViewById(R.id.btnBack);
		marqueeCancel = (ImageView)findViewById(R.id.iv_marquee_cancel);
		marqueeLayout = (RelativeLayout) findViewById(R.id.re_chatmarquee);
		moreButton = (LinearLayout) findViewById(R.id.navmore);
		chatList = (BounceListView) findViewById(R.id.chatlist);
		chatBar = (FaceRelativeLayout) findViewById(R.id.chatbar);
		navMoreIcon = (ImageView) findViewById(R.id.topbar_navmore);
		teamIcon = (ImageView) findViewById(R.id.topbar_team);
		
	}

	private void setListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Before finishing, broadcasts the current contact, team or official object under
				// an action chosen by chat type; a chat of any other type only finishes.
				if(item.type == ChatType.CONTACT.getCode()){
					Intent outIntent = new Intent("com.obvovik.CHAT_BACK_UPDATE_ITEM");
					outIntent.putExtra("object", item.contact);
					context.sendBroadcast(outIntent);
				}else if(item.type == ChatType.TEAM.getCode()){
					Intent outIntent = new Intent("com.obvovik.ttstorage.TEAM_UPDATE_ITEM");
					outIntent.putExtra("object", item.team);
					context.sendBroadcast(outIntent);
				}else if(item.type == ChatType.OFFICAL.getCode()){
					Intent outIntent = new Intent("com.obvovik.ttstorage.OFFICAL_UPDATE_ITEM");
					outIntent.putExtra("object", item.official);
					context.sendBroadcast(outIntent);
				}
				finish();
			}
		});


		marqueeCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the stranger banner between VISIBLE and INVISIBLE, so its layout space
				// stays reserved either way.
				if(marqueeLayout.getVisibility() == View.VISIBLE){
					marqueeLayout.setVisibility(View.INVISIBLE);
				}else {
					marqueeLayout.setVisibility(View.VISIBLE);
				}
				
			}
		});

		moreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens a popup menu for a contact, the profile screen for an official account, or
				// the room settings for a team, passing the whole item as "withitem".
				if(item.type == ChatType.CONTACT.getCode()){
					ContactPopupMenu menu = new ContactPopupMenu(item,
							ChatActivity.this);
					menu.show(navMoreIcon);
				}else if(item.type == ChatType.OFFICAL.getCode()){
					Intent intent = new Intent(context, ProfileActivity.class);
					intent.putExtra("withitem", item);
					startActivity(intent);
				}else if(item.type == ChatType.TEAM.getCode()){
					Intent intent = new Intent(context, ChatRoomSettingActivity.class);
					intent.putExtra("withitem", item);
					startActivity(intent);
				}
				

			}
		});
		// The chat bar calls this with its text box as sender; other senders and empty text are
		// ignored, and the box is not cleared here.
		chatBar.onSendListener = new View.OnClickListener() {

			@Override
			public void onClick(View sender) {
				if (sender instanceof EmojiEditText) {
					EmojiEditText textBox = (EmojiEditText) sender;
					String msg = textBox.getText().toString();
					if (!TextUtils.isEmpty(msg)) {
						sendText(msg);
					}
				}

			}
		};
		chatList.setOnScrollListener(scrollListener);
		chatList.setOnTouchListener(touchListener);
	}

	/**
	 * Selecting the last index shows the newest message; with no rows (count 0) nothing is
	 * selected, so setSelection never gets -1.
	 */
	public void scrollToBottom() {
		int count = chatList.getCount();
		if (count > 0) {
			chatList.setSelection(count - 1);
		}
	}
	private SensorManager sensorManager;
	private AudioManager audioManager;
	private Sensor proximitySensor;
	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that was never registered,
	 * so onCreate must have reached registerReceivers before the screen is destroyed.
	 */
	@Override
	protected void onDestroy() {
		sensorManager.unregisterListener(this);
		unregisterReceiver(receiver);
		VoicePlayer.getInstance(context).release();
		super.onDestroy();
	}

	protected void refreshList() {
		refreshAdapter();
	}

	/**
	 * The adapter is built once over item and messages; later calls only notify it, so messages
	 * must already hold the new rows when this runs.
	 */
	protected void refreshAdapter() {

		if (chatAdapter != null) {
			chatAdapter.notifyDataSetChanged();
		} else {
			chatAdapter = new ChatAdapter(this, item, messages);
			chatList.setAdapter(chatAdapter);
		}
	}

	/**
	 * The share, send and file methods have empty bodies in this class; sendText is the one called
	 * from the chat bar and from the delayed "leavemsg" send.
	 */
	public void onShareAction(ShareContentType type, String title, String subTitle,
			String url) {

	}

	public void sendText(String msg) {

	}

	public void onFileSent(File file, int duration) {
	}

	public void onFileSelected(File file) {

	}

	/**
	 * The file is named from the current time plus ".jpg" and saved at the path FileUtils resolves
	 * for the signed-in user; only the bare name is returned, not the path.
	 */
	public String saveBitmap(Bitmap bitmap) {
		String fileName = TimeUtils.getCurrentTime() + ".jpg";
		BitmapUtils.saveBitmap(bitmap, FileUtils.resolveFilePath(fileName, AppConfig.userSession.userName));
		return fileName;
	}

	/**
	 * Opens the signed-in user's database, deletes the sl_message row with that id and closes the
	 * connection; an id with no row deletes nothing. Each call opens its own connection.
	 */
	public void deleteChatMessage(int messageId) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
				FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
		db.execSQL("DELETE FROM [sl_message] WHERE [id]=" + messageId);
		db.close();
	}

	/**
	 * Same steps as deleteChatMessage, against the sl_teammessage table.
	 */
	public void deleteTeamMessage(int msgId) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
				FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
		db.execSQL("DELETE FROM [sl_teammessage] WHERE [id]=" + msgId);
		db.close();
	}
	/**
	 * Same steps again, against the sl_sysmessage table.
	 */
	public void deleteSysMessage(int messageId) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
				FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
		db.execSQL("DELETE FROM [sl_sysmessage] WHERE [id]=" + messageId);
		db.close();
	}

	/**
	 * ChatReceiver calls these hooks with a broadcast's payload, mostly after a type check; every
	 * body is empty in this class.
	 */
	protected void onRedPacket(Object object) {
	}

	protected void onTeamRedPacket(Object object) {
	}

	protected void onChatReceived(Object object) {

	}

	protected void onTeamMessageSent(Object object) {

	}

	protected void onSendResult(Object object) {
	}

	protected void onCommonObject(Object object) {
	}

	/**
	 * Gets the int "message" extra of TEAM_USER_ICON_DOWN_OK, and only when it is positive.
	 */
	protected void onUserIconDown(int teamid) {
	}

	protected void onTeamDataReady(Object object) {
	}

	protected void onTeamRemoved(Object object) {

	}

	/**
	 * Registers one ChatReceiver for all the actions it handles; onDestroy unregisters this same
	 * instance, and it is called once, from onCreate. Priority matters only for ordered
	 * broadcasts, where higher priority receives first.
	 */
	public void registerReceivers() {
		receiver = new ChatReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(1000);
		String COMMON_OBJECT_ACTION = "com.obvovik.ttstorage.COMMON_OBJECT_ACTION";
		filter.addAction(COMMON_OBJECT_ACTION);
		filter.addAction("com.obvovik.ttstorage.CHAT_RECEIVED_ACTION");
		filter.addAction("com.obvovik.ttstorage.CHAT_SEND_RESULT_RECEIVED_ACTION");
		filter.addAction("com.obvovik.ttstorage.USER_DELETED");
		filter.addAction("com.obvovik.ttstorage.USER_EDITED");
		filter.addAction("com.obvovik.ttstorage.FRIEND_DATA_READY");
		filter.addAction("com.obvovik.ttstorage.CHAT_TEAM_RECEIVED_ACTION");
		filter.addAction("com.obvovik.ttstorage.TEAM_UPDATE_ITEM");
		filter.addAction("com.obvovik.ttstorage.INTERNAL_MESSAGE_SEND_TEAMCHAT");
		filter.addAction("com.obvovik.TEAM_USER_ICON_DOWN_OK");

		filter.addAction("com.obvovik.ttstorage.DELETE_EXIT_TEAM_SEND_CHATBASE");
		filter.addAction("com.obvovik.ttstorage.TEAM_DISSOLVED_RECEIVED_ACTION");
		filter.addAction("com.obvovik.ttstorage.TEAM_DISSOLVEDTEAM_REMOVEME_ACTION");
		filter.addAction("com.obvovik.ttstorage.CHAT_REDPACKET_RECEIVED");
		filter.addAction("com.obvovik.TEAM_AVATAR_UPDATE");
		filter.addAction("com.obvovik.ttstorage.TEAM_DATA_READY");
        filter.addAction("com.obvovik.ttstorage.TEAM_DISSOLVED_NOTICE_FINISH");
		// From Android 13 the receiver is registered as not exported, so other apps' broadcasts do
		// not reach it. Earlier versions have no such flag: there senders must hold the app's own
		// signature permission (declared and held in the manifest), which no other app does.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	/**
	 * Called when the list stops at the top; pageNumber advances only when canLoadMore agrees, and
	 * nothing is fetched here.
	 */
	public void loadMore() {
		if (canLoadMore()) {
			pageNumber++;
		}
	}

	/**
	 * Returns false in this class, so loadMore never advances pageNumber.
	 */
	public boolean canLoadMore() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the camera request codes 90, 91 and 92 (album) are forwarded; the chat bar's file
		// pick goes to the bar. Other results are ignored here.
		if (requestCode == 90 || requestCode == 91 || requestCode == CameraControl.REQUEST_SELECT_PHOTO) {
			// ChatActivity只专业处理拍照关系的
			CameraControl.getInstance(context).onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == FaceRelativeLayout.REQUEST_SELECT_FILE) {
			chatBar.onFileResult(resultCode, data);
		}
	}

	/**
	 * Dispatches by action string: most branches read a "list", "object" or "message" extra, check
	 * its type, and then call a hook, update item and the title, or finish the screen. Being an
	 * inner class, it reaches the activity's item and views.
	 */
	public class ChatReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obvovik.ttstorage.CHAT_RECEIVED_ACTION".equals(action)) {
				Serializable objectList = intent.getSerializableExtra("list");
				if (objectList != null) {
					onChatReceived(objectList);
				}
			} else if ("com.obvovik.ttstorage.CHAT_TEAM_RECEIVED_ACTION"
					.equals(action)) {
				// Team messages may arrive as a batch under "list" or as one record under
				// "object"; when both are present the list wins.
				Serializable objectList = intent.getSerializableExtra("list");
				if (objectList != null) {
					onChatReceived(objectList);
				} else {
					Serializable object = intent.getSerializableExtra("object");
					if (object != null) {
						onChatReceived(object);
					}
				}
			}
			else if ("com.obvovik.ttstorage.USER_DELETED".equals(action)) {
				Serializable object = intent.getSerializableExtra("object");
				// instanceof also rejects a missing extra, since null is no ExtendedInfo.
				if (object instanceof ExtendedInfo) {
					ExtendedInfo info = (ExtendedInfo) object;
					if (item.type == ChatType.CONTACT.getCode()) {
						// userId holds the id that is compared with the contact's user
						// id. A match closes the chat.
						if (info.userId == item.contact.info.userId) {
							finish();
						}
					}
				}
			} else if ("com.obvovik.ttstorage.USER_EDITED".equals(action)) {
				Serializable object = intent.getSerializableExtra("object");
				if (object instanceof ExtendedInfo) {
					ExtendedInfo info = (ExtendedInfo) object;
					// Only a contact chat has item.contact to compare with.
					if (item.type == ChatType.CONTACT.getCode()
							&& info.userId == item.contact.info.userId) {
						// 单聊
						item.contact.info.relation = info.relation;
						LogUtils.e("###SYSTEM_USER_GROUP.STRANGER000", item.contact.info.relation+"###SYSTEM_USER_GROUP.STRANGER000");
						if (info.relation == ContactType.STRANGER.getCode()) {
							titleText.setText(item.contact.info.nickName);
							marqueeLayout.setVisibility(View.VISIBLE);
						} else {
							titleText.setText(item.contact.info.nickName);
							marqueeLayout.setVisibility(View.INVISIBLE);
						}
					}
				}
			} else if ("com.obvovik.ttstorage.CHAT_SEND_RESULT_RECEIVED_ACTION"
					.equals(action)) {
				Serializable object = intent.getSerializableExtra("object");
				// Passed on unchecked, so onSendResult may get null or any Serializable.
				onSendResult(object);
			} else if ("com.obvovik.ttstorage.COMMON_OBJECT_ACTION".equals(action)) {
				Serializable object = intent.getSerializableExtra("object");
				// A contact payload goes to onCommonObject, a team payload is handled here, and
				// any other type is ignored.
				if (object instanceof ContactItem) {
					onCommonObject(object);
				} else if (object instanceof TeamInfo) {
					TeamInfo info = (TeamInfo) object;
					// A negative team id closes the chat. Admin 0 is ignored. A nonzero admin is
					// copied only for this team, so only a team chat (the one with item.team) takes it.
					if (info.id < 0) {
						finish();
					} else {
						if (info.adminId != 0) {
							if (item.type == ChatType.TEAM.getCode() && info.id == item.team.settings.id) {
								item.team.settings.adminId = info.adminId;
							}
						}
					}
				}
			} else if ("com.obvovik.ttstorage.INTERNAL_MESSAGE_SEND_TEAMCHAT"
					.equals(action)) {
				Serializable object = intent.getSerializableExtra("object");
				if (object instanceof GroupRecord) {
					onTeamMessageSent(object);
				}
			} else if ("com.obvovik.ttstorage.FRIEND_DATA_READY".equals(action)) {
				Serializable object = intent.getSerializableExtra("object");
				if (object instanceof ContactItem) {
					onCommonObject(object);
				}
			} else if ("com.obvovik.ttstorage.DELETE_EXIT_TEAM_SEND_CHATBASE".equals(action)) {
				Serializable object = intent.getSerializableExtra("message");
				// Only the text "deleteandexitteam" in the "message" extra closes the screen.
				String s = object.toString();
				if(s.equals("deleteandexitteam")){
					finish();
				}
			} else if ("com.obvovik.ttstorage.TEAM_UPDATE_ITEM".equals(action)) {
				Serializable object = intent.getSerializableExtra("object");
				// Only the chat of the team that changed takes its title and data: the broadcast
				// comes for any team (another chat's back button, a member joining another team).
				if (object instanceof TeamItem && item.type == ChatType.TEAM.getCode()
						&& ((TeamItem) object).settings.id == item.team.settings.id) {
					TeamItem data = (TeamItem) object;
					titleText.setText(data.settings.name+"(" + data.settings.memberCount +")");
					item.team = data;
				}
			} else if("com.obvovik.TEAM_AVATAR_UPDATE".equals(action)){
				Serializable object = intent.getSerializableExtra("object");
				// Unlike TEAM_UPDATE_ITEM, this leaves the title as it is.
				if (object instanceof TeamItem) {
					TeamItem data = (TeamItem) object;
					// An update without a payload leaves the cached team unchanged, and so does one
					// for another team.
					if(data.payload != null && item.type == ChatType.TEAM.getCode()
							&& data.settings.id == item.team.settings.id) {
						item.team = data;
					}
				}
			}
			else if ("com.obvovik.ttstorage.TEAM_DISSOLVED_RECEIVED_ACTION".equals(action)) {
				Serializable object = intent.getSerializableExtra("object");
				if (object instanceof GroupRecord) {
					onTeamMessageSent(object);
				}
			} 
			else if ("com.obvovik.ttstorage.TEAM_DISSOLVEDTEAM_REMOVEME_ACTION".equals(action)) {
				Serializable object = intent.getSerializableExtra("object");
				if (object instanceof GroupRecord) {
					onTeamRemoved(object);
				}
			}else if ("com.obvovik.TEAM_USER_ICON_DOWN_OK".equals(action)) {
				// A missing extra reads as 0, which the positive check drops.
				int message = intent.getIntExtra("message", 0);
				if(message >0) {
					onUserIconDown(message);
				}
			}else if("com.obvovik.ttstorage.CHAT_REDPACKET_RECEIVED".equals(action)){
				Serializable object = intent.getSerializableExtra("object");
				// Both checks run, so each record class triggers its own hook and an object of
				// neither class does nothing.
				if(object instanceof ChatRecord){
					onRedPacket(object);
				}
				if(object instanceof GroupRecord){
					onTeamRedPacket(object);
				}
			}else if("com.obvovik.ttstorage.TEAM_DATA_READY".equals(action)) {
				Serializable object = intent.getSerializableExtra("object");
				if (object instanceof TeamItem) {
					onTeamDataReady(object);
				}
			}else if("com.obvovik.ttstorage.TEAM_DISSOLVED_NOTICE_FINISH".equals(action)){
                 // Only the text "dissolvedteam" closes the screen.
                 Serializable object = intent.getSerializableExtra("message");
                 String s = object.toString();
                 if(s.equals("dissolvedteam")){
                     finish();
                 }
            }
		}
	}

	/**
	 * values[0] is the distance the proximity sensor reports; a reading in [0, 5), e.g. 0 when
	 * covered, counts as near and moves sound to the earpiece in call mode with the speaker off.
	 * Any other reading, e.g. 5, restores normal mode with the speaker on.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] its = event.values;
		if (0 <= its[0] && its[0] < 5) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			} else {
				audioManager.setMode(AudioManager.MODE_IN_CALL);
			}
			audioManager.setSpeakerphoneOn(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		    } else {
		    	audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.MODE_IN_CALL), 0);
		    }
			VoicePlayer.getInstance(context).switchToEarpiece();
		} else {
			// This branch only resets the audio manager; it does not call VoicePlayer.
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(true);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
	
	/**
	 * Stops voice playback: finds the first message with playing == 1, sets it to 0, stops the
	 * player and redraws the list; chatAdapter must already exist.
	 */
	public void clearUnread() {
		
		for (ChatRecord message : messages) {
			if (message.playing == 1) {
				message.playing = 0;
				VoicePlayer.getInstance(context).stopPlay();
				chatAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
}
