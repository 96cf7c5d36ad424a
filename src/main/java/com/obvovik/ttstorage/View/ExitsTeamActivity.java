/*
 * Lets the user leave a team, either by handing off to SelectNewTeamleaderActivity to pick a new
 * owner or by dissolving the team. Dissolving runs in a chain: the confirm dialog calls
 * dissolveTeam(), which stores a hidden local record and sends a copy through TeamChatService
 * while dissolvePending is set. ChatResultReceiver then starts a TeamOperationTask when the
 * matching send result arrives, and the handler reacts to message 7 by clearing the team's local
 * data and closing the screen. The grid shows the owner plus up to four other cached members.
 */
package com.obvovik.ttstorage.View;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.ttstorage.Base.BaseActivity;
import com.obvovik.ttstorage.Base.ContactItem;
import com.obvovik.ttstorage.Base.ExpandGridView;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.cache.TeamStore;
import com.obvovik.ttstorage.cache.AvatarLoader;
import com.obvovik.ttstorage.cache.ContactDatabase;
import com.obvovik.ttstorage.chat.ChatService;
import com.obvovik.ttstorage.chat.MessageStore;
import com.obvovik.ttstorage.chat.NetworkTasks;
import com.obvovik.ttstorage.chat.TeamChatService;
import com.obvovik.ttstorage.constants.AppConfig;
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

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 退出群：选择新的群主后退出，或解散群
 * 
 * */

public class ExitsTeamActivity extends BaseActivity{
	private TextView titleView=null;
	
	private ExpandGridView memberGrid;
	private MemberGridAdapter adapter;
	
	public final int teamType=2;
	private ChatRoomSettingActivity chatRoomSetting=null;
	private int teamId=0;
	//群主id
	private int adminId = 0;
	List<ContactItem> members = new ArrayList<ContactItem>();
	private String currentAccount = "";
	private Context context;
	
	//对通过网络请求得到的服务器响应的处理
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The no-argument Handler is built while the activity is constructed, so it binds to
			// the main thread's looper; that is why this code can dismiss the hud and call
			// finish() directly.
			switch (msg.what) {
				// Message 7 comes from TeamOperationTask. It notifies listeners, clears the team's
				// cached data and messages, and then closes this screen along with the progress
				// hud opened in the confirm dialog.
				case 7:
				{
					// The team info is read from the cache before deleteTeamInfo() below, because the
					// TEAM_DELETED broadcast carries it and the cache no longer has it afterwards.
					TeamInfo team = TeamStore.getInstance(context).findTeam(teamId);
					Intent deletedIntent = new Intent("com.obvovik.ttstorage.TEAM_DELETED");
					deletedIntent.putExtra("object", team);
					context.sendBroadcast(deletedIntent);
					TeamStore.getInstance(context).deleteTeamInfo(teamId);
					TeamStore.getInstance(context).deleteTeamRecords(teamId);
					chatMessageStore.deleteTeamMessages(teamId);
					// This broadcast goes out only after the team info, records and messages are
					// deleted, so any receiver that reacts to it no longer finds the team in the
					// caches.
					Intent finishIntent = new Intent("com.obvovik.ttstorage.TEAM_DISSOLVED_NOTICE_FINISH");
					finishIntent.putExtra("message", "dissolvedteam");
					context.sendBroadcast(finishIntent);
					progressHud.dismiss();
					finish();
					break;
				}
				default:
					break;
			}
		}
	};
	//加载进度提示
	private SVProgressHUD progressHud;
	//群聊结果广播
	private ChatResultReceiver resultReceiver;
	//联系人数据库
	private ContactDatabase userDatabase;

	//已展示的成员头像数目
	private int addedMemberCount=0;
	
	private TextView  memberCountView=null;
	private AvatarLoader avatarStore=null;
	private MessageStore chatMessageStore=null;
	//是否已发送解散群消息，等待发送结果
	private boolean dissolvePending=false;
	
	/**
	 * Links the chat send result to the server-side dissolve call, so the dissolve request is made
	 * only after the dissolve notice has been handed to the chat layer.
	 */
	public class ChatResultReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			//接收群聊聊会话发送结果
			if ("com.obvovik.ttstorage.CHAT_SEND_RESULT_RECEIVED_ACTION".equals(intent.getAction()))
			{
				
				Serializable object = intent.getSerializableExtra("object");
				if (object instanceof GroupRecord)
				{
					GroupRecord record = (GroupRecord) object;
					// dissolveTeam() stores the team id in record.type, which is how a result is
					// matched to this team. The flag is cleared first so that a repeated result
					// broadcast cannot start a second dissolve task.
					if(dissolvePending && teamId==record.type){
						dissolvePending=false;
						// The task is given this activity's handler, so its outcome comes back to
						// handleMessage() above.
						NetworkTasks.TeamOperationTask dissolveTask=new NetworkTasks.TeamOperationTask(handler,currentAccount, String.valueOf(teamId), "dissolved", "666");
						dissolveTask.start();//解散群
					}
				}
			}
		}	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exit_team);
		
		titleView=(TextView)findViewById(R.id.txtTitle);
		titleView.setText("退出该群");
		
		memberCountView=(TextView)findViewById(R.id.tv_grouptotal);
		
		
		context=this;
		// The logged-in account name is kept so that it can be sent later as the account in the
		// dissolve request.
		currentAccount=ChatService.getInstance(context).getUserInfo().name;
        userDatabase = ContactDatabase.getInstance(context);
        avatarStore = AvatarLoader.getInstance(context);
        chatMessageStore = MessageStore.getInstance(context);
        progressHud=new SVProgressHUD(context);
        
		 Intent intent = getIntent();
	        if (intent != null)
	        {
	            // Both ids are parsed only when a non-empty teamId extra exists, and otherwise
	            // stay 0. Integer.valueOf throws NumberFormatException for a missing or
	            // non-numeric "adminid" in that case.
	            if (intent.getStringExtra("teamId") != null && !TextUtils.isEmpty(intent.getStringExtra("teamId")))
	            {
	                teamId = Integer.valueOf(intent.getStringExtra("teamId"));
	                adminId = Integer.valueOf(intent.getStringExtra("adminid"));
	            }
	            
	        }
		LinearLayout btnBack=(LinearLayout)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});
	    Button transferButton =(Button)findViewById(R.id.btn_exit_transfer);
		transferButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view)
			{
				// Only the team id is passed on, and this screen finishes so that Back from the
				// next screen does not return here.
				Intent intent=new Intent(ExitsTeamActivity.this,SelectNewTeamleaderActivity.class).putExtra("teamId", String.valueOf(teamId));
				startActivity(intent);
				finish();
				
			}
		});
        

		
		Button disbandButton=(Button)findViewById(R.id.btn_exit_disband);
		disbandButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) { 
				showDissolveDialog();
			}
		});
		memberGrid=(ExpandGridView)findViewById(R.id.gridview);
		
		// This must run after teamId and adminId are read from the intent, because the member
		// lookup and the owner tile depend on them.
		initMemberGrid();
		//注册群聊聊天结果广播
		registerResultReceiver();
    }
    /**
     * The receiver is registered without exporting it, so that only this app's own broadcasts can
     * trigger the dissolve step.
     */
    private void registerResultReceiver()
    {
    	resultReceiver = new ChatResultReceiver();
    	IntentFilter filter = new IntentFilter();
        filter.addAction("com.obvovik.ttstorage.CHAT_SEND_RESULT_RECEIVED_ACTION");
        //注册聊天结果接受广播
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
            registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before API 33, the permission argument limits senders to holders of this
            // app-specific permission name.
            registerReceiver(resultReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    	
    }
    
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		if (resultReceiver != null)
        {
            unregisterReceiver(resultReceiver);
        }
		//删除消息记录的标志位
		int dissolvedId=chatMessageStore.getTeamDissolvedMessageId(teamId);
		// An id of 0 is treated as meaning no dissolve record exists. Otherwise the hidden record
		// that dissolveTeam() inserted is removed when the screen closes.
		if(dissolvedId!=0)
		chatMessageStore.deleteTeamMessage(dissolvedId);
    }
    @SuppressLint("ClickableViewAccessibility")
	private void initMemberGrid() {
        List<ContactItem> origMembers=TeamStore.getInstance(context).getMembers(teamId);
        List<ContactItem> members = new ArrayList<ContactItem>();

        // The owner always takes the first tile, even when the owner is not in the cached member
        // list.
        ContactItem groupOwnerItem = new ContactItem();
        groupOwnerItem.info=ContactDatabase.getInstance(context).findUser(adminId);
        if (groupOwnerItem.info == null) {
            // owner not stored locally yet: an empty profile shows the default avatar
            groupOwnerItem.info = new ExtendedInfo();
            groupOwnerItem.info.userId = adminId;
        }
        //把群主自己加进去
        
        if (AppConfig.userSession.userId == adminId)
        {
        	// A local avatar file is read only when the current user is the owner. For everyone
        	// else avatar stays null, and getView() loads the picture through AvatarLoader.
        	String path=FileUtils.getFilePath(FileUtils.avatarDir, AppConfig.userSession.userName);
        	 if (new File(path).exists())
        	 {
                 groupOwnerItem.avatar=BitmapUtils.bitmapToBytes(BitmapFactory.decodeFile(path));
             }	
        }
        members.add(groupOwnerItem);
        // Entries with the owner's id are skipped, and the loop stops once four others are added.
        // For example, 10 cached members including the owner give 5 tiles: the owner plus the
        // first four others.
        for (int i=0;i<origMembers.size();i++) {
            //过滤掉群主
            if (origMembers.get(i).info.userId!= adminId)
            {
            	ContactItem item = new ContactItem();
            	item.info=origMembers.get(i).info;
                members.add(item);
                addedMemberCount++;
            }
            
            if (addedMemberCount >= 4)
            {
                break;
            }
        }
        adapter = new MemberGridAdapter(this,members);
        memberGrid.setAdapter(adapter);
        // The cached member list holds the owner too, so 6 cached members show "(6人)".
        int totalMemberCount=origMembers.size();
        memberCountView.setText("("+totalMemberCount+"人)");
        // A touch that goes down while the adapter is in selection mode only leaves that mode and
        // consumes the event, so the grid does not also treat it as a normal touch.
        memberGrid.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                boolean handled = false;
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        if (adapter.selectionMode)
                        {
                        	adapter.selectionMode = false;
                            adapter.notifyDataSetChanged();
                            handled = true;
                        }
                        break;
                }
                return handled;
            }
        });
    }
    /**
     * show() is called before setContentView() so that the AlertDialog builds its own content
     * first, which the dialog_confirm layout then replaces.
     */
    private void showDissolveDialog()
    {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_confirm);
        Button okBtn = (Button) window.findViewById(R.id.btn_ok);
        TextView tipsView=(TextView)window.findViewById(R.id.title);
        tipsView.setText("解散后您将失去和群友的联系"+"，"+"多群主需其他群主同意，"+"确认要解散吗？");
        //设置窗口里控件的点击事件
        okBtn.setOnClickListener(new View.OnClickListener()
        {
            @SuppressLint("ShowToast")
            @Override
            public void onClick(View v)
            {
                // The hud shown here is dismissed only in handleMessage() case 7, after the
                // dissolve has finished.
                dialog.cancel();
                dissolveTeam();
                progressHud.show();
            }
        });

        Button cancelBtn = (Button) window.findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.cancel();
            }
        });
    }
    /**
     * Builds a dissolve notice record. type carries the team id that ChatResultReceiver matches,
     * count carries the TEAM_DISSOLVED code, and visible=false keeps the record hidden.
     */
    private void dissolveTeam()
    {
    	//解散群就是发送一条解散群消息
        GroupRecord dissolveMsg = new GroupRecord();
        dissolveMsg.sequence = TimeUtils.currentTime();
        dissolveMsg.title = "您将群组解散了";
        dissolveMsg.type = teamId;

        dissolveMsg.uid = AppConfig.userSession.userId;
        dissolveMsg.count = TeamNotifyType.TEAM_DISSOLVED.getCode();
        dissolveMsg.startTime = 1;
        dissolveMsg.visible = false;
        dissolveMsg.flag = MessageType.INNER_CHAT_MSG.getCode();
        dissolveMsg.enabled = true;

        // The record is sent only if the local insert returns a positive row id. That id is stored
        // in level, so the sent copy refers to the local row.
        int rowId = chatMessageStore.insertTeamMessage(dissolveMsg);
        if (rowId > 0)
        {
            dissolveMsg.level = rowId;
            
            // The copy sent to others names the user by nickname, while the stored local record
            // keeps the first-person title.
            GroupRecord teamNotice = dissolveMsg.copy();
            teamNotice.title = AppConfig.userSession.nickName + "将群组解散了";
           
            // The flag is set before sending, so the send result for this notice is accepted by
            // the receiver.
            dissolvePending = true;
            TeamChatService.getInstance(context).sendTeamMessage(teamNotice);
        }

    }
    /**
     * Binds ContactItem tiles to avatar images. Raw avatar bytes are used if present, otherwise
     * the picture is fetched by user name and URL.
     */
    public class MemberGridAdapter extends BaseAdapter
    {
    	List<ContactItem> items;
    	Context context;
        public ImageView mAvatarView;
        public boolean selectionMode;
        private MemberGridAdapter(Context context,List<ContactItem> itemList){
            items=itemList;
            this.context=context;
            selectionMode=false;
        	}
        

        @Override
        public int getCount(){
            // A null list counts as empty, so the grid shows no tiles.
            return items == null ? 0 : items.size();
        }
        public Object getItem(int position){
            return items.get(position);
        }
        public long getItemId(int position){
            return position;
        }


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A recycled convertView is reused and only its image is rebound.
			if(convertView==null){
				LayoutInflater inflater=LayoutInflater.from(context);
				convertView= inflater.inflate(R.layout.social_chatsetting_gridview_item,null);
			}
			mAvatarView=(ImageView)convertView.findViewById(R.id.iv_avatar);
			 
			// Only the owner tile can carry bytes here, and only when the current user is the
			// owner. Those bytes take priority over AvatarLoader.
			if (items.get(position).avatar!=null) {
				Bitmap bitmap=BitmapUtils.toBitmap(items.get(position).avatar);
				mAvatarView.setImageBitmap(bitmap);
			}else{
				// The loaded bytes are turned into a bitmap and passed through BitmapConverter.
				// When the result is null, the shared default avatar from MainActivity is shown
				// instead.
				Bitmap bitmap=BitmapConverter.convert(BitmapUtils.toBitmap(avatarStore.loadAvatarBytes(items.get(position).info.userName, items.get(position).info.avatarUrl)));
				if (bitmap!= null)
				{
					mAvatarView.setImageBitmap(bitmap);
				}else {
					mAvatarView.setImageBitmap(MainActivity.defaultAvatar);
				}
				
			}
			
				
		return convertView;
	}
    }
}
