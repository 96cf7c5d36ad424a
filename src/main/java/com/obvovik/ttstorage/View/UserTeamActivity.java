/*
 * Shows the user's groups in two sections, teams the user administers and teams they joined, split
 * in loadTeams by comparing each team's adminId with the session userId after reading TeamStore.
 * onCreate binds the views, loads the teams and cached avatars, draws the sections with
 * refreshViews, and then registers TeamReceiver. The receiver's broadcasts patch payloads,
 * settings or list membership and then redraw. Typing in the search box filters allTeams by name
 * or pinyin and shows the matches in the created-teams list, and clearing it brings back the
 * normal sections. The receiver is unregistered in onDestroy.
 */
package com.obvovik.ttstorage.View;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvovik.ttstorage.Base.BaseActivity;
import com.obvovik.ttstorage.Base.TeamItem;
import com.obvovik.ttstorage.Base.SearchEditText;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.cache.TeamStore;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.TeamInfo;
import com.obvovik.utils.Utils.ActivityHelper;
import com.obvovik.utils.Utils.BitmapUtils;
import com.obvovik.utils.Utils.FileUtils;
import com.obvovik.utils.Utils.ListViewForScorllView;
import com.obvovik.utils.Utils.ListViewUtils;
import com.obvovik.utils.Utils.PinyinUtils;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 功能：群列表
 */
public class UserTeamActivity extends BaseActivity implements TextWatcher, View.OnTouchListener {

    private TextView titleView;
    private LinearLayout backButton;

    // 群列表
    private LinearLayout addTeamLayout, createTeamLayout, recommendTeamLayout;
    // 群数量
    private TextView createTeamCountText, addTeamCountText;
    private ListViewForScorllView addTeamList, recommendTeamList, spareListView;
    private ListView createTeamList;

    // 自定义搜索框
    private SearchEditText searchEditText;

    // 创建群聊
    private RelativeLayout createChatLayout;
    // 没有群
    private RelativeLayout noTeamLayout;

    /**
     * Separator between member names in TeamInfo.members; filterTeams strips it before matching.
     */
    public static final String SEPARATOR = "、";

    /**
     * createdTeams and joinedTeams hold the same TeamItem objects as allTeams. A field
     * set on one of them shows up in both places.
     */
    private List<TeamItem> createdTeams = new ArrayList<>();
    private List<TeamItem> joinedTeams = new ArrayList<>();
    private List<TeamItem> pendingTeams = null;
    /**
     * Every team read from TeamStore; filterTeams searches this list, not the two sections, and
     * the DATA_READY broadcast patches teams found here.
     */
    private List<TeamItem> allTeams = new ArrayList<>();

    private Context context;
    private TeamStore teamStore;
    /**
     * Created by registerTeamReceiver and null until then.
     */
    private TeamReceiver teamReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_user);

        ActivityHelper.addActivity(this);
        context = this;
        teamStore = TeamStore.getInstance(context);
        // bindViews must come before refreshViews, which dereferences the bound views, and
        // loadTeams runs before refreshViews so the sections have data when first drawn.
        bindViews();
        loadTeams();
        refreshViews();
        registerTeamReceiver();
    }

    private void loadTeams() {
        allTeams.clear();
        // Only allTeams is cleared here; the split below appends to createdTeams and joinedTeams.
        allTeams.addAll(teamStore.getTeams());
        for (int i = 0; i < allTeams.size(); i++) {
            // Each team lands in exactly one section; for example, with session userId 31, a team
            // with adminId 31 goes to createdTeams and any other adminId goes to joinedTeams.
            if (allTeams.get(i).settings.adminId == AppConfig.userSession.userId) {
                createdTeams.add(allTeams.get(i));
            } else {
                joinedTeams.add(allTeams.get(i));
            }
        }
        // Avatars are loaded after the split; the sections see the payloads because they hold the
        // same objects.
        loadAvatars();
    }

    /**
     * Returns a two-entry list whose entries are the same TeamItem object with fixed TeamInfo
     * values.
     */
    private List<TeamItem> buildSampleTeams() {
        List<TeamItem> sampleTeams = new ArrayList<>();

        TeamItem sessionData = new TeamItem();
        TeamInfo teamInfo = new TeamInfo();
        teamInfo.id = 123;
        teamInfo.adminId = 31;
        teamInfo.name = "1231";
        teamInfo.icon = "1321";
        teamInfo.memberCount = 12321;
        teamInfo.maxMemberCount = 123;
        teamInfo.sign = "1321321";
        teamInfo.teamCode = "1231";
        sessionData.settings = teamInfo;
        sampleTeams.add(sessionData);
        sampleTeams.add(sessionData);
        return sampleTeams;
    }


    @Override
    protected void onDestroy() {
        // The null check covers a destroy that happens before the receiver was ever registered.
        if (teamReceiver != null) {
            unregisterReceiver(teamReceiver);
        }
        super.onDestroy();
    }

    /**
     * 说明:注册广播<BR>
     */
    public void registerTeamReceiver() {
        // Four actions are registered, and onReceive dispatches on the action string.
        teamReceiver = new TeamReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.obvovik.TEAM_AVATAR_UPDATE");
        filter.addAction("com.obvovik.ttstorage.TEAM_DATA_READY");
        filter.addAction("com.obvovik.ttstorage.TEAM_DELETED");
        filter.addAction("com.obvovik.ttstorage.TEAM_UPDATE_ITEM");
        // On Android 13 (TIRAMISU) and later the receiver is registered as not exported; on
        // earlier releases, senders must instead hold the package-scoped permission named here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(teamReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(teamReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    public class TeamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Avatar update: only createdTeams is searched by id, and only when the incoming item
            // carries a payload; the redraw happens whether or not a match was found.
            if ("com.obvovik.TEAM_AVATAR_UPDATE".equals(action)) {

                Serializable serializableExtra = intent.getSerializableExtra("object");
                if (serializableExtra instanceof TeamItem) {
                    TeamItem data = (TeamItem) serializableExtra;
                    if (data.payload != null) {
                        for (int j = 0; j < createdTeams.size(); j++) {
                            if (createdTeams.get(j).settings.id == data.settings.id) {
                                createdTeams.get(j).payload = data.payload;
                                break;
                            }
                        }
                        refreshViews();
                    }
                }

            } else if ("com.obvovik.ttstorage.TEAM_DATA_READY".equals(action)) {

                // Data ready: the team in allTeams with the same id gets both its payload and
                // settings replaced, and section entries sharing that object show the change after
                // refreshViews.
                Serializable serializableExtra = intent.getSerializableExtra("object");
                if (serializableExtra instanceof TeamItem) {
                    TeamItem data = (TeamItem) serializableExtra;
                    for (int j = 0; j < allTeams.size(); j++) {
                        if (allTeams.get(j).settings.id == data.settings.id) {
                            allTeams.get(j).payload = data.payload;
                            allTeams.get(j).settings = data.settings;
                            break;
                        }
                    }
                    refreshViews();
                }

            } else if ("com.obvovik.ttstorage.TEAM_DELETED".equals(action)) {

                Serializable serializableExtra = intent.getSerializableExtra("object");
                if (serializableExtra instanceof TeamInfo) {
                    TeamInfo teamInfo = (TeamInfo) serializableExtra;
                    // The list is chosen by comparing the deleted team's owner with the current
                    // user, the same rule loadTeams uses. allTeams loses it too, so search no
                    // longer finds it.
                    for (int i = 0; i < allTeams.size(); i++) {
                        if (allTeams.get(i).settings.id == teamInfo.id) {
                            allTeams.remove(i);
                            break;
                        }
                    }
                    // Example: with session userId 7, a deleted TeamInfo with adminId 7 is looked
                    // for in createdTeams, and one with any other adminId is looked for in
                    // joinedTeams.
                    if (teamInfo.adminId == AppConfig.userSession.userId) {
                        for (int i = 0; i < createdTeams.size(); i++) {
                            if (createdTeams.get(i).settings.id == teamInfo.id) {
                                createdTeams.remove(i);
                                break;
                            }
                        }
                    } else {
                        for (int i = 0; i < joinedTeams.size(); i++) {
                            if (joinedTeams.get(i).settings.id == teamInfo.id) {
                                joinedTeams.remove(i);
                                break;
                            }
                        }
                    }
                    refreshViews();
                }

            } else if ("com.obvovik.ttstorage.TEAM_UPDATE_ITEM".equals(action)) {
                // 新的群加入我创建的群列表
                Serializable serializableExtra = intent.getSerializableExtra("object");
                if (serializableExtra instanceof TeamInfo) {
                    TeamInfo teamInfo = (TeamInfo) serializableExtra;
                    // The new TeamInfo is wrapped in a fresh TeamItem with no payload and appended
                    // only to createdTeams, so it is not in allTeams for search or DATA_READY
                    // lookups.
                    TeamItem session = new TeamItem();
                    session.settings = teamInfo;
                    createdTeams.add(session);

                    refreshViews();
                }

            } else if ("com.obvovik.ttstorage.TEAM_DELETED".equals(action)) {
                Serializable serializableExtra = intent.getSerializableExtra("object");
                if (serializableExtra instanceof TeamInfo) {
                    TeamInfo teamInfo = (TeamInfo) serializableExtra;
                    for (int i = 0; i < joinedTeams.size(); i++) {
                        if (joinedTeams.get(i).settings.id == teamInfo.id) {
                            joinedTeams.remove(i);
                            break;
                        }
                    }
                    refreshViews();
                }
            }
        }
    }

    /**
     * Each call builds fresh TeamAdapters over the live lists and attaches the click listeners
     * again, so every broadcast or cleared search fully redraws the sections.
     */
    private void refreshViews() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 如果创建群组List为0，则隐藏创建群组布局
        if (createdTeams.size() == 0) {
            // With no created teams, the empty-state layout shows only if joinedTeams is also
            // empty; otherwise only the joined section is shown.
            createTeamLayout.setVisibility(View.GONE);
            if (joinedTeams.size() == 0) {
                addTeamLayout.setVisibility(View.GONE);
                noTeamLayout.setVisibility(View.VISIBLE);
            } else {
                // 设置我加入的群的list:
                noTeamLayout.setVisibility(View.GONE);
                addTeamLayout.setVisibility(View.VISIBLE);
                addTeamCountText.setText("我加入的群(" + joinedTeams.size() + ")");
                TeamAdapter addTeamAdapter = new TeamAdapter(UserTeamActivity.this, joinedTeams);
                addTeamList.setAdapter(addTeamAdapter);
                // The activity's onTouch consumes move events on this list.
                addTeamList.setOnTouchListener(UserTeamActivity.this); // 监听触摸事件
                ListViewUtils.setListViewHeight(addTeamList);
            }
        } else {
            // With created teams present, the empty state is always hidden, and the joined section
            // below depends only on joinedTeams.
            noTeamLayout.setVisibility(View.GONE);
            createTeamLayout.setVisibility(View.VISIBLE);
            // 设置我创建的群的list
            createTeamCountText.setText("我创建的群(" + createdTeams.size() + ")");
            TeamAdapter createTeamAdapter = new TeamAdapter(UserTeamActivity.this, createdTeams);
            createTeamList.setAdapter(createTeamAdapter);
            createTeamList.setOnTouchListener(UserTeamActivity.this); // 监听触摸事件
            ListViewUtils.setListViewHeight(createTeamList);

            if (joinedTeams.size() == 0) {
                // 如果加入群组0，隐藏我加入的群布局
                addTeamLayout.setVisibility(View.GONE);
            } else {
                // 设置我加入的群的list:
                addTeamLayout.setVisibility(View.VISIBLE);
                addTeamCountText.setText("我加入的群(" + joinedTeams.size() + ")");
                TeamAdapter addTeamAdapter = new TeamAdapter(UserTeamActivity.this, joinedTeams);
                addTeamList.setAdapter(addTeamAdapter);
                addTeamList.setOnTouchListener(UserTeamActivity.this); // 监听触摸事件
                ListViewUtils.setListViewHeight(addTeamList);
            }
        }

        // 如果推荐群组list为null，则隐藏推荐群组布局
        if (recommendTeamList == null) {
            // recommendTeamList is the view found in bindViews, so this hides the section only
            // when that lookup found no view.
            recommendTeamLayout.setVisibility(View.GONE);
        }
        // Both the empty-state layout and the create-chat row open CreatChatRoomActivity.
        noTeamLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UserTeamActivity.this, CreatChatRoomActivity.class);
                startActivity(intent);
            }
        });
        // 创建群聊
        createChatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UserTeamActivity.this, CreatChatRoomActivity.class);
                startActivity(intent);
            }
        });
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.txtTitle);
        backButton = (LinearLayout) findViewById(R.id.btnBack);
        titleView.setText("群聊");

        // 我加入的群聊
        addTeamLayout = (LinearLayout) findViewById(R.id.ll_user_add_team);
        // 我创建的群聊
        createTeamLayout = (LinearLayout) findViewById(R.id.ll_user_create_team);
        // 推荐群
        recommendTeamLayout = (LinearLayout) findViewById(R.id.ll_user_recommend_team);

        // 没创建或加入群
        noTeamLayout = (RelativeLayout) findViewById(R.id.rl_noadd_nocreate);

        // 自定义搜索框
        searchEditText = (SearchEditText) findViewById(R.id.searchEditText_team);
        // The activity itself receives the text changes, which drive onTextChanged and
        // filterTeams.
        searchEditText.addTextChangedListener(this);

        // 创建讨论组
        createChatLayout = (RelativeLayout) findViewById(R.id.rl_add_create);

        // 我创建的群
        createTeamList = (ListViewForScorllView) findViewById(R.id.list1_user_create_team);
        // The joined and recommended lists are cast to ListViewForScorllView, matching their field
        // type.
        addTeamList = (ListViewForScorllView) findViewById(R.id.list2_user_add_team);
        recommendTeamList = (ListViewForScorllView) findViewById(R.id.list3_user_recommend_team);
        // 群数量
        createTeamCountText = (TextView) findViewById(R.id.tv_create_team_num);
        addTeamCountText = (TextView) findViewById(R.id.tv_add_team_num);
    }


    /**
     * 拦截ListView的滑动事件
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returns true only for ACTION_MOVE, so drags are consumed before the list can scroll
        // itself, while other actions such as taps still reach it.
        boolean isOnTouch = false;
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_MOVE:
                isOnTouch = true;
                break;
        }
        return isOnTouch;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Typing hides the other sections, and results always appear in createTeamList, whose section
     * is shown for them. An empty query restores the sections as refreshViews sets them.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // 根据输入框输入值的改变来过滤搜索
        try {
            // Views are set visible first, and then refreshViews hides whichever sections are
            // empty by list size.
            if (s.length() == 0) {
                addTeamLayout.setVisibility(View.VISIBLE);
                createChatLayout.setVisibility(View.VISIBLE);
                recommendTeamLayout.setVisibility(View.VISIBLE);
                createTeamCountText.setVisibility(View.VISIBLE);
                refreshViews();
            } else {
                addTeamLayout.setVisibility(View.GONE);
                createChatLayout.setVisibility(View.GONE);
                recommendTeamLayout.setVisibility(View.GONE);
                createTeamCountText.setVisibility(View.GONE);
                // The created section is forced visible even when createdTeams is empty, because
                // search results are drawn into its list.
                createTeamLayout.setVisibility(View.VISIBLE);
            }
            // This runs for empty text too, which puts createdTeams back into createTeamList.
            filterTeams(s.toString()); // 过滤
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * An empty query shows createdTeams again, as its section's count says. Otherwise a team
     * matches when its name contains the query, or when its pinyin starts with the query as typed
     * or lower-cased. A group named "群聊" with members "A、B" is matched as "群聊AB".
     */
    private void filterTeams(String searchKeywords) throws BadHanyuPinyinOutputFormatCombination {
        List<TeamItem> filteredTeams = new ArrayList<>(); // 过滤后的
        if (TextUtils.isEmpty(searchKeywords)) {
            // filteredTeams becomes the createdTeams list itself, so the adapter shows the live
            // list.
            filteredTeams = createdTeams;
        } else {
            filteredTeams.clear();
            for (TeamItem session : allTeams) {
                // members is read for every team before the name check.
                String memberNames = session.settings.members.replace(SEPARATOR, "");
                String name;
                if (session.settings.name.equals("群聊") && !TextUtils.isEmpty(session.settings.members)) {
                    name = session.settings.name + memberNames;
                } else {
                    name = session.settings.name;
                }
                // Any one of three tests is enough: the query appears in the raw name, the pinyin
                // starts with the query as typed, or the pinyin starts with the lower-cased query;
                // for example, "QL" can match through the third test when the pinyin starts with
                // "ql".
                if (name.indexOf(searchKeywords.toString()) != -1 || PinyinUtils.getPinyin(name).startsWith(searchKeywords.toString())
                        || PinyinUtils.getPinyin(name).startsWith(searchKeywords.toLowerCase().toString())) {
                    filteredTeams.add(session);
                }
            }
        }
        if (filteredTeams != null) {
            TeamAdapter adapter = new TeamAdapter(UserTeamActivity.this, filteredTeams);
            createTeamList.setAdapter(adapter);
            adapter.setItems(filteredTeams);
        }
    }

    /**
     * For each team with a non-empty icon URL, builds a cached file name from the URL's last path
     * segment: the part before its last dot, plus "64". For example, an icon ending in "/abc.png"
     * gives "abc64", which is looked up under the team's id through FileUtils.getTeamAvatarPath.
     */
    public void loadAvatars() {
        for (int i = 0; i < allTeams.size(); i++) {
            String url = allTeams.get(i).settings.icon;
            int teamId = allTeams.get(i).settings.id;
            if (!url.equals("")) {
                String lastSegment = url.substring(url.lastIndexOf("/") + 1, url.length());
                int dot = lastSegment.lastIndexOf(".");
                // dot > 0 skips segments that have no dot or start with one, such as ".png".
                if (dot > 0) {
                    String filename = lastSegment.substring(0, dot) + "64";
                    String localPath = FileUtils.getTeamAvatarPath(String.valueOf(teamId), filename);
                    File avatarFile = new File(localPath);
                    // A missing file leaves the payload unchanged; nothing is fetched here.
                    if (avatarFile.exists()) {
                        allTeams.get(i).payload = BitmapUtils.readBytes(avatarFile);
                    }
                }
            }
        }
    }
}
