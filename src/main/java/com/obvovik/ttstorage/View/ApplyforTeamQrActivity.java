/*
 * Shows the profile of the team named by the "teamid" intent extra and lets the user apply to join
 * it. If the local store already marks the team as joined, onCreate goes straight to the team
 * chat. Otherwise it starts a sync task, and the results arrive on the shared handler: team
 * details (10002) start a member download (20), which fills the avatar grid. The apply button's
 * reply (8) records the membership, posts a join notice and opens the chat. The team field is
 * shared by every step, and a receiver registered in onCreate and removed in onDestroy updates the
 * header avatar for the same team.
 */
package com.obvovik.ttstorage.View;

import android.annotation.SuppressLint;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD;
import com.obvovik.ttstorage.Base.BaseActivity;
import com.obvovik.ttstorage.Base.TeamItem;
import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.Base.ContactItem;
import com.obvovik.ttstorage.Base.ExpandGridView;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.cache.TeamStore;
import com.obvovik.ttstorage.cache.ContactDatabase;
import com.obvovik.ttstorage.chat.ChatService;
import com.obvovik.ttstorage.chat.MessageStore;
import com.obvovik.ttstorage.chat.NetworkTasks;
import com.obvovik.ttstorage.chat.TeamChatService;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ChatType;
import com.obvovik.ttstorage.constants.ExtendedInfo;
import com.obvovik.ttstorage.constants.GroupRecord;
import com.obvovik.ttstorage.constants.MessageType;
import com.obvovik.ttstorage.constants.TeamInfo;
import com.obvovik.ttstorage.constants.TeamNotifyType;
import com.obvovik.ttstorage.ttapplication;
import com.obvovik.utils.Utils.BitmapUtils;
import com.obvovik.utils.Utils.FileUtils;
import com.obvovik.utils.Utils.ImageDownloadTask;
import com.obvovik.utils.Utils.TimeUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ApplyforTeamQrActivity extends BaseActivity {

    /**
     * Added to the team id only for display, so a team with id 10 is shown as 65545 beside its
     * name.
     */
    public static final int TEAM_ID_OFFSET = 65535;

    private Context context;
    private ContactDatabase userDao;
    private TeamStore teamDao;
    public final int applyMode = 2;

    private TextView titleView = null;
    private TextView teamNameView = null;
    private TextView introView = null;
    private TextView extraView = null;
    private ImageView avatarView = null;

    private ExpandGridView memberGrid;
    private int ownerId = 0;
    /**
     * Join status read from the local team store in onCreate; 1 means the user has already joined
     * and is sent straight to the chat.
     */
    private int joinState = 0;
    List<ContactItem> members = new ArrayList<>();
    private MemberGridAdapter memberAdapter;

    private String accountName = "";
    /**
     * Counts the non-owner members put into the grid; as a field it is not reset by
     * loadMemberGrid, so a later call starts from the earlier total.
     */
    private int shownCount = 0;
    private TextView memberCountView = null;
    Button applyButton = null;


    /**
     * Starts as a fresh object with only the id set from the intent, and is replaced by the
     * downloaded settings in the 10002 branch; chat items built later refer to this same object.
     */
    TeamInfo team = new TeamInfo();
    private SVProgressHUD progressHud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_applyforteam_activity);

        titleView = (TextView) findViewById(R.id.txtTitle);
        titleView.setText("经验交流群");
        memberCountView = (TextView) findViewById(R.id.tv_grouptotal);
        teamNameView = (TextView) findViewById(R.id.tv_teamusername);
        introView = (TextView) findViewById(R.id.tv_introduce_detail);
        avatarView = (ImageView) findViewById(R.id.iv_avatar);
        context = this;

        userDao = ContactDatabase.getInstance(context);

        // The lower-cased account name is passed to the member download and team operation tasks.
        accountName = ChatService.getInstance(context).getUserInfo().name.toLowerCase();

        userDao = ContactDatabase.getInstance(context);
        teamDao = TeamStore.getInstance(context);

        progressHud = new SVProgressHUD(context);

        Intent intent = getIntent();
        if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("teamid"))) {

            // Integer.valueOf throws NumberFormatException for a non-numeric extra; without the
            // extra team.id stays 0, and the apply button then only shows an error.
            team.id = Integer.valueOf(intent.getStringExtra("teamid"));

            joinState = teamDao.loadTeam(team.id).settings.joinStatus;
            if (joinState == 1) {
                //已经加群，直接进入群聊天，
                TeamInfo info = teamDao.findTeam(team.id);
                ChatItem item = new ChatItem();
                item.type = ChatType.TEAM.getCode();
                item.team = new TeamItem();
                item.team.settings = info;

                Intent chatIntent = new Intent(context, ChatTeamActivity.class);
                chatIntent.putExtra("withitem", item);
                startActivity(chatIntent);
                // finish only schedules teardown, so the rest of onCreate still runs, including
                // the receiver registration that onDestroy undoes.
                finish();

            } else {
                //下载团队信息
                new NetworkTasks.TeamSyncTask(team.id, context, handler).start();
            }

        }
        LinearLayout backButton = (LinearLayout) findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        applyButton = (Button) findViewById(R.id.btn_apply_forteam);
        applyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // team.id is 0 unless an id extra was parsed, so this stops an apply request for
                // no team.
                if(team.id <= 0) {
                    progressHud.showError("群组资料下载失败");
                } else {
                    progressHud.show();
                    // The HUD shown here is dismissed in the handler's 8 branch once the apply
                    // reply arrives.
                    new NetworkTasks.ApplyTeamTask(team.id, context, handler).start();
                }
            }

        });

        registerTeamDataReceiver();

        memberGrid = (ExpandGridView) findViewById(R.id.gridview);

        // Runs before any download, so the labels show whatever a fresh TeamInfo holds until the
        // 10002 branch calls this again with real data.
        bindTeamInfo();

    }


    private void bindTeamInfo() {
        teamNameView.setText(team.name + "(" + (TEAM_ID_OFFSET + team.id) + ")");
        titleView.setText(team.name);
        introView.setText(team.sign);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void loadMemberGrid() {
        List<ContactItem> items = new ArrayList<>();
        // An id of 0 means no team was given, so there is nothing to load.
        if (team.id == 0) return;
        // number of avatars that fit into one row of the grid
        int maxVisibles = (int) (memberGrid.getWidth() / (46.0F * ttapplication.BASE_DENSITY * ttapplication.widthScale));
        // Members come from the local store, which the 20 branch fills just before calling this
        // method.
        List<ContactItem> users = teamDao.getMembers(team.id);
        List<ContactItem> list = new ArrayList<>();
        ownerId = teamDao.getTeamOwner(team.id);
        // Nothing is shown without a known owner and the owner's cached profile, because the owner
        // always takes the first grid cell.
        if (ownerId == 0) return;

        ContactItem owner = new ContactItem();
        owner.info = ContactDatabase.getInstance(context).findUser(ownerId);
        if (owner.info == null) return;

        //如果群主是自己，就从本地获取头像
        if (AppConfig.userSession.userId == ownerId) {
            // When the owner is the current user, the avatar is read from the local avatar file
            // and kept as bytes, so the adapter can show it without a download.
            String path = FileUtils.getFilePath(FileUtils.avatarDir, AppConfig.userSession.userName);
            File file = new File(path);
            if (file.exists()) {
                Bitmap bmp = BitmapFactory.decodeFile(path);
                owner.avatar = BitmapUtils.bitmapToBytes(bmp);
            }
        }

        list.add(owner);

        // Cap example: a 1080-pixel grid with density 3 and scale 1 gives 1080 / 138 = 7 slots, so
        // at most 7 non-owner members follow the owner. If the grid is not laid out yet, its width
        // is 0 and so is the cap, and the loop stops after the first non-owner because the count
        // is raised before the check.
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).info.userId != ownerId) {
                ContactItem member = new ContactItem();
                member.info = users.get(i).info;
                list.add(member);
                shownCount++;
                if (shownCount >= maxVisibles) break;
            }
        }

        memberAdapter = new MemberGridAdapter(this, list);
        memberGrid.setAdapter(memberAdapter);
        // The count label uses the full stored member list, not the capped grid list.
        int memberCount = users.size();
        memberCountView.setText("(" + memberCount + "人" + ")");
    }

    /**
     * Created on the activity's thread while the activity is constructed, so task results posted
     * here run on the UI thread and can update views; each case is keyed by the sending task's
     * message code.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10002: {
                    // If obj is not a TeamItem, the current team object is kept and still saved
                    // below.
                    if (msg.obj instanceof TeamItem) {
                        TeamItem data = (TeamItem) msg.obj;
                        team = data.settings;
                    }

                    //缓存团队信息
                    if (teamDao.getMemberCount(team.id) == 0) {
                        // Both branches save the same way, so the team info is cached whatever the
                        // stored member count is.
                        teamDao.saveTeamInfo(team);
                    } else {
                        teamDao.saveTeamInfo(team);
                    }

                    Log.i("tt", "群组信息下载完成");

                    // Refreshes the labels with the downloaded name and signature before the
                    // member download starts.
                    bindTeamInfo();

                    //下载团队成员
                    new NetworkTasks.TeamMembersTask(handler, accountName, "" + team.id).start();

                    break;
                }
                case 20: {
                    // The member reply arrives as text and is parsed by the chat room settings
                    // parser; a null result ends the branch without touching the grid.
                    List<ExtendedInfo> response = ChatRoomSettingActivity.parseUserList(msg.obj.toString());
                    if (response == null) break;

                    for(int i = 0; i < response.size(); i ++) {
                        userDao.saveUser(response.get(i));

                        // findMember gives a positive id when the membership row already exists,
                        // so each member is inserted once even if the reply repeats a user.
                        int uid = teamDao.findMember(team.id, response.get(i).userId);
                        if(uid <= 0) {
                            //插入到缓存表
                            teamDao.addMember(team.id, response.get(i).userId);
                        }
                    }

                    loadMemberGrid();

                    break;
                }
                //申请入群，进入群聊
                case 8: {
                    String result = msg.obj.toString();
                    int userId;
                    try {
                        // The apply reply text is expected to be the joined user's id; any other
                        // text only hides the HUD.
                        userId = Integer.parseInt(result);
                    } catch (Exception e) {
                        progressHud.dismiss();
                        break;
                    }

                    // Nothing is joined and no chat opens unless the team has a known owner.
                    if (team.adminId > 0) {
                        //加入到本地数据库
                        teamDao.addMember(team.id, userId);
                        //更新团队记录
                        teamDao.updateTeamStatus(team.id, 1);

                        //在群里添加消息，显示用户加入了群聊
                        GroupRecord notice = new GroupRecord();
                        // Local join notice for the team's message log; the copy sent to the other
                        // members differs only in its title, which names the user by nickname.
                        notice.sequence = TimeUtils.currentTime();
                        notice.title = "您加入了群聊";
                        notice.type = team.id;
                        notice.uid = AppConfig.userSession.userId;
                        notice.count = TeamNotifyType.INVITE_SOMEONE.getCode();
                        notice.startTime = 1;
                        notice.visible = false;
                        notice.flag = MessageType.INNER_CHAT_MSG.getCode();
                        notice.enabled = true;
                        notice.note = "" + AppConfig.userSession.userId;

                        long rowId = MessageStore.getInstance(context).insertTeamMessage(notice);
                        // The notice is sent to members and broadcast to other screens only when
                        // the local insert returned a row id above 0; the chat opens either way.
                        if (rowId > 0) {
                            GroupRecord memberCopy = notice.copy();
                            memberCopy.title = AppConfig.userSession.nickName + "加入了群聊";

                            //给群成员发送消息，通知群聊成功
                            TeamChatService.getInstance(context).sendTeamMessage(memberCopy);
                            Intent intent = new Intent("com.obvovik.ttstorage.COMMON_OBJECT_ACTION");
                            intent.putExtra("object", notice);
                            context.sendBroadcast(intent);
                        }
                        //应用群聊
                        ChatItem chatItem = new ChatItem();
                        chatItem.type = ChatType.TEAM.getCode();
                        chatItem.team = new TeamItem();
                        chatItem.team.settings = team;
                        // settings refers to the same object as team, so this also sets joinStatus
                        // on team.
                        chatItem.team.settings.joinStatus = 1;

                        teamDao.updateTeamStatus(team.id, 1);

                        progressHud.dismiss();
                        Intent chatIntent = new Intent(context, ChatTeamActivity.class);
                        chatIntent.putExtra("withitem", chatItem);
                        startActivity(chatIntent);
                        finish();
                    }

                    break;
                }
                // A non-null reply makes this screen ask the server to add the current session
                // user to the team through an "adduser" operation.
                case 10030: {
                    if (msg.obj != null) {
                        new NetworkTasks.TeamOperationTask(handler, accountName, "" + team.id, "adduser", "" + AppConfig.userSession.userId).start();
                    }

                    break;
                }

                case 10040: {
                    // A null reply is shown as the team having been dissolved.
                    if (msg.obj == null) {
                        progressHud.showError("该群已解散");
                    }

                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * teamReceiver is null only if registerTeamDataReceiver never ran, so this check keeps
     * unregisterReceiver from being given null.
     */
    @Override
    protected void onDestroy() {
        //取消注册接收器，不再接受团队资料更新
        if (teamReceiver != null) this.unregisterReceiver(teamReceiver);

        super.onDestroy();
    }

    private TeamDataReceiver teamReceiver;
    public static final String ACTION_TEAMDATA_READY = "com.obvovik.ttstorage.TEAM_DATA_READY";

    public void registerTeamDataReceiver() {
        teamReceiver = new TeamDataReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_TEAMDATA_READY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later the exported state must be declared, and
            // RECEIVER_NOT_EXPORTED limits the receiver to this app's broadcasts; earlier versions
            // instead require senders to hold the package's TEAM_DATA permission.
            context.registerReceiver(teamReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(teamReceiver, filter, getPackageName() + ".permission.TEAM_DATA", null);
        }
    }

    public class TeamDataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (ACTION_TEAMDATA_READY.equals(action)) {
                Serializable object = intent.getSerializableExtra("object");
                if (object instanceof TeamItem) {
                    TeamItem session = (TeamItem) object;
                    // Broadcasts for other teams are ignored; payload holds encoded image bytes
                    // that become the header avatar.
                    if (session.settings.id != team.id) return;
                    if (session.payload != null) {
                        avatarView.setImageBitmap(BitmapUtils.toBitmap(session.payload));
                    }
                }
            }
        }
    }


    public class MemberGridAdapter extends BaseAdapter {

        Context context;
        /**
         * itemAvatarView and avatarUrl are overwritten on every getView call, so they hold only
         * the values of the last row drawn.
         */
        public ImageView itemAvatarView;
        public String avatarUrl;
        public boolean loaded;
        List<ContactItem> items;

        private MemberGridAdapter(Context context, List<ContactItem> list) {
            this.items = list;
            this.context = context;
            loaded = false;

        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {

            // A recycled row view is reused as is; only a missing one is inflated.
            if (view == null)
                view = LayoutInflater.from(context).inflate(R.layout.social_chatsetting_gridview_item, null);

            itemAvatarView = (ImageView) view.findViewById(R.id.iv_avatar);

            avatarUrl = items.get(pos).info.avatarUrl;
            if (items.get(pos).avatar != null) {
                Bitmap bitmap = BitmapUtils.toBitmap(items.get(pos).avatar);
                itemAvatarView.setImageBitmap(bitmap);
            } else {
                // Members without cached bytes get the default face while their image downloads
                // from avatarUrl into this row's view.
                ImageDownloadTask task = new ImageDownloadTask(itemAvatarView, R.drawable.defaultface);
                task.execute(new String[]{avatarUrl});
            }

            return view;
        }

        @Override
        public int getCount() {

            // A null list counts as empty, so the grid shows no cells.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since items have no stable id of their own.
            return position;
        }


    }


}
