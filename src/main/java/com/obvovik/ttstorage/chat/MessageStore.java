/*
 * Keeps a signed-in user's chat data in the per-user SQLite file named by
 * AppConfig.userSession.userName, and turns server XML and JSON payloads into ChatMessage,
 * ChatRecord and GroupRecord objects. A 6-second Timer starts NetworkTasks.PollTask threads that
 * are given the static handler, whose cases parse payloads and broadcast the results as Intents.
 * Stored rows feed the conversation-list builders, which reuse one open database for their
 * latest-message and unread-count helpers. The constructor sets the static instance and context,
 * so getInstance must have run before the handler or the static parsers use them.
 */
package com.obvovik.ttstorage.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.obvovik.ttstorage.Base.OfficialItem;
import com.obvovik.ttstorage.Base.TeamItem;
import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.Base.ChatMessage;
import com.obvovik.ttstorage.Base.ContactItem;
import com.obvovik.ttstorage.View.OfficalActivity;
import com.obvovik.ttstorage.cache.TeamStore;
import com.obvovik.ttstorage.cache.AvatarLoader;
import com.obvovik.ttstorage.cache.CompanyDb;
import com.obvovik.ttstorage.cache.ContactDatabase;
import com.obvovik.ttstorage.cache.OfficialAccountDb;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ChatRecord;
import com.obvovik.ttstorage.constants.ChatType;
import com.obvovik.ttstorage.constants.ExtendedInfo;
import com.obvovik.ttstorage.constants.Flags;
import com.obvovik.ttstorage.constants.GroupRecord;
import com.obvovik.ttstorage.constants.MessageType;
import com.obvovik.ttstorage.constants.TeamInfo;
import com.obvovik.ttstorage.constants.TeamNotifyType;
import com.obvovik.utils.Utils.CommonUtils;
import com.obvovik.utils.Utils.FileUtils;
import com.obvovik.utils.Utils.FileHelper;
import com.obvovik.utils.Utils.HashUtils;
import com.obvovik.utils.Utils.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One shared object per process, reached through getInstance. Most methods open their own
 * connection to the user's database and close it before returning. Failures are logged or printed
 * and become a default result (0, null, false or a partly built list) instead of being thrown to
 * the caller.
 */
public class MessageStore {
    /**
     * Set on the first getInstance call and read by static code (the handler, parseChatMessages,
     * parseTeamMessage, ensureMemberLoaded) to reach instance methods; a NullPointerException
     * follows if those paths run before it is set.
     */
    private static MessageStore instance = null;
    /**
     * Assigned by every constructor call, not only the first, so the most recently constructed
     * MessageStore decides which Context the static methods use for database lookups and
     * broadcasts.
     */
    private static Context context = null;
    private AvatarLoader avatarCache = null;
    /**
     * Null means polling is not running. startTimer creates it, and the poll task sets it back to
     * null when it stops itself, so a later startTimer can build a fresh Timer.
     */
    private Timer timer;
    /**
     * Incremented on every call to getContactLatestMessage and getTeamLatestMessage; in this class
     * they are only written into debug log lines.
     */
    public int contactQueries = 0;
    public int teamQueries = 0;
    public static int unreadTotal = 0;

    /**
     * Created during class initialization with the no-argument Handler constructor, so it is bound
     * to the Looper of whichever thread first loads MessageStore. msg.what picks the payload: 20
     * carries a parsed ExtendedInfo, 0 official-account XML, 400 chat XML; any other value is
     * ignored.
     */
    public static Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 20:
                    // Only an ExtendedInfo payload is handled. The user is saved to
                    // ContactDatabase before downloadUserIcon runs, and that order matters because
                    // downloadUserIcon looks the user up there again to find the avatar URL and
                    // user name.
                    if (msg.obj instanceof ExtendedInfo) {
                        ExtendedInfo user = (ExtendedInfo) msg.obj;
                        ContactDatabase db = ContactDatabase.getInstance(context);
                        if (user != null) {
                            db.saveUser(user);
                            if (!TextUtils.isEmpty(user.avatarUrl)) {
                                instance.downloadUserIcon(user.userId);
                            }
                        }
                    }

                    break;

                case 0:
                    // The payload is turned into a string and parsed as official-account messages.
                    // A null list, from blank or unparsable XML, sends no broadcast; otherwise the
                    // list travels as an Object[] extra under the key list.
                    List<ChatMessage> items = parseOfficalMessages(msg.obj.toString());
                    if (items != null) {
                        Intent intent = new Intent("com.obvovik.ttstorage.SYSTEM_MESSAGE_RECEIVED_ACTION");
                        intent.putExtra("list", items.toArray());
                        context.sendBroadcast(intent);
                    }
                    break;
                case 400:
                    // Parsed with the plain messages root tag, so each record keeps the sender id
                    // taken from its fid attribute. The broadcast needs a non-null list, but the
                    // delayed guidance below is scheduled for every 400 message, parsable or not.
                    List<ChatRecord> chatItems = parseChatMessages(msg.obj.toString(), "messages");
                    if (chatItems != null) {
                        Intent receivedIntent = new Intent("com.obvovik.ttstorage.CHAT_RECEIVED_ACTION");
                        receivedIntent.putExtra("list", chatItems.toArray());
                        context.sendBroadcast(receivedIntent);
                    }
                    // Posts a settings-guidance broadcast 5000 ms later on this same Looper. The
                    // text depends on Build.MANUFACTURER, compared case-insensitively against
                    // three manufacturers; any other device gets nothing. Because it is scheduled
                    // per chat payload, the same guidance can be broadcast many times.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
                                Intent guidance = new Intent("com.obvovik.ttstorage.FIRST_USERSETTING_GUIDENCE");
                                guidance.putExtra("message", "尊敬的小米手机用户，为了让您有更好的体验，需要您做如下设置:\r\n1.设置->通知和状态栏->通知管理->TT商谈->允许通知 开启\r\n2.设置->通知管理->TT商谈 设成允许\r\n3.如果是MIUI7系统,其他高级设置->电量和性能->神隐模式->关闭");
                                context.sendBroadcast(guidance);
                            } else if (Build.MANUFACTURER.equalsIgnoreCase("meizu")) {
                                Intent guidance = new Intent("com.obvovik.ttstorage.FIRST_USERSETTING_GUIDENCE");
                                guidance.putExtra("message", "尊敬的魅族手机用户，为了让您有更好的体验，需要您做如下设置:\r\n1.设置->应用管理->TT商谈->权限管理->自启动  开启\r\n2.手机安全中心->省电模式->待机耗电->TT商谈待机时保持运行开启\r\n");
                                context.sendBroadcast(guidance);
                            } else if (Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
                                Intent guidance = new Intent("com.obvovik.ttstorage.FIRST_USERSETTING_GUIDENCE");
                                guidance.putExtra("message", "尊敬的华为手机用户，为了让您有更好的体验，需要您做如下设置:\r\n1.设置->受保护的应用->TT商谈  开启\r\n2.设置->通知管理->TT商谈 设成允许\r\n");
                                context.sendBroadcast(guidance);
                            }
                        }
                    }, 5000);
                    break;
            }
        }
    };

    /**
     * Public although getInstance caches one object; calling it directly still replaces the static
     * context but leaves instance unchanged. The AvatarLoader fetched here is what the team and
     * contact list builders use to load avatar bytes.
     */
    public MessageStore(Context ctx) {
        context = ctx;
        avatarCache = AvatarLoader.getInstance(context);
    }

    /**
     * Creates the shared object on first use. Later calls ignore ctx, so the static Context stays
     * the one from the first call unless the constructor is invoked directly elsewhere.
     */
    static public MessageStore getInstance(Context ctx) {
        if (instance == null) {
            instance = new MessageStore(ctx);
        }
        return instance;
    }

    /**
     * Does nothing while a timer exists, so repeated calls never stack a second polling schedule
     * on top of a running one.
     */
    public void startTimer() {
        if (timer == null) {
            timer = new Timer();
            startPolling();
        }
    }

    private void startPolling() {
        // Runs immediately and then every 6000 ms on the Timer's own thread. NetworkTasks.stopped
        // skips a tick without cancelling, while a missing current activity or settings object
        // tears the whole schedule down and stops both chat sessions.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (NetworkTasks.stopped) {
                    return;
                }
                try {
                    if (Flags.logEnabled) {
                        Log.i("tt", "TimerTask: mainview" + AppConfig.currentActivity + ", settings:" + AppConfig.settings);
                    }
                    if (AppConfig.currentActivity == null || AppConfig.settings == null) {
                        // A cancelled java.util.Timer cannot take new tasks, so cancelling it,
                        // cancelling this task and nulling the field together are what let
                        // startTimer create a working Timer later.
                        timer.cancel();
                        this.cancel();
                        timer = null;
                        if (AppConfig.chatSession != null) {
                            AppConfig.chatSession.stopChat();
                        }
                        if (AppConfig.teamChatSession != null) {
                            AppConfig.teamChatSession.stopChat();
                        }
                    } else {
                        // Each tick creates and starts a fresh PollTask with the static handler;
                        // any exception in a tick is printed and the schedule keeps running.
                        new NetworkTasks.PollTask(handler).start();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 0, 6000);
    }

    /**
     * Marks every unread row of one official-account group as read. Unlike getUnreadOfficalCount
     * it does not filter on tid, so it updates rows addressed to any user in that group. Errors
     * are only logged.
     */
    public void markOfficalRead(int groupId) {
        try {
            String dbFile = FileUtils.getDatabasePath(AppConfig.userSession.userName);
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            db.execSQL("UPDATE [sl_sysmessage] SET isread=1 WHERE [group]=" + groupId + " AND isread=0");
            db.close();
        } catch (Exception e) {
            LogUtils.logException("tt", e);
        }
    }

    /**
     * Counts unread official messages in one group that are addressed to this user or to everyone
     * (tid 0). The userDb rule shared by the helpers below: a non-null connection is borrowed and
     * left open for the caller, while null makes the method open the user's file and close it
     * again. Any error returns 0.
     */
    public int getUnreadOfficalCount(int groupId, SQLiteDatabase userDb) {
        int ret = 0;
        Cursor sysResults;
        SQLiteDatabase db;

        try {
            if (Flags.logEnabled) {
                LogUtils.logDebug("tt", "in getUnReadOfficalMessageNums");
            }
            if (userDb == null) {
                String dbFile = FileUtils.getDatabasePath(AppConfig.userSession.userName);
                db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            } else {
                db = userDb;
            }
            // count(0) always yields exactly one row, so when nothing matches the method reads 0
            // instead of finding the cursor empty.
            sysResults = db.rawQuery("SELECT count(0) as nums FROM [sl_sysmessage] WHERE ([tid]=" + AppConfig.userSession.userId + " OR [tid]=0) AND [group]=" + groupId + " AND isread=0", null);
            if (sysResults.moveToNext()) {
                ret = sysResults.getInt(sysResults.getColumnIndex("nums"));
            }
            sysResults.close();
            if (userDb == null) {
                db.close();
            }
        } catch (Exception e) {
            LogUtils.logException("tt", e);
        }
        return ret;
    }

    /**
     * Counts messages from one contact that were received (recvflag 1) and are still unread; rows
     * this user sent are stored with recvflag 0 and never contribute.
     */
    public int getUnreadContactCount(int uid, SQLiteDatabase userDb) {
        int ret = 0;
        Cursor sysResults;
        SQLiteDatabase db;

        try {
            if (Flags.logEnabled) {
                LogUtils.logDebug("tt", "in getUnReadContactMessageNums");
            }
            if (userDb == null) {
                String dbFile = FileUtils.getDatabasePath(AppConfig.userSession.userName);
                db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            } else {
                db = userDb;
            }
            sysResults = db.rawQuery("SELECT count(0) as nums FROM [sl_message] WHERE [uid]=" + uid + " AND [recvflag]=1 AND readed=0", null);
            if (sysResults.moveToNext()) {
                ret = sysResults.getInt(sysResults.getColumnIndex("nums"));
            }
            sysResults.close();
            if (userDb == null) {
                db.close();
            }
        } catch (Exception e) {
            LogUtils.logException("tt", e);
        }
        return ret;
    }

    /**
     * Team counterpart of getUnreadContactCount, keyed by teamid and counting only received,
     * unread rows; getTeamMessageItemList passes its open connection so no second connection is
     * opened per team.
     */
    public int getUnreadTeamCount(int teamId, SQLiteDatabase userDb) {
        int ret = 0;
        Cursor sysResults;
        SQLiteDatabase db;

        try {
            if (Flags.logEnabled) {
                LogUtils.logDebug("tt", "in getUnReadContactMessageNums");
            }
            if (userDb == null) {
                String dbFile = FileUtils.getDatabasePath(AppConfig.userSession.userName);
                db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            } else {
                db = userDb;
            }
            sysResults = db.rawQuery("SELECT count(0) as nums FROM [sl_teammessage] WHERE [teamid]=" + teamId + " AND [recvflag]=1 AND readed=0", null);
            if (sysResults.moveToNext()) {
                ret = sysResults.getInt(sysResults.getColumnIndex("nums"));
            }
            sysResults.close();
            if (userDb == null) {
                db.close();
            }
        } catch (Exception e) {
            LogUtils.logException("tt", e);
        }
        return ret;
    }

    /**
     * Counts every row of a team, whether sent, received or a notice. getTeamMessageItemList uses
     * it to tell a team with real history from one that holds a single notification.
     */
    public int getTeamMessageCount(int teamId, SQLiteDatabase userDb) {
        int ret = 0;
        Cursor sysResults;
        SQLiteDatabase db;

        try {
            if (Flags.logEnabled) {
                LogUtils.logDebug("tt", "in getTeamMessageNums");
            }
            if (userDb == null) {
                String dbFile = FileUtils.getDatabasePath(AppConfig.userSession.userName);
                db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            } else {
                db = userDb;
            }
            sysResults = db.rawQuery("SELECT count(0) as nums FROM [sl_teammessage] WHERE [teamid]=" + teamId, null);
            if (sysResults.moveToNext()) {
                ret = sysResults.getInt(sysResults.getColumnIndex("nums"));
            }
            sysResults.close();
            if (userDb == null) {
                db.close();
            }
        } catch (Exception e) {
            LogUtils.logException("tt", e);
        }
        return ret;
    }


    /**
     * Returns the newest official message for this user in a group, or null when there is none or
     * a read fails. [time] holds whole seconds as text and is multiplied by 1000 for Date, so a
     * stored 90 becomes 90000 ms. Content comes back raw, unlike getOfficalLatestMessage, which
     * extracts a title or decodes it.
     */
    public ChatMessage getLatestSysMessage(int groupId) {
        ChatMessage ret = null;
        Cursor sysResults;
        SQLiteDatabase db;
        String dbFile;

        try {
            dbFile = FileUtils.getDatabasePath(AppConfig.userSession.userName);
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            sysResults = db.rawQuery("SELECT [id],[content],[url],[time] FROM [sl_sysmessage] WHERE ([tid]=" + AppConfig.userSession.userId + " OR [tid]=0) AND [group]=" + groupId + " ORDER BY [time] DESC limit 1", null);
            if (sysResults.moveToNext()) {
                ret = new ChatMessage();
                ret.msgId = sysResults.getInt(sysResults.getColumnIndex("id"));
                ret.content = sysResults.getString(sysResults.getColumnIndex("content"));
                ret.url = sysResults.getString(sysResults.getColumnIndex("url"));
                ret.time = new Date(Long.parseLong(sysResults.getString(sysResults.getColumnIndex("time"))) * 1000);
            } else {
                ret = null;
            }
            sysResults.close();
            db.close();
        } catch (Exception e) {
            LogUtils.logException("tt", e);
        }
        return ret;
    }

    /**
     * Builds one ChatItem per official-account group that has messages for this user. Title, icon,
     * action and type come from sl_offical when a row exists; otherwise the loading placeholder
     * title stays and the icon is null. If anything throws, the items built so far are returned
     * rather than an empty list.
     */
    public List<ChatItem> getOfficalMessageItemList() {
        List<ChatItem> mList = new ArrayList<ChatItem>();
        Cursor result, official;
        SQLiteDatabase db;
        String dbFile;

        if (Flags.logEnabled) {
            LogUtils.logDebug("tt", "in getOfficalMessageItemList");
        }
        try {
            dbFile = FileUtils.getDatabasePath(AppConfig.userSession.userName);
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            result = db.rawQuery("SELECT [group] FROM [sl_sysmessage] WHERE ([tid]=" + AppConfig.userSession.userId + " OR [tid]=0) GROUP BY [group]", null);
            while (result.moveToNext()) {
                int groupId = result.getInt(result.getColumnIndex("group"));
                ChatItem mItem = new ChatItem();
                mItem.type = ChatType.OFFICAL.getCode();
                mItem.official = new OfficialItem();
                mItem.official.state.oid = groupId;
                mItem.official.state.title = "正在加载...";
                // The columns are read by position below, so they must stay in this SELECT order:
                // type 0, title 1, icon 2, action 3.
                official = db.rawQuery("SELECT [type],[title],[icon],[action] FROM [sl_offical] WHERE [oid]=" + groupId, null);
                if (official.moveToNext()) {
                    mItem.official.state.title = official.getString(1);
                    mItem.official.state.icon = official.getString(2);
                    mItem.official.state.action = official.getString(3);
                    mItem.official.state.type = official.getInt(0);
                }
                official.close();
                // Passing db keeps the latest-message and unread-count queries on this connection
                // instead of each opening and closing the file again inside the loop.
                mItem.latest.contact = getOfficalLatestMessage(groupId, db);
                mItem.unreadCount = getUnreadOfficalCount(groupId, db);
                // The cached icon is looked up by oid and the icon string set above, which is
                // still null when the group has no sl_offical row.
                mItem.official.payload = OfficalActivity.loadCachedIcon(mItem.official.state.oid, mItem.official.state.icon);
                mList.add(mItem);
            }
            result.close();
            db.close();
        } catch (Exception e) {
            LogUtils.logDebug("tt", "getOfficalMessageItemList err:" + e);
        }
        return mList;
    }

    /**
     * Builds one team ChatItem per teamid found in sl_teammessage, with settings from sl_team when
     * the team is known, plus latest message, unread count and avatar bytes. The list is created
     * first inside the try, so an exception returns the items built up to that point.
     */
    public List<ChatItem> getTeamMessageItemList() {
        List<ChatItem> mList = null;
        Cursor result, team;
        SQLiteDatabase db;
        String dbFile;

        if (Flags.logEnabled) {
            LogUtils.logDebug("tt", "in getTeamMessageItemList");
        }
        try {
            mList = new ArrayList<ChatItem>();
            dbFile = FileUtils.getDatabasePath(AppConfig.userSession.userName);
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            result = db.rawQuery("SELECT [teamid] FROM [sl_teammessage] group by [teamid]", null);
            while (result.moveToNext()) {
                int teamId = result.getInt(0);
                ChatItem teamItem = new ChatItem();
                teamItem.type = ChatType.TEAM.getCode();
                teamItem.team = new TeamItem();
                teamItem.team.settings.id = teamId;
                teamItem.team.settings.name = "正在加载...";
                team = db.rawQuery("SELECT * FROM [sl_team] WHERE [teamid]=" + teamId, null);
                // A while loop rather than a single read, so if several sl_team rows share a
                // teamid the values of the last row read are the ones kept.
                while (team.moveToNext()) {
                    teamItem.team.settings.adminId = team.getInt(team.getColumnIndex("adminid"));
                    teamItem.team.settings.id = team.getInt(team.getColumnIndex("teamid"));
                    teamItem.team.settings.time = team.getInt(team.getColumnIndex("time"));
                    teamItem.team.settings.type = team.getInt(team.getColumnIndex("type"));
                    teamItem.team.settings.name = team.getString(team.getColumnIndex("name"));
                    teamItem.team.settings.icon = team.getString(team.getColumnIndex("icon"));
                    teamItem.team.settings.sign = team.getString(team.getColumnIndex("sign"));
                    teamItem.team.settings.notice = team.getString(team.getColumnIndex("notice"));
                    teamItem.team.settings.joinStatus = team.getInt(team.getColumnIndex("joinstatus"));
                    teamItem.team.settings.members = team.getString(team.getColumnIndex("members"));
                    teamItem.team.settings.memberCount = team.getInt(team.getColumnIndex("memberscount"));
                    teamItem.team.settings.noDisturb = (team.getInt(team.getColumnIndex("nodisturb")) > 0 ? true : false);
                }
                team.close();
                teamItem.latest.teamMessage = getTeamLatestMessage(teamId, db);
                teamItem.unreadCount = getUnreadTeamCount(teamId, db);
                teamItem.team.payload = avatarCache.loadAvatarBytesById(teamItem.team.settings.id, teamItem.team.settings.icon);
                // action is the latest row's [action] column (GroupRecord.count). Ordinary and
                // red-packet messages always list the team. When the latest row is any other
                // notice, the team is listed only if it has more than one stored row, or its
                // single row was sent by this user (recvflag 0, own uid). Example: a team whose
                // only row is a received quit notice is left out of the list.
                int action = teamItem.latest.teamMessage.count;
                if (action != TeamNotifyType.COMMON.getCode() && action != TeamNotifyType.RPOPENED.getCode() && action != TeamNotifyType.RPUNOPENED.getCode()) {
                    if (getTeamMessageCount(teamId, db) > 1) {
                        mList.add(teamItem);
                    } else if (!teamItem.latest.teamMessage.visible && teamItem.latest.teamMessage.uid == AppConfig.userSession.userId) {
                        mList.add(teamItem);
                    }
                } else {
                    mList.add(teamItem);
                }
            }
            result.close();
            db.close();
        } catch (Exception e) {
            LogUtils.logException("tt", e);
        }
        return mList;
    }

    /**
     * One ChatItem per uid in sl_message, named from sl_friends when the friend is stored. Without
     * a friend row, userName and avatarUrl stay unset, the loading placeholder nickname is shown,
     * and those unset values are what the avatar lookup receives.
     */
    public List<ChatItem> getContactMessageItemList() {
        List<ChatItem> mList = new ArrayList<ChatItem>();
        Cursor result, friend;
        SQLiteDatabase db;
        String dbFile;

        if (Flags.logEnabled) {
            LogUtils.logDebug("tt", "in getContactMessageItemList");
        }
        try {
            dbFile = FileUtils.getDatabasePath(AppConfig.userSession.userName);
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            result = db.rawQuery("SELECT [uid] FROM [sl_message] group by [uid]", null);
            while (result.moveToNext()) {
                int uid = result.getInt(result.getColumnIndex("uid"));
                ChatItem mItem = new ChatItem();
                mItem.type = ChatType.CONTACT.getCode();
                mItem.contact = new ContactItem();
                mItem.contact.info.userId = uid;
                mItem.contact.info.nickName = "正在加载...";
                friend = db.rawQuery("SELECT [uid],[username],[nickname],[displayname],[icon],[isrealman] FROM [sl_friends] WHERE [uid]=" + uid, null);
                if (friend.moveToNext()) {
                    mItem.contact.info.userName = friend.getString(friend.getColumnIndex("username"));
                    mItem.contact.info.nickName = friend.getString(friend.getColumnIndex("nickname"));
                    mItem.contact.info.displayName = friend.getString(friend.getColumnIndex("displayname"));
                    mItem.contact.info.avatarUrl = friend.getString(friend.getColumnIndex("icon"));
                    mItem.contact.info.isReal = friend.getInt(friend.getColumnIndex("isrealman"));
                }
                friend.close();
                mItem.latest.message = getContactLatestMessage(uid, db);
                mItem.unreadCount = getUnreadContactCount(uid, db);
                mItem.contact.avatar = avatarCache.loadAvatarBytes(mItem.contact.info.userName, mItem.contact.info.avatarUrl);
                mList.add(mItem);
            }
            result.close();
            db.close();
        } catch (Exception e) {
            LogUtils.logException("tt", e);
        }
        return mList;
    }

    /**
     * Same query as getLatestSysMessage, but following the userDb borrowing rule and rewriting the
     * content for list display.
     */
    public ChatMessage getOfficalLatestMessage(int groupId, SQLiteDatabase userDb) {
        ChatMessage ret = null;
        Cursor sysResults;
        SQLiteDatabase db;

        if (Flags.logEnabled) {
            LogUtils.logDebug("tt", "in getOfficalLatestMessage");
        }
        try {
            if (userDb == null) {
                String dbFile = FileUtils.getDatabasePath(AppConfig.userSession.userName);
                db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            } else {
                db = userDb;
            }
            sysResults = db.rawQuery("SELECT [id],[content],[url],[time] FROM [sl_sysmessage] WHERE ([tid]=" + AppConfig.userSession.userId + " OR [tid]=0) AND [group]=" + groupId + " ORDER BY [time] DESC limit 1", null);
            if (sysResults.moveToNext()) {
                ret = new ChatMessage();
                ret.msgId = sysResults.getInt(sysResults.getColumnIndex("id"));
                ret.content = sysResults.getString(sysResults.getColumnIndex("content"));
                ret.time = new Date(Long.parseLong(sysResults.getString(sysResults.getColumnIndex("time"))) * 1000);
                ret.url = sysResults.getString(sysResults.getColumnIndex("url"));
                // Non-greedy and using [\s\S] so the first title may span lines: content such as
                // <title>Hi</title><p>..</p> becomes Hi. Content with no title element is run
                // through decodeDbText instead, so the two branches never both apply.
                Pattern titlePattern = Pattern.compile("<title>([\\s\\S]*?)</title>");
                Matcher matcher = titlePattern.matcher(ret.content);
                if (matcher.find()) {
                    ret.content = matcher.group(1);
                } else {
                    ret.content = CommonUtils.decodeDbText(ret.content);
                }
            } else {
                ret = null;
            }
            sysResults.close();
            if (userDb == null) {
                db.close();
            }
        } catch (Exception e) {
            LogUtils.logException("tt", e);
        }
        return ret;
    }

    /**
     * Returns the newest row exchanged with uid, or null. ChatRecord fields carry columns of other
     * names: msgId the peer uid, rank the time, readable recvflag==1, isRead readed==1, groupId
     * msgtype, timestamp recvclientid, version serverid, remark localfile. insertContactMessage
     * writes those columns from the same fields, except that recvclientid comes from clientId
     * there.
     */
    public ChatRecord getContactLatestMessage(int uid, SQLiteDatabase userDb) {
        ChatRecord ret = null;
        Cursor msgResults;
        SQLiteDatabase db;

        if (Flags.logEnabled) {
            LogUtils.logDebug("tt", "[" + uid + "]in getContactLatestMessage:" + contactQueries);
        }
        // Incremented before the query runs, so it counts calls, including ones that fail.
        ++contactQueries;
        try {
            if (userDb == null) {
                String dbFile = FileUtils.getDatabasePath(AppConfig.userSession.userName);
                db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            } else {
                db = userDb;
            }
            msgResults = db.rawQuery("SELECT [uid],[content],[time],[readed],[recvflag],[msgtype], [recvclientid], [serverid], [localfile]  FROM [sl_message] WHERE ([uid]=" + uid + ") ORDER BY [time] DESC limit 1", null);
            if (msgResults.moveToNext()) {
                ret = new ChatRecord();
                ret.msgId = msgResults.getInt(msgResults.getColumnIndex("uid"));
                ret.content = msgResults.getString(msgResults.getColumnIndex("content"));
                ret.rank = msgResults.getInt(msgResults.getColumnIndex("time"));
                ret.readable = (msgResults.getInt(msgResults.getColumnIndex("recvflag")) == 1 ? true : false);
                ret.isRead = (msgResults.getInt(msgResults.getColumnIndex("readed")) == 1 ? true : false);
                ret.groupId = msgResults.getInt(msgResults.getColumnIndex("msgtype"));
                ret.content = CommonUtils.decodeDbText(ret.content);
                ret.timestamp = msgResults.getInt(msgResults.getColumnIndex("recvclientid"));
                ret.version = msgResults.getInt(msgResults.getColumnIndex("serverid"));
                ret.remark = msgResults.getString(msgResults.getColumnIndex("localfile"));
            } else {
                ret = null;
            }
            msgResults.close();
            if (userDb == null) {
                db.close();
            }
        } catch (Exception e) {
            LogUtils.logException("tt", e);
        }
        return ret;
    }

    /**
     * Team counterpart of getContactLatestMessage: uid the sender, title the decoded content,
     * sequence the time, visible recvflag==1, enabled readed==1, startTime innermsg, flag msgtype,
     * count action, note actvalue, level recvclientid, width serverid, localFile localfile.
     * Returns null when the team has no rows or a read fails.
     */
    public GroupRecord getTeamLatestMessage(int teamId, SQLiteDatabase userDb) {
        GroupRecord ret = null;
        Cursor msgResults;
        SQLiteDatabase db;

        if (Flags.logEnabled) {
            LogUtils.logDebug("tt", "[" + teamId + "]in getTeamLatestMessage:" + teamQueries);
        }
        ++teamQueries;
        try {
            if (userDb == null) {
                String dbFile = FileUtils.getDatabasePath(AppConfig.userSession.userName);
                db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            } else {
                db = userDb;
            }
            msgResults = db.rawQuery("SELECT [uid],[content],[time],[readed],[recvflag],[innermsg], [msgtype],[action],[actvalue], [recvclientid], [serverid], [localfile]  FROM [sl_teammessage] WHERE ([teamid]=" + teamId + ") ORDER BY [time] DESC limit 1", null);
            if (msgResults.moveToNext()) {
                ret = new GroupRecord();
                ret.uid = msgResults.getInt(msgResults.getColumnIndex("uid"));
                ret.title = msgResults.getString(msgResults.getColumnIndex("content"));
                ret.sequence = msgResults.getInt(msgResults.getColumnIndex("time"));
                ret.visible = (msgResults.getInt(msgResults.getColumnIndex("recvflag")) == 1 ? true : false);
                ret.enabled = (msgResults.getInt(msgResults.getColumnIndex("readed")) == 1 ? true : false);
                ret.startTime = msgResults.getInt(msgResults.getColumnIndex("innermsg"));
                ret.title = CommonUtils.decodeDbText(ret.title);
                ret.flag = msgResults.getInt(msgResults.getColumnIndex("msgtype"));
                ret.count = msgResults.getInt(msgResults.getColumnIndex("action"));
                ret.note = msgResults.getString(msgResults.getColumnIndex("actvalue"));
                ret.level = msgResults.getInt(msgResults.getColumnIndex("recvclientid"));
                ret.width = msgResults.getInt(msgResults.getColumnIndex("serverid"));
                ret.localFile = msgResults.getString(msgResults.getColumnIndex("localfile"));
            } else {
                ret = null;
            }
            msgResults.close();
            if (userDb == null) {
                db.close();
            }
        } catch (Exception e) {
            LogUtils.logDebug("tt", "获取群组最后一条消息出错" + e);
        }
        return ret;
    }

    /**
     * Returns the id of a dissolve notice this user saved for the team (recvflag 0) that is still
     * unread (readed 0), or 0 when there is none, the id is not positive, or the query fails.
     * Unlike getLastMessageId it has no ORDER BY, so it takes whichever matching row SQLite
     * returns first.
     */
    public int getTeamDissolvedMessageId(int teamId) {
        Cursor msgResults;
        SQLiteDatabase db;
        int msgId = 0;

        try {
            String sqlStr = "SELECT [id] FROM [sl_teammessage] WHERE [teamid]=" + teamId + " AND [action]=" + TeamNotifyType.TEAM_DISSOLVED.getCode() + " AND [readed]=0 AND [recvflag]=0";
            db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
            msgResults = db.rawQuery(sqlStr, null);
            if (msgResults.moveToNext()) {
                msgId = msgResults.getInt(0);
                if (msgId > 0) {
                    return msgId;
                }
            }
        } catch (Exception e) {
            Log.i("ERR", e.toString());
        }
        return 0;
    }

    /**
     * The id of the newest dissolve notice this user saved for the team, whether or not it has
     * been sent yet (sending sets [readed]=1); 0 when there is none.
     */
    public int getLastMessageId(int teamId) {
        int msgId = 0;
        try {
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
            Cursor msgResults = db.rawQuery("SELECT [id] FROM [sl_teammessage] WHERE [teamid]=? AND [action]=? AND [recvflag]=0 ORDER BY [id] DESC LIMIT 1",
                    new String[]{String.valueOf(teamId), String.valueOf(TeamNotifyType.TEAM_DISSOLVED.getCode())});
            if (msgResults.moveToNext()) {
                msgId = msgResults.getInt(0);
            }
            msgResults.close();
            db.close();
        } catch (Exception e) {
            Log.i("tt", e.toString());
        }
        return msgId;
    }

    /**
     * Deletes one team message row by its primary key, such as an id returned by insertTeamMessage
     * or by the dissolve-notice lookups.
     */
    public void deleteTeamMessage(int msgId) {
        SQLiteDatabase db;

        try {
            db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
            db.execSQL("DELETE FROM [sl_teammessage] WHERE [id]=" + msgId);
            db.close();
        } catch (Exception e) {
            Log.i("tt", e.toString());
        }
    }

    /**
     * Inserts or finds a contact message and broadcasts the record under the key object whenever
     * the id is positive. A duplicate also returns its existing positive id, so the broadcast is
     * sent for it again.
     */
    public int saveContactMessageAndNotify(ChatRecord message) {
        int id = insertContactMessage(message);
        if (id > 0) {
            Intent intent = new Intent("com.obvovik.ttstorage.COMMON_OBJECT_ACTION");
            intent.putExtra("object", message);
            context.sendBroadcast(intent);
        }
        return id;
    }

    /**
     * Returns the id of a stored copy when findDuplicateContactMessage finds one; otherwise
     * inserts and returns the new row id. 0 means the insert failed or no id could be read.
     * Besides the mapping shown in getContactLatestMessage, status goes to innermsg, offset to
     * shouldwait and isEncrypted to encryptflag.
     */
    public int insertContactMessage(ChatRecord message) {
        int id = findDuplicateContactMessage(message);
        SQLiteDatabase db;
        String dbFile;

        if (id <= 0) {
            try {
                dbFile = FileUtils.getDatabasePath(AppConfig.userSession.userName);
                db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
                // Content is escaped and spliced into the SQL text, while dealid, dealurl and
                // localfile are bound; String.valueOf turns a null field into the text null rather
                // than SQL NULL.
                String mContent = CommonUtils.escapeSql(message.content);
                Log.i("tt", "save chatmsg:" + mContent);
                db.execSQL("INSERT INTO [sl_message] ([id],[serverid],[uid],[time],[recvflag],[readed],[msgtype],[content],[dealid],[dealurl],[dealflag],[encryptflag],[recvclientid],[innermsg],[shouldwait],[localfile]) VALUES (" +
                        "NULL," +
                        "" + message.version + "," +
                        "" + message.msgId + "," +
                        "" + message.rank + "," +
                        "" + (message.readable ? 1 : 0) + "," +
                        "" + (message.isRead ? 1 : 0) + "," +
                        "" + message.groupId + "," +
                        "'" + mContent + "'," +
                        "?," +
                        "?," +
                        "" + message.extra.dealFlag + "," +
                        "" + (message.isEncrypted ? 1 : 0) + "," +
                        "" + message.clientId + "," +
                        "" + message.status + "," +
                        "" + message.offset + "," +
                        "?" +
                        ")", new Object[]{String.valueOf(message.extra.dealId), String.valueOf(message.extra.dealUrl), String.valueOf(message.remark)});
                // last_insert_rowid() belongs to the connection, so it must be read on this same
                // db before close. With FROM [sl_message] the value repeats once per table row,
                // and only the first row is read.
                Cursor result = db.rawQuery("SELECT last_insert_rowid() from [sl_message]", null);
                if (result.moveToNext()) {
                    id = result.getInt(0);
                }
                if (Flags.logEnabled) {
                    Log.i("tt", "保存新消息ID：" + id);
                }
                result.close();
                db.close();
            } catch (Exception e) {
                LogUtils.logException("tt", e);
            }
        }
        return id;
    }

    /**
     * Sets dealflag to the RPOPENED code on every contact message whose dealurl equals the bound
     * url, so all copies of that red packet change together.
     */
    public void markRedPacketOpenedByUrl(String url) {
        SQLiteDatabase db;

        try {
            db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
            db.execSQL("UPDATE [sl_message] SET [dealflag]=" + TeamNotifyType.RPOPENED.getCode() + " WHERE [dealurl]=?", new Object[]{String.valueOf(url)});
            db.close();
        } catch (Exception e) {
            LogUtils.logDebug("tt", "转增红包" + e.toString());
        }
    }

    /**
     * Same update keyed on dealid; parseChatMessages calls it when an opened-red-packet message
     * arrives.
     */
    public void markRedPacketOpenedById(String rpId) {
        SQLiteDatabase db;

        try {
            db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
            db.execSQL("UPDATE [sl_message] SET [dealflag]=" + TeamNotifyType.RPOPENED.getCode() + " WHERE [dealid]=?", new Object[]{String.valueOf(rpId)});
            db.close();
        } catch (Exception e) {
            LogUtils.logDebug("tt", "转增红包" + e);
        }
    }

    /**
     * For team messages the opened state lives in [action] rather than dealflag, so every team row
     * whose actvalue equals rpId gets the RPOPENED code. getTeamMessageItemList still treats such
     * rows as red-packet messages and lists the team.
     */
    public void markTeamRedPacketOpened(String rpId) {
        SQLiteDatabase db;

        try {
            db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
            db.execSQL("UPDATE [sl_teammessage] SET [action]=" + TeamNotifyType.RPOPENED.getCode() + " WHERE [actvalue]=?", new Object[]{String.valueOf(rpId)});
            db.close();
        } catch (Exception e) {
            LogUtils.logException("tt", e);
        }
    }

    /**
     * Only runs when timestamp is positive, because timestamp is used as the sl_message row id
     * here; shouldwait takes offset and content is escaped again before being written.
     */
    public void updateContactMessage(ChatRecord message) {
        try {
            if (message.timestamp > 0) {
                String mContent = CommonUtils.escapeSql(message.content);
                SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
                db.execSQL("UPDATE [sl_message] SET [shouldwait]=" + message.offset + ",[content]='" + mContent + "' WHERE [id]=" + message.timestamp);
                db.close();
            }
        } catch (Exception e) {
            LogUtils.logException("tt", e);
        }
    }

    /**
     * level serves as the sl_teammessage row id; only a positive level updates the row, writing
     * shouldWait and the escaped title.
     */
    public void updateTeamMessage(GroupRecord message) {
        try {
            if (message.level > 0) {
                String mContent = CommonUtils.escapeSql(message.title);
                SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
                db.execSQL("UPDATE [sl_teammessage] SET [shouldwait]=" + message.shouldWait + ",[content]='" + mContent + "' WHERE [id]=" + message.level);
                db.close();
            }
        } catch (Exception e) {
            LogUtils.logException("tt", e);
        }
    }

    /**
     * Clears a team's whole stored history; parseTeamMessage calls it when this user is removed
     * from a team or the team is dissolved.
     */
    public void deleteTeamMessages(int teamId) {
        SQLiteDatabase db;

        try {
            db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
            db.execSQL("DELETE FROM [sl_teammessage] WHERE [teamid]=" + teamId);
            db.close();
        } catch (Exception e) {
            LogUtils.logDebug("tt", "删除群消息出现异常" + e);
        }
    }

    /**
     * Same dedupe-then-insert flow as insertContactMessage. Columns mirror getTeamLatestMessage,
     * with type as teamid and clientId as recvclientid; isnotify and innermsg are derived from
     * count here and isagree is always 0.
     */
    public int insertTeamMessage(GroupRecord item) {
        int id = findDuplicateTeamMessage(item);
        SQLiteDatabase db;
        String dbFile;

        if (id <= 0) {
            try {
                dbFile = FileUtils.getDatabasePath(AppConfig.userSession.userName);
                db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
                String mContent = CommonUtils.escapeSql(item.title);
                // actvalue is escaped and trimmed exactly as in findDuplicateTeamMessage, so the
                // duplicate check compares the same text that gets stored.
                String mNote = CommonUtils.escapeSql(item.note).trim();
                // innermsg is 1 for action codes strictly between COMMON and TEAM_NOTIFY_SEPERATE,
                // and for USER_QUIT and RPOPENED. isnotify below is 1 only for codes above
                // TEAM_NOTIFY_SEPERATE, so a code equal to TEAM_NOTIFY_SEPERATE or COMMON sets
                // neither flag unless it is one of those two types.
                int innerFlag = ((item.count < TeamNotifyType.TEAM_NOTIFY_SEPERATE.getCode() && item.count > TeamNotifyType.COMMON.getCode())
                        || item.count == TeamNotifyType.USER_QUIT.getCode()
                        || item.count == TeamNotifyType.RPOPENED.getCode() ? 1 : 0);
                db.execSQL("INSERT INTO [sl_teammessage] ([id],[serverid],[uid],[teamid],[time],[recvflag],[readed],[msgtype],[content],[isnotify],[innermsg],[isagree],[action],[actvalue],[recvclientid],[shouldwait],[localfile]) VALUES (" +
                        "NULL," +
                        "" + item.width + "," +
                        "" + item.uid + "," +
                        "" + item.type + "," +
                        "" + item.sequence + "," +
                        "" + (item.visible ? 1 : 0) + "," +
                        "" + (item.enabled ? 1 : 0) + "," +
                        "" + item.flag + "," +
                        "'" + mContent + "'," +
                        "" + (item.count > TeamNotifyType.TEAM_NOTIFY_SEPERATE.getCode() ? 1 : 0) + "," +
                        "" + innerFlag + "," +
                        "" + 0 + "," +
                        "" + item.count + "," +
                        "'" + mNote + "'," +
                        "" + item.clientId + "," +
                        "" + item.shouldWait + "," +
                        "?" +
                        ")", new Object[]{String.valueOf(item.localFile)});
                Cursor result = db.rawQuery("SELECT last_insert_rowid() from [sl_teammessage]", null);
                if (result.moveToNext()) {
                    id = result.getInt(0);
                }
                if (Flags.logEnabled) {
                    Log.i("tt", "保存新消息ID：" + id);
                }
                result.close();
                db.close();
            } catch (Exception e) {
                LogUtils.logException("tt", e);
            }
        }
        return id;
    }

    /**
     * Stores a team message, then broadcasts it under object for team chat whenever a positive id
     * comes back, including the existing id of a duplicate.
     */
    public int insertTeamMessageAndNotify(GroupRecord message) {
        int id = insertTeamMessage(message);
        if (id > 0) {
            Intent intent = new Intent("com.obvovik.ttstorage.INTERNAL_MESSAGE_SEND_TEAMCHAT");
            intent.putExtra("object", message);
            context.sendBroadcast(intent);
        }
        return id;
    }

    /**
     * Looks for a stored copy only when both the sender uid and the team id (type) are positive;
     * otherwise returns 0. Received rows match on team, sender, recvflag 1, client id and
     * actvalue; sent rows match on identical content instead of client id.
     */
    public int findDuplicateTeamMessage(GroupRecord message) {
        int id = 0;
        SQLiteDatabase db;
        String dbFile;
        Cursor result;

        try {
            if (message.uid > 0 && message.type > 0) {
                dbFile = FileUtils.getDatabasePath(AppConfig.userSession.userName);
                db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
                String mContent = CommonUtils.escapeSql(message.title);
                String mNodes = CommonUtils.escapeSql(message.note).trim();
                String sqlStr;

                // The time window has only a lower bound: sequence minus 30 for received rows,
                // minus 2 for sent rows. Example: a received record with sequence 1000 matches a
                // stored row at time 975 but not one at 960, and any later row also matches.
                if (message.visible) {
                    sqlStr = "SELECT [id] FROM [sl_teammessage] WHERE [teamid]=" + message.type + " AND [uid]=" + message.uid + " AND [recvflag]=1 AND [recvclientid]=" + message.clientId + " AND [time]>=" + (message.sequence - 30) + " AND [actvalue]='" + mNodes + "'";
                } else {
                    sqlStr = "SELECT [id] FROM [sl_teammessage] WHERE [teamid]=" + message.type + " AND [uid]=" + message.uid + " AND [recvflag]=0 AND [content]='" + mContent + "' AND [time]>=" + (message.sequence - 2) + " AND [actvalue]='" + mNodes + "'";
                }
                if (Flags.logEnabled) {
                    Log.i("tt", "判断群消息重复SQL：" + sqlStr);
                }
                result = db.rawQuery(sqlStr, null);
                if (result.moveToNext()) {
                    id = result.getInt(0);
                    if (id <= 0) {
                        id = 0;
                    }
                }
                result.close();
                db.close();
            } else {
                id = 0;
            }
        } catch (Exception e) {
            LogUtils.logException("tt", e);
        }
        return id;
    }

    /**
     * Inserts an official message unless its msgid is already stored. Time goes in as whole
     * seconds (getTime()/1000, so 90500 ms becomes 90), isread starts at 0, title and url are
     * bound, and content is escaped inline.
     */
    public void saveSysMessage(ChatMessage message) {
        SQLiteDatabase db;
        String dbFile;

        if (!sysMessageExists(message)) {
            try {
                dbFile = FileUtils.getDatabasePath(AppConfig.userSession.userName);
                db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
                String mContent = CommonUtils.escapeSql(message.content);
                db.execSQL("INSERT INTO [sl_sysmessage] ([id],[msgid],[fid],[tid],[title],[content],[url],[time],[type],[group],[level],[isread]) VALUES (" +
                        "NULL," +
                        "" + message.msgId + "," +
                        "" + message.fromId + "," +
                        "" + message.toId + "," +
                        "?," +
                        "'" + mContent + "'," +
                        "?," +
                        "" + message.time.getTime() / 1000 + "," +
                        "" + message.msgType + "," +
                        "" + message.groupId + "," +
                        "" + message.level + "," +
                        "" + 0 +
                        ")", new Object[]{String.valueOf(message.title), String.valueOf(message.url)});
                db.close();
            } catch (Exception e) {
                LogUtils.logException("tt", e);
            }
        }
    }

    /**
     * Here msgId is the peer uid, and records with a uid of 0 or below are never treated as
     * duplicates. Received rows match on client id with [time] at least rank minus 30; sent rows
     * match on identical escaped content with [time] at least rank minus 2. The first matching id
     * is returned.
     */
    public int findDuplicateContactMessage(ChatRecord message) {
        int id = 0;
        SQLiteDatabase db;
        String dbFile;
        Cursor result;

        try {
            if (message.msgId > 0) {
                dbFile = FileUtils.getDatabasePath(AppConfig.userSession.userName);
                db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
                String mContent = CommonUtils.escapeSql(message.content);
                String sqlStr;

                if (message.readable) {
                    sqlStr = "SELECT [id] FROM [sl_message] WHERE [uid]=" + message.msgId + " AND [recvflag]=1 AND [recvclientid]=" + message.clientId + " AND [time]>=" + (message.rank - 30);
                } else {
                    sqlStr = "SELECT [id] FROM [sl_message] WHERE [uid]=" + message.msgId + " AND [recvflag]=0 AND [content]='" + mContent + "' AND [time]>=" + (message.rank - 2);
                }
                if (Flags.logEnabled) {
                    Log.i("tt", "判断普通消息重复SQL：" + sqlStr);
                }
                result = db.rawQuery(sqlStr, null);
                if (result.moveToNext()) {
                    id = result.getInt(0);
                    if (id <= 0) {
                        id = 0;
                    }
                }
                result.close();
                db.close();
            } else {
                id = 0;
            }
        } catch (Exception e) {
            LogUtils.logException("tt", e);
        }
        return id;
    }

    /**
     * Reports whether any row carries this msgid; a read error returns false, which makes
     * saveSysMessage go ahead with the insert.
     */
    public Boolean sysMessageExists(ChatMessage message) {
        Boolean ret = false;
        Cursor result;
        SQLiteDatabase db;
        String dbFile;

        try {
            dbFile = FileUtils.getDatabasePath(AppConfig.userSession.userName);
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            result = db.rawQuery("SELECT [id] FROM [sl_sysmessage] WHERE [msgid]=" + message.msgId, null);
            if (result.moveToNext()) {
                if (result.getInt(0) > 0) {
                    ret = true;
                }
            }
            result.close();
            db.close();
        } catch (Exception e) {
            LogUtils.logException("tt", e);
        }
        return ret;
    }

    /**
     * Reads one user from the root element's attributes. getAttribute returns an empty string for
     * a missing attribute, so a missing id, isreal or sex makes Integer.valueOf throw and the
     * method returns null, while missing text attributes become empty strings.
     */
    public ContactItem parseUserXml(String xml) {
        ContactItem item = null;
        Document doc;
        Element rootElement;
        ByteArrayInputStream stream;
        DocumentBuilder bd;

        try {
            stream = new ByteArrayInputStream(xml.getBytes());
            if (stream != null) {
                bd = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                doc = bd.parse(stream);
                if (doc != null) {
                    item = new ContactItem();
                    rootElement = doc.getDocumentElement();
                    item.info.avatarUrl = String.valueOf(rootElement.getAttribute("icon"));
                    item.info.nickName = String.valueOf(rootElement.getAttribute("realname"));
                    item.info.userId = Integer.valueOf(rootElement.getAttribute("id"));
                    item.info.userName = String.valueOf(rootElement.getAttribute("account"));
                    item.info.mail = String.valueOf(rootElement.getAttribute("mail"));
                    item.info.mobile = String.valueOf(rootElement.getAttribute("mobile"));
                    item.info.isReal = Integer.valueOf(rootElement.getAttribute("isreal"));
                    item.info.sex = Integer.valueOf(rootElement.getAttribute("sex"));
                    item.info.sign = String.valueOf(rootElement.getAttribute("sign"));
                    item.info.surname = String.valueOf(rootElement.getAttribute("surname"));
                    item.info.givenName = String.valueOf(rootElement.getAttribute("givename"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            item = null;
        }
        return item;
    }

    /**
     * Reads only userid and onlinestatus from the root; both must be integers, and any parse or
     * number error returns null.
     */
    public ContactItem parseUserStatusXml(String xml) {
        ContactItem item = null;
        Document doc;
        Element rootElement;
        ByteArrayInputStream stream;
        DocumentBuilder bd;

        try {
            stream = new ByteArrayInputStream(xml.getBytes());
            if (stream != null) {
                bd = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                doc = bd.parse(stream);
                if (doc != null) {
                    item = new ContactItem();
                    rootElement = doc.getDocumentElement();
                    item.info.userId = Integer.valueOf(rootElement.getAttribute("userid"));
                    item.info.onlineStatus = Integer.valueOf(rootElement.getAttribute("onlinestatus"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            item = null;
        }
        return item;
    }


    /**
     * Returns null for null or blank input and whenever any part fails, so one bad msg element
     * discards the whole batch. getElementsByTagName finds msg elements at any depth under the
     * root. Every numeric attribute is required, and posttime is in seconds and is converted to
     * milliseconds.
     */
    private static List<ChatMessage> parseOfficalMessages(String xml) {
        List<ChatMessage> ret = null;
        Document doc;
        ByteArrayInputStream stream;
        NodeList nodes;

        try {
            if (xml == null || xml.trim().equals("")) {
                return ret;
            }
            stream = new ByteArrayInputStream(xml.getBytes());
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
            nodes = doc.getDocumentElement().getElementsByTagName("msg");
            int len = nodes.getLength();
            ChatMessage item;

            ret = new ArrayList<ChatMessage>();
            for (int i = 0; i < len; ++i) {
                item = new ChatMessage();
                Element node = (Element) nodes.item(i);
                item.msgId = Integer.valueOf(node.getAttribute("id"));
                item.fromId = Integer.valueOf(node.getAttribute("fid"));
                item.toId = Integer.valueOf(node.getAttribute("tid"));
                item.title = node.getAttribute("title");
                item.url = node.getAttribute("url");
                item.msgType = Integer.valueOf(node.getAttribute("msgtype"));
                item.groupId = Integer.valueOf(node.getAttribute("msggroup"));
                item.time = new Date(Long.parseLong(node.getAttribute("posttime")) * 1000);
                item.level = Integer.valueOf(node.getAttribute("msglevel"));
                NodeList sNodes = node.getChildNodes();
                // Only element children named content are read; their first child must exist, so
                // an empty content element throws and the whole result becomes null.
                for (int j = 0; j < sNodes.getLength(); j++) {
                    if (sNodes.item(j).getNodeType() == Node.ELEMENT_NODE) {
                        Element subNode = (Element) sNodes.item(j);
                        if (subNode.getNodeName().equals("content")) {
                            item.content = subNode.getFirstChild().getNodeValue();
                            item.content = CommonUtils.decodeDbText(item.content);
                        }
                    }
                }
                if (Flags.logEnabled) {
                    Log.i("service", "解析公众号消息内容：" + item.groupId + " " + item.content + "==" + item.time);
                }
                ret.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }
        return ret;
    }

    /**
     * Parses chat XML with either rootTag messages or msgok. Attributes map as: id to version, fid
     * to msgId, msgtype to groupId, posttime to rank, clientid to clientId, encryptflag above 0 to
     * isEncrypted. id, encryptflag, fid, msgtype, posttime and clientid are required integers;
     * dealflag, recvflag and readed fall back to defaults when absent.
     */
    public static List<ChatRecord> parseChatMessages(String xml, String rootTag) {
        List<ChatRecord> ret = null;
        Document doc;
        Element xRoot;
        ByteArrayInputStream stream;
        NodeList nodes;

        try {
            if (Flags.logEnabled) {
                LogUtils.logDebug("ConvertUserChatMessage", xml);
            }
            stream = new ByteArrayInputStream(xml.getBytes());
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
            xRoot = doc.getDocumentElement();
            nodes = xRoot.getElementsByTagName("msg");
            int len = nodes.getLength();
            ChatRecord item;

            ret = new ArrayList<ChatRecord>();
            for (int i = 0; i < len; ++i) {
                item = new ChatRecord();
                Element node = (Element) nodes.item(i);
                item.version = Integer.valueOf(node.getAttribute("id"));
                int encryptFlag = Integer.valueOf(node.getAttribute("encryptflag"));
                item.msgId = Integer.valueOf(node.getAttribute("fid"));
                item.isEncrypted = (encryptFlag > 0 ? true : false);
                item.groupId = Integer.valueOf(node.getAttribute("msgtype"));
                item.rank = Integer.valueOf(node.getAttribute("posttime"));

                // With msgok, the root element's id attribute overwrites the fid value for every
                // record, so all records in that payload share one msgId.
                if ("msgok".equals(rootTag)) {
                    item.msgId = Integer.valueOf(xRoot.getAttribute("id").toString());
                }
                item.clientId = Integer.valueOf(node.getAttribute("clientid"));
                String dealFlag = node.getAttribute("dealflag");
                if (TextUtils.isEmpty(dealFlag)) {
                    item.extra.dealFlag = 0;
                } else {
                    item.extra.dealFlag = Integer.valueOf(dealFlag);
                }
                // A missing recvflag counts as received and a missing readed as unread. Records
                // this user sent (readable false) are then forced to read so they never add to
                // unread counts.
                String recvFlag = node.getAttribute("recvflag");
                if (TextUtils.isEmpty(recvFlag)) {
                    item.readable = true;
                } else {
                    item.readable = (Integer.valueOf(recvFlag) > 0 ? true : false);
                }
                String isReadFlag = node.getAttribute("readed");
                if (TextUtils.isEmpty(isReadFlag)) {
                    item.isRead = false;
                } else {
                    item.isRead = (Integer.valueOf(isReadFlag) > 0 ? true : false);
                }
                if (!item.readable) {
                    item.isRead = true;
                }

                NodeList sNodes = node.getChildNodes();
                for (int j = 0; j < sNodes.getLength(); j++) {
                    if (sNodes.item(j).getNodeType() == Node.ELEMENT_NODE) {
                        Element subNode = (Element) sNodes.item(j);
                        if (subNode.getNodeName().equals("content")) {
                            Node contentNode = subNode.getFirstChild();
                            if (contentNode != null) {
                                item.content = subNode.getFirstChild().getNodeValue();
                                item.content = CommonUtils.decodeDbText(item.content);
                            }
                            // Encrypted messages and deal-chat messages get a fixed placeholder in
                            // place of any parsed content.
                            if (item.isEncrypted) {
                                item.content = "密聊内容";
                            }
                            if (item.groupId == MessageType.DEAL_CHAT_MSG.getCode()) {
                                item.content = "合同聊天内容";
                            }
                        } else if (subNode.getNodeName().equals("dealid")) {
                            Node childNode = subNode.getFirstChild();
                            String dealStr = "";
                            if (childNode != null) {
                                dealStr = childNode.getNodeValue();
                            }
                            // TextUtils.isDigitsOnly returns true for an empty string, so both
                            // empty and purely numeric deal ids and urls are ignored and the field
                            // keeps its default.
                            if (!TextUtils.isDigitsOnly(dealStr)) {
                                item.extra.dealId = dealStr;
                            }
                        } else if (subNode.getNodeName().equals("dealurl")) {
                            Node childNode = subNode.getFirstChild();
                            String dealStr = "";
                            if (childNode != null) {
                                dealStr = childNode.getNodeValue();
                            }
                            if (!TextUtils.isDigitsOnly(dealStr)) {
                                item.extra.dealUrl = dealStr;
                            }
                        }
                    }
                }
                // An opened-red-packet message gets status 1, and stored contact messages with the
                // same dealId are marked opened at once through the static instance.
                if (item.groupId == MessageType.RED_PACKET_OPENED_MSG.getCode()) {
                    item.status = 1;
                    instance.markRedPacketOpenedById(item.extra.dealId);
                }
                // Applies to records this user sent whose groupId lies in the inclusive range
                // FILE_CHAT_MSG to VIDEO_CHAT_MSG, whose content is JSON. The url is prefixed with
                // AppConfig.chatUploadUrl, each '.'+ext becomes 's.'+ext, and the hash plus .png
                // is stored in remark; with ext jpg, .../b.jpg becomes .../bs.jpg before hashing.
                // Content that is not JSON leaves remark unset.
                if (item.groupId >= MessageType.FILE_CHAT_MSG.getCode() && item.groupId <= MessageType.VIDEO_CHAT_MSG.getCode()) {
                    if (!item.readable) {
                        // local thumbnail name derived from the uploaded file url
                        try {
                            JSONObject fileJson = new JSONObject(item.content);
                            String url = fileJson.optString("url");
                            url = AppConfig.chatUploadUrl + url;
                            String ext = FileHelper.getFileExtension(url);
                            item.remark = HashUtils.hash(url.replace("." + ext, "s." + ext)) + ".png";
                        } catch (Exception e) {
                        }
                    }
                }
                // Records whose msgId ended up 0, from fid or the msgok root id, are left out of
                // the list.
                if (item.msgId != 0) {
                    ret.add(item);
                }
            }
        } catch (IOException e) {
            Log.i("tt", "readChatData IO异常！");
            e.printStackTrace();
            ret = null;
        } catch (Exception e) {
            Log.i("tt", "readChatData 其他异常！" + xml);
            e.printStackTrace();
            ret = null;
        }
        return ret;
    }

    /**
     * Accepts a JSON array of objects or a single object: when the text is not an array, the
     * JSONException path parses it as one object. Records that parseTeamMessage returns as null
     * are skipped, and the result is never null, only possibly empty.
     */
    public static List<GroupRecord> parseTeamMessagesJson(String json) {
        List<GroupRecord> mList = new ArrayList<GroupRecord>();
        JSONArray teamArray;

        try {
            teamArray = new JSONArray(json);
            if (teamArray != null) {
                for (int i = 0; i < teamArray.length(); i++) {
                    JSONObject teamObj = (JSONObject) teamArray.opt(i);
                    GroupRecord item = parseTeamMessage(teamObj);
                    if (item != null) {
                        mList.add(item);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            JSONObject teamObj;
            try {
                teamObj = new JSONObject(json);
                GroupRecord item = parseTeamMessage(teamObj);
                if (item != null) {
                    mList.add(item);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return mList;
    }

    /**
     * Reads the tmsgok object as a record this user sent: visible false, enabled true, and level
     * set to the client id. Content is not read, so title stays unset. Only JSONException is
     * caught; optString gives an empty string for a missing key, so a missing numeric field
     * reaches the caller as NumberFormatException.
     */
    public static GroupRecord parseTeamMessageJson(String json) {
        JSONObject teamObj, messageObj;
        GroupRecord mItem = null;

        try {
            teamObj = new JSONObject(json);
            if (teamObj != null) {
                mItem = new GroupRecord();
                messageObj = teamObj.optJSONObject("tmsgok");
                mItem.width = Integer.valueOf(messageObj.optString("id"));
                mItem.uid = Integer.parseInt(messageObj.optString("uid"));
                mItem.type = Integer.parseInt(messageObj.optString("tid"));
                mItem.visible = false;
                mItem.enabled = true;
                mItem.sequence = Integer.parseInt(messageObj.optString("time"));
                mItem.clientId = Integer.parseInt(messageObj.optString("client"));
                mItem.level = mItem.clientId;
                mItem.flag = Integer.parseInt(messageObj.optString("type"));
                mItem.count = Integer.parseInt(messageObj.optString("action"));
                mItem.note = messageObj.optString("value");
            } else {
                mItem = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mItem;
    }

    /**
     * When the user is not in ContactDatabase (index below 0), starts a FriendInfoTask with the
     * static handler, the user and team ids, and the chat user's passwordHash as token. Otherwise
     * it only makes sure the avatar file exists through downloadUserIcon.
     */
    public static void ensureMemberLoaded(int userId, int teamId) {
        ContactDatabase db = ContactDatabase.getInstance(context);
        Integer index = db.getUserIndex(userId);

        if (index < 0) {
            ChatService chat = ChatService.getInstance(context);
            String sessionToken = chat.getUserInfo().passwordHash;
            new NetworkTasks.FriendInfoTask(handler,
                    Integer.toString(userId),
                    sessionToken,
                    Integer.toString(teamId)).start();
        } else {
            instance.downloadUserIcon(userId);
        }
    }

    /**
     * Turns one tmessages object into a GroupRecord to store and show, or null when the message is
     * dropped or fully handled here. Missing recv means received, missing read means unread, and
     * sent records are forced to read. After dropping messages from this user or uid 0, the action
     * code in count decides; a team with no cached members (getMemberCount 0) is treated as
     * unknown, and most notices update TeamStore and broadcast changes as side effects.
     */
    public static GroupRecord parseTeamMessage(JSONObject teamObj) {
        JSONObject messageObj;
        GroupRecord mItem = null;

        try {
            if (teamObj != null) {
                mItem = new GroupRecord();
                messageObj = teamObj.optJSONObject("tmessages");
                mItem.width = Integer.valueOf(messageObj.optString("id"));
                mItem.uid = Integer.parseInt(messageObj.optString("uid"));
                mItem.type = Integer.parseInt(messageObj.optString("tid"));
                String recvFlag = messageObj.optString("recv");
                if (TextUtils.isEmpty(recvFlag)) {
                    mItem.visible = true;
                } else {
                    mItem.visible = (Integer.valueOf(recvFlag) > 0 ? true : false);
                }
                String readFlag = messageObj.optString("read");
                if (TextUtils.isEmpty(readFlag)) {
                    mItem.enabled = false;
                } else {
                    mItem.enabled = (Integer.valueOf(readFlag) > 0 ? true : false);
                }
                if (!mItem.visible) {
                    mItem.enabled = true;
                }
                mItem.sequence = Integer.parseInt(messageObj.optString("time"));
                mItem.clientId = Integer.parseInt(messageObj.optString("client"));
                mItem.title = messageObj.optString("content");
                mItem.title = CommonUtils.decodeDbText(mItem.title);
                mItem.flag = Integer.parseInt(messageObj.optString("type"));
                mItem.count = Integer.parseInt(messageObj.optString("action"));
                mItem.note = messageObj.optString("value");
                TeamStore cache = TeamStore.getInstance(context);
                ContactDatabase db = ContactDatabase.getInstance(context);

                if (mItem.uid == AppConfig.userSession.userId) {
                    mItem = null;
                } else if (mItem.uid == 0) {
                    mItem = null;
                } else if (mItem.count == TeamNotifyType.COMMON.getCode()) {
                    // An ordinary message for a team without cached members goes to UserFetchTask
                    // and is not returned; otherwise the sender's details are ensured and the
                    // record is kept. The inner uid check always passes here, since own messages
                    // were dropped above.
                    if (mItem.uid != AppConfig.userSession.userId) {
                        if (cache.getMemberCount(mItem.type) == 0) {
                            new NetworkTasks.UserFetchTask(mItem, context).start();
                            mItem = null;
                        } else {
                            ensureMemberLoaded(mItem.uid, mItem.type);
                        }
                    } else {
                        mItem = null;
                    }
                }
                //有人新群里
                else if (mItem.count == TeamNotifyType.NEW_TEAM_CREATED.getCode()) {
                    // note lists member ids separated by commas, and the notice matters only when
                    // this user is among them. Every member is added to the TeamStore cache, and
                    // the title names the inviter and then the other members joined by 、, skipping
                    // empty names and names equal to this user's nickname.
                    String[] members = mItem.note.split(",");
                    boolean isInNewTeam = false;
                    for (int i = 0; i < members.length; i++) {
                        if (Integer.parseInt(members[i]) == AppConfig.userSession.userId) {
                            isInNewTeam = true;
                        }
                    }
                    if (isInNewTeam) {
                        String membernames = "";
                        mItem.title = db.getDisplayName(mItem.uid) + "邀请您加入了群聊，群聊里还有";
                        for (int i = 0; i < members.length; i++) {
                            cache.addMember(mItem.type, Integer.parseInt(members[i]));
                            if (i != members.length - 1) {
                                if (!TextUtils.isEmpty(db.getDisplayName(Integer.parseInt(members[i])))) {
                                    if (!db.getDisplayName(Integer.parseInt(members[i])).equals(AppConfig.userSession.nickName)) {
                                        membernames += db.getDisplayName(Integer.parseInt(members[i])) + "、";
                                    }
                                }
                            } else {
                                if (!TextUtils.isEmpty(db.getDisplayName(Integer.parseInt(members[i])))) {
                                    if (!db.getDisplayName(Integer.parseInt(members[i])).equals(AppConfig.userSession.nickName)) {
                                        membernames += db.getDisplayName(Integer.parseInt(members[i]));
                                    }
                                }
                            }
                        }
                        // Example: note 5,7,9 with this user as 9 builds name5、name7、 and the
                        // trailing 、 is cut, giving name5、name7. With no usable names the title
                        // ends after the inviter's phrase.
                        if (!TextUtils.isEmpty(membernames)) {
                            mItem.title += membernames;
                            if (mItem.title.substring(mItem.title.length() - 1, mItem.title.length()).equals("、")) {
                                mItem.title = mItem.title.substring(0, mItem.title.length() - 1);
                            }
                        } else {
                            mItem.title = db.getDisplayName(mItem.uid) + "邀请您加入了群聊";
                        }

                        mItem.enabled = true;
                        mItem.startTime = 1;
                        // This member-count check runs after the members were added above. The
                        // record is returned as null in every case.
                        if (TeamStore.getInstance(context).getMemberCount(mItem.type) <= 0) {
                            new NetworkTasks.UserFetchTask(mItem, context).start();
                        }
                        mItem = null;
                    } else {
                        mItem = null;
                    }
                } else if (mItem.count == TeamNotifyType.INVITE_SOMEONE.getCode()) {// 有人被邀请入群
                    // When this user is among the invited ids, the title is rewritten if the
                    // inviter's name is known and the record goes to UserFetchTask instead of
                    // being returned. When others are invited to a cached team, its member count
                    // grows by the number of ids, a TEAM_UPDATE_ITEM broadcast carries the team's
                    // settings, and the record is kept.
                    String[] someOne = mItem.note.split(",");
                    boolean isInNewTeam = false;
                    for (int i = 0; i < someOne.length; i++) {
                        if (Integer.parseInt(someOne[i]) == AppConfig.userSession.userId) {
                            isInNewTeam = true;
                        }
                    }
                    String adminName = db.getDisplayName(mItem.uid);
                    if (isInNewTeam) {
                        if (!TextUtils.isEmpty(adminName)) {
                            mItem.title = adminName + "邀请您加入了群聊";
                        }
                        mItem.enabled = true;
                        mItem.startTime = 1;
                        new NetworkTasks.UserFetchTask(mItem, context).start();
                        mItem = null;
                    } else {
                        mItem.enabled = true;
                        mItem.startTime = 1;
                        if (cache.getMemberCount(mItem.type) > 0) {
                            TeamStore.getInstance(context).adjustMemberCount(mItem.type, someOne.length);
                            TeamInfo teamInfo = new TeamInfo();
                            teamInfo = TeamStore.getInstance(context).findTeam(mItem.type);
                            TeamItem mData = new TeamItem();
                            mData.settings = teamInfo;
                            Intent intent = new Intent("com.obvovik.ttstorage.TEAM_UPDATE_ITEM");
                            intent.putExtra("object", mData);
                            context.sendBroadcast(intent);
                        } else {
                            mItem = null;
                        }
                    }
                } else if (mItem.count == TeamNotifyType.REMOVE_SOMEONE.getCode()) {// 有人被踢出群
                    // Ignored for uncached teams. If this user was removed, the team settings are
                    // loaded before the cache and messages are deleted because TEAM_DELETED needs
                    // them; a removal notice is then broadcast and nothing is returned. Otherwise
                    // the count shrinks by the number of ids, those members are removed, and only
                    // the team owner keeps the record.
                    if (cache.getMemberCount(mItem.type) != 0) {
                        String[] someOne = mItem.note.split(",");
                        boolean removedMe = false;
                        for (int i = 0; i < someOne.length; i++) {
                            if (Integer.parseInt(someOne[i]) == AppConfig.userSession.userId) {
                                removedMe = true;
                            }
                        }
                        String adminName = db.getDisplayName(mItem.uid);
                        if (removedMe) {
                            TeamInfo deletedTeam = new TeamInfo();
                            deletedTeam = cache.loadTeam(mItem.type).settings;
                            Intent deletedIntent = new Intent("com.obvovik.ttstorage.TEAM_DELETED");
                            deletedIntent.putExtra("object", deletedTeam);
                            context.sendBroadcast(deletedIntent);
                            cache.deleteTeamRecords(mItem.type);
                            cache.deleteTeamInfo(mItem.type);
                            instance.deleteTeamMessages(mItem.type);
                            mItem.title = adminName + "将您移出了群聊";
                            mItem.startTime = 1;
                            Intent intent = new Intent("com.obvovik.ttstorage.TEAM_DISSOLVEDTEAM_REMOVEME_ACTION");
                            intent.putExtra("object", mItem);
                            context.sendBroadcast(intent);
                            mItem = null;
                        } else {
                            TeamStore.getInstance(context).adjustMemberCount(mItem.type, 0 - someOne.length);
                            TeamInfo teamInfo = new TeamInfo();
                            teamInfo = TeamStore.getInstance(context).findTeam(mItem.type);
                            TeamItem mData = new TeamItem();
                            mData.settings = teamInfo;
                            Intent intent = new Intent("com.obvovik.ttstorage.TEAM_UPDATE_ITEM");
                            intent.putExtra("object", mData);
                            context.sendBroadcast(intent);
                            for (int i = 0; i < someOne.length; i++) {
                                cache.removeMember(mItem.type, Integer.parseInt(someOne[i]));
                            }
                            if (cache.getTeamOwner(mItem.type) != AppConfig.userSession.userId) {
                                mItem = null;
                            }
                        }
                    } else {
                        mItem = null;
                    }
                } else if (mItem.count == TeamNotifyType.TRANSFER_ADMIN.getCode()) {
                    // note holds the new admin's id. The title is rewritten only when that id is
                    // this user's; in either case the admin is stored, the refreshed settings are
                    // broadcast, and the record is kept for a cached team.
                    if (cache.getMemberCount(mItem.type) != 0) {
                        if (Integer.parseInt(mItem.note.toString()) == AppConfig.userSession.userId) {
                            mItem.title = db.getDisplayName(mItem.uid) + "将群主转让给您";
                        }
                        mItem.enabled = true;
                        mItem.startTime = 1;
                        cache.setAdmin(mItem.type, Integer.parseInt(mItem.note.toString()));
                        TeamInfo mTeam = new TeamInfo();
                        mTeam = cache.loadTeam(mItem.type).settings;
                        Intent intent = new Intent("com.obvovik.ttstorage.COMMON_OBJECT_ACTION");
                        intent.putExtra("object", mTeam);
                        context.sendBroadcast(intent);
                    } else {
                        mItem = null;
                    }
                } else if (mItem.count == TeamNotifyType.TEAM_DISSOLVED.getCode()) {  // 群被取消
                    Log.i("tt", "删除群组失败==0==" + mItem.type);
                    // For a cached team the settings are loaded before deletion so TEAM_DELETED
                    // can carry them; the notice record itself is broadcast next, then team info,
                    // member records and every stored team message are deleted and null is
                    // returned.
                    if (cache.getMemberCount(mItem.type) != 0) {
                        TeamInfo deletedTeam = new TeamInfo();
                        deletedTeam = cache.loadTeam(mItem.type).settings;
                        Log.i("tt", "删除群组失败==1==" + mItem.type);
                        Intent deletedIntent = new Intent("com.obvovik.ttstorage.TEAM_DELETED");
                        deletedIntent.putExtra("object", deletedTeam);
                        context.sendBroadcast(deletedIntent);
                        mItem.startTime = 1;
                        Intent intent = new Intent("com.obvovik.ttstorage.TEAM_DISSOLVEDTEAM_REMOVEME_ACTION");
                        intent.putExtra("object", mItem);
                        context.sendBroadcast(intent);
                        cache.deleteTeamInfo(mItem.type);
                        cache.deleteTeamRecords(mItem.type);
                        instance.deleteTeamMessages(mItem.type);
                        mItem = null;
                    } else {
                        mItem = null;
                    }
                }
                // 有人退群
                else if (mItem.count == TeamNotifyType.USER_QUIT.getCode()) {
                    // Removes the member who left from the cache. Only the team owner keeps the
                    // record, after its member count drops by one and the updated team is
                    // broadcast.
                    if (cache.getMemberCount(mItem.type) != 0) {
                        cache.removeMember(mItem.type, mItem.uid);
                        mItem.enabled = true;
                        mItem.startTime = 1;
                        if (cache.getTeamOwner(mItem.type) == AppConfig.userSession.userId) {
                            TeamStore.getInstance(context).adjustMemberCount(mItem.type, -1);
                            TeamInfo teamInfo = new TeamInfo();
                            teamInfo = TeamStore.getInstance(context).findTeam(mItem.type);
                            TeamItem mData = new TeamItem();
                            mData.settings = teamInfo;
                            Intent intent = new Intent("com.obvovik.ttstorage.TEAM_UPDATE_ITEM");
                            intent.putExtra("object", mData);
                            context.sendBroadcast(intent);
                        } else {
                            mItem = null;
                        }
                    } else {
                        mItem = null;
                    }
                } else if (mItem.count == TeamNotifyType.RPUNOPENED.getCode()) {
                    // A red packet that is not yet opened is kept for any cached team.
                    if (cache.getMemberCount(mItem.type) == 0) {
                        mItem = null;
                    }
                } else if (mItem.count == TeamNotifyType.RPOPENED.getCode()) {
                    // An opened red packet is kept only for a cached team and only when note
                    // equals this user's id; notes that are not integers end in the catch below.
                    if (cache.getMemberCount(mItem.type) != 0) {
                        if (Integer.parseInt(mItem.note) == AppConfig.userSession.userId) {
                            mItem.startTime = 1;
                        } else {
                            mItem = null;
                        }
                    } else {
                        mItem = null;
                    }
                } else {
                    mItem = null;
                }
            } else {
                mItem = null;
            }
        } catch (NumberFormatException e) {
            Log.i("tt", "收到的群组消息解析时抛出异常  NumberFormatException");
            e.printStackTrace();
        } catch (Exception e) {
            Log.i("tt", "收到的群组消息解析时抛出异常" + e);
            e.printStackTrace();
        }
        return mItem;
    }


    /**
     * onlineStatus is 1 whenever the status attribute is non-empty, whatever its value, so status
     * 0 still gives 1; only an absent or empty attribute gives 0. id and usertype must be
     * integers, and any failure returns null.
     */
    public static ExtendedInfo parseUserDetailXml(String xml) {
        ExtendedInfo user = null;
        Document doc;
        Element rootElement;
        ByteArrayInputStream stream;
        DocumentBuilder bd;

        try {
            if (xml == null || xml.trim().equals("")) {
                return user;
            }
            stream = new ByteArrayInputStream(xml.getBytes());
            bd = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            doc = bd.parse(stream);
            if (doc != null) {
                user = new ExtendedInfo();
                rootElement = doc.getDocumentElement();
                user.userId = Integer.valueOf(rootElement.getAttribute("id"));
                user.userName = rootElement.getAttribute("account");
                user.nickName = rootElement.getAttribute("realname");
                user.avatarUrl = rootElement.getAttribute("icon");
                user.sign = rootElement.getAttribute("sign");
                String mStatus = rootElement.getAttribute("status");
                if (TextUtils.isEmpty(mStatus)) {
                    user.onlineStatus = 0;
                } else {
                    user.onlineStatus = 1;
                }
                user.userType = Integer.valueOf(rootElement.getAttribute("usertype"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            user = null;
        }
        return user;
    }

    /**
     * Constructs an OfficalActivity object directly instead of launching it, marks it paused and
     * hands it this store's Context before calling startSync.
     */
    public void syncOfficialAccounts() {
        OfficalActivity activity = new OfficalActivity();
        activity.paused = true;
        activity.context = context;
        activity.startSync();
    }

    /**
     * Scans every stored official account and keeps the last one whose oid equals groupId, or
     * returns null when none does.
     */
    public OfficialItem findOfficalItem(int groupId) {
        List<OfficialItem> officals;
        OfficialItem selOffical = null;

        officals = OfficialAccountDb.getInstance(context).takeAllOfficials();
        for (int i = 0; i < officals.size(); i++) {
            selOffical = (officals.get(i).state.oid == groupId ? officals.get(i) : selOffical);
        }
        return selOffical;
    }

    /**
     * Copies profile attributes into AppConfig.userSession only when the XML's account or mobile
     * equals the session's current userName, so a session keyed by a mobile number is switched to
     * the account name. A freshly created session has no userName, so nothing is copied then.
     * Company info is loaded for the session's userId in either case, and all exceptions are
     * printed and swallowed.
     */
    public void updateSelfInfo(String xml) {
        Element xRoot;
        ByteArrayInputStream stream;

        try {
            stream = new ByteArrayInputStream(xml.getBytes());

            if (stream != null) {
                xRoot = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).getDocumentElement();
                String id = xRoot.getAttribute("id").toString();
                String account = xRoot.getAttribute("account").toString();
                String name = xRoot.getAttribute("realname").toString();
                xRoot.getAttribute("usertype").toString();
                String icon = xRoot.getAttribute("icon").toString();
                String sign = xRoot.getAttribute("sign").toString();
                String mail = xRoot.getAttribute("mail").toString();
                String mobile = xRoot.getAttribute("mobile").toString();
                String isreal = xRoot.getAttribute("isreal").toString();
                xRoot.getAttribute("sex").toString();
                String surname = xRoot.getAttribute("surname").toString();
                String givename = xRoot.getAttribute("givename").toString();

                if (AppConfig.userSession == null) {
                    AppConfig.userSession = new ExtendedInfo();
                }
                if (account.equals(AppConfig.userSession.userName) || mobile.equals(AppConfig.userSession.userName)) {
                    AppConfig.userSession.userName = account;
                    AppConfig.userSession.userId = Integer.parseInt(id);
                    AppConfig.userSession.nickName = name;
                    AppConfig.userSession.avatarUrl = icon;
                    AppConfig.userSession.sign = sign;
                    AppConfig.userSession.mail = mail;
                    AppConfig.userSession.mobile = mobile;
                    AppConfig.userSession.isReal = Integer.parseInt(isreal);
                    AppConfig.userSession.surname = surname;
                    AppConfig.userSession.givenName = givename;

                    // The avatar is fetched on a separate thread after the session fields are set,
                    // because that thread reads avatarUrl and userName from the session.
                    new SelfAvatarDownloader().start();
                }
                CompanyDb.getInstance(context).loadCompany(AppConfig.userSession.userId, null);
            }
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
        } catch (SAXException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads COMPANYACCOUNTNO and COMPANYNAME from the children of the first /Data/Body node; an
     * element with no text gives companyId 0 or an empty name. For the signed-in account the
     * company goes onto the session. For another account it is saved under the contact's user id
     * and broadcast, but only when companyId is positive.
     */
    public static void updateCompanyInfo(String account, String xml) {
        ByteArrayInputStream stream;
        XPath xpath;
        NodeList kNodes, sNodes;

        stream = new ByteArrayInputStream(xml.getBytes());
        if (stream != null) {
            try {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
                xpath = XPathFactory.newInstance().newXPath();
                kNodes = (NodeList) xpath.evaluate("/Data/Body", document, XPathConstants.NODESET);
                if (kNodes.getLength() > 0) {
                    sNodes = kNodes.item(0).getChildNodes();
                    ContactItem item = new ContactItem();
                    item.info.userName = account;
                    for (int i = 0; i < sNodes.getLength(); i++) {
                        Node child = sNodes.item(i);
                        if (child.getNodeType() == Node.ELEMENT_NODE) {
                            Element element = (Element) child;
                            if ("COMPANYACCOUNTNO".equals(element.getNodeName())) {
                                if (element.getFirstChild() != null) {
                                    item.info.company.companyId = Integer.parseInt(element.getFirstChild().getNodeValue());
                                } else {
                                    item.info.company.companyId = 0;
                                }
                            }
                            if ("COMPANYNAME".equals(element.getNodeName())) {
                                if (element.getFirstChild() != null) {
                                    item.info.company.name = element.getFirstChild().getNodeValue();
                                } else {
                                    item.info.company.name = "";
                                }
                            }
                        }
                    }
                    if (account.equals(AppConfig.userSession.userName)) {
                        AppConfig.userSession.company = item.info.company;
                    } else {
                        if (item.info.company.companyId > 0) {
                            ContactItem contact = ContactDatabase.getInstance(context).findContactByAccount(account);
                            CompanyDb.getInstance(context).saveCompany(item.info.company, contact.info.userId);
                            contact.info.company = item.info.company;
                            Intent intent = new Intent("com.obvovik.USER_COMPANY_NEED_DISPLAY");
                            intent.putExtra("object", contact);
                            context.sendBroadcast(intent);
                        }
                    }
                }
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (ParserConfigurationException e1) {
                e1.printStackTrace();
            } catch (SAXException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (XPathExpressionException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads team settings from root attributes; id, adminid, time, type, joinstatus and
     * memberscount must be integers, and any failure returns null.
     */
    public static TeamInfo parseTeamInfo(String xml) {
        TeamInfo item = null;
        Document doc;
        Element rootElement;
        ByteArrayInputStream stream;
        DocumentBuilder bd;

        try {
            stream = new ByteArrayInputStream(xml.getBytes());
            if (stream != null) {
                bd = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                doc = bd.parse(stream);
                if (doc != null) {
                    item = new TeamInfo();
                    rootElement = doc.getDocumentElement();
                    item.id = Integer.valueOf(rootElement.getAttribute("id"));
                    item.adminId = Integer.valueOf(rootElement.getAttribute("adminid"));
                    item.time = Integer.valueOf(rootElement.getAttribute("time"));
                    item.type = Integer.valueOf(rootElement.getAttribute("type"));
                    item.name = rootElement.getAttribute("name");
                    item.icon = rootElement.getAttribute("icon");
                    item.sign = rootElement.getAttribute("sign");
                    item.notice = rootElement.getAttribute("notice");
                    item.joinStatus = Integer.valueOf(rootElement.getAttribute("joinstatus"));
                    item.members = rootElement.getAttribute("members");
                    item.memberCount = Integer.valueOf(rootElement.getAttribute("memberscount"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            item = null;
        }
        return item;
    }


    /**
     * Returns null for blank input or for a parse failure before the list exists. A bad number
     * inside the loop is caught after the list was created, so the teams read before it are
     * returned and the rest are lost.
     */
    public static List<TeamItem> parseTeamList(String xml) {
        List<TeamItem> ret = null;
        Document doc;
        Element xRoot;
        ByteArrayInputStream stream;
        NodeList nodes;

        try {
            if (xml == null || xml.trim().equals("")) {
                return ret;
            }
            stream = new ByteArrayInputStream(xml.getBytes());
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
            xRoot = doc.getDocumentElement();
            nodes = xRoot.getElementsByTagName("team");
            int len = nodes.getLength();
            TeamItem item;
            Element node;
            ret = new ArrayList<TeamItem>();
            for (int i = 0; i < len; ++i) {
                item = new TeamItem();
                node = (Element) nodes.item(i);
                item.settings.id = Integer.valueOf(node.getAttribute("id"));
                item.settings.adminId = Integer.valueOf(node.getAttribute("adminid"));
                item.settings.time = Integer.valueOf(node.getAttribute("time"));
                item.settings.type = Integer.valueOf(node.getAttribute("type"));
                item.settings.name = node.getAttribute("name");
                item.settings.icon = node.getAttribute("icon");
                item.settings.sign = node.getAttribute("sign");
                item.settings.notice = node.getAttribute("notice");
                item.settings.joinStatus = Integer.valueOf(node.getAttribute("joinstatus"));
                item.settings.members = node.getAttribute("members");
                item.settings.memberCount = Integer.valueOf(node.getAttribute("memberscount"));
                ret.add(item);
            }
        } catch (ParserConfigurationException e) {
            Log.i("tt", "解析服务器返回群组消息抛出异常 ParserConfigurationException");
            e.printStackTrace();
        } catch (SAXException e) {
            Log.i("tt", "解析服务器返回群组消息抛出异常 SAXException");
            e.printStackTrace();
        } catch (IOException e) {
            Log.i("tt", "解析服务器返回群组消息抛出异常 IOException");
            e.printStackTrace();
        } catch (Exception e) {
            Log.i("tt", "解析服务器返回群组消息抛出异常 Exception");
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Fetches AppConfig.userSession.avatarUrl on its own thread and writes it as a full-quality
     * PNG into the avatar directory under the session's userName.
     */
    public class SelfAvatarDownloader extends Thread {
        @Override
        public void run() {
            Bitmap bitmap;
            HttpURLConnection conn;
            FileOutputStream fos;

            try {
                URL url = new URL(AppConfig.userSession.avatarUrl);
                conn = (HttpURLConnection) url.openConnection();
                // HttpURLConnection treats a timeout of 0 as no timeout, so an unreachable host
                // keeps this thread waiting; AvatarDownloadTask uses the same setting.
                conn.setConnectTimeout(0);
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
                String mPath = FileUtils.getFilePath(FileUtils.avatarDir, AppConfig.userSession.userName);
                if (bitmap != null) { // what is no image is not cached as the avatar
                    fos = new FileOutputStream(mPath);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
                conn.disconnect();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Derives the local file name from the avatar URL: last path segment, extension dropped, 64
     * appended, so .../p/face.jpg gives face64 under the contact's avatar path. A download starts
     * only when that file does not exist yet. Users missing from ContactDatabase, empty URLs and
     * segments without a dot after the first character (lastPos must be above 0) are skipped.
     */
    public void downloadUserIcon(int userId) {
        ContactDatabase db = ContactDatabase.getInstance(context);
        ExtendedInfo user = db.findUser(userId);
        String username, token = "";
        String avatarName = "";
        if (user != null) {
            token = user.avatarUrl;
            username = user.userName;
            if (!TextUtils.isEmpty(token)) {
                avatarName = token.substring(token.lastIndexOf("/") + 1, token.length());
                int lastPos = avatarName.lastIndexOf(".");
                if (lastPos > 0) {
                    avatarName = avatarName.substring(0, lastPos) + "64";
                    String avatarPath = FileUtils.getContactAvatarPath(username, avatarName);
                    File avatarFile = new File(avatarPath);
                    if (!avatarFile.exists()) {
                        AvatarDownloadTask mTask = new AvatarDownloadTask(avatarPath, token, userId);
                        mTask.start();
                    }
                }
            }
        }
    }

    /**
     * Downloads url into filePath as a PNG on its own thread and then broadcasts the userId so
     * views can reload that icon.
     */
    public class AvatarDownloadTask extends Thread {
        private String filePath, url;
        private int userId;

        public AvatarDownloadTask(String filePath, String url, int userId) {
            this.filePath = filePath;
            this.url = url;
            this.userId = userId;
        }

        @Override
        public void run() {
            Bitmap bitmap;
            HttpURLConnection conn;
            FileOutputStream fos;

            try {
                URL url = new URL(this.url);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(0);
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
                fos = new FileOutputStream(filePath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("tt", "好友头像下载异常" + e.toString());
            } finally {
                // The broadcast depends only on a file being present at filePath, whatever the try
                // block did before.
                File file = new File(filePath);
                if (file.exists()) {
                    Intent intent = new Intent("com.obvovik.TEAM_USER_ICON_DOWN_OK");
                    intent.putExtra("message", userId);
                    context.sendBroadcast(intent);
                }
            }
        }
    }

}
