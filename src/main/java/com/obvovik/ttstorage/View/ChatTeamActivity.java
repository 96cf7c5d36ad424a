package com.obvovik.ttstorage.View;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.obvovik.ttstorage.Base.ChatActivity;
import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.Base.CachedSessionData;
import com.obvovik.ttstorage.Base.ContactItem;
import com.obvovik.ttstorage.Utils.FaceUtils;
import com.obvovik.ttstorage.View.chat.ChatMessageAdapter;
import com.obvovik.ttstorage.cache.AvatarCacheStore;
import com.obvovik.ttstorage.cache.CompanyDb;
import com.obvovik.ttstorage.cache.ContactDatabase;
import com.obvovik.ttstorage.chat.ChatService;
import com.obvovik.ttstorage.chat.MessageStore;
import com.obvovik.ttstorage.chat.RequestSender;
import com.obvovik.ttstorage.chat.TeamChatService;
import com.obvovik.ttstorage.chat.NetworkTasks.FriendInfoTask;
import com.obvovik.ttstorage.chat.NetworkTasks.TeamSyncTask;
import com.obvovik.ttstorage.chat.NetworkTasks.UploadCallback;
import com.obvovik.ttstorage.chat.NetworkTasks.UploadTask;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ChatRecord;
import com.obvovik.ttstorage.constants.ChatType;
import com.obvovik.ttstorage.constants.ExtendedInfo;
import com.obvovik.ttstorage.constants.GroupRecord;
import com.obvovik.ttstorage.constants.MessageType;
import com.obvovik.ttstorage.constants.SessionInfo;
import com.obvovik.ttstorage.constants.ShareContentType;
import com.obvovik.ttstorage.constants.SyncOperation;
import com.obvovik.ttstorage.constants.TeamNotifyType;
import com.obvovik.ttstorage.constants.UserInfo;
import com.obvovik.ttstorage.ttapplication;
import com.obvovik.utils.Utils.BitmapConverter;
import com.obvovik.utils.Utils.BitmapUtils;
import com.obvovik.utils.Utils.FileUtils;
import com.obvovik.utils.Utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public class ChatTeamActivity extends ChatActivity
{
  /**
   * Must match the case 200 branch below and the delayed sendEmptyMessage(200) in onChatReceived.
   */
  public static final int MSG_LOAD_DONE = 200;
  private ContactDatabase chatDb;
  private ChatMessageAdapter adapter;
  /**
   * Received team messages wait here until MSG_LOAD_DONE appends them to messages.
   */
  private List<ChatRecord> pendingMessages = new ArrayList<>();
  /**
   * Despite the name, this holds sender ids of received messages (recvflag 1) whose contact is not
   * yet in friends; loadMissingFriends removes each id once it is found locally.
   */
  private HashSet<Integer> unreadUserIds = new HashSet<>();
  String currentUserName = "";
  /**
   * Created without a looper argument, so it runs on the thread that constructs the activity; the
   * adapter and network tasks post to it.
   */
  public Handler handler = new Handler() {
    @Override
    public void handleMessage(Message paramAnonymousMessage) {
      int i;
      switch (paramAnonymousMessage.what)
      {
      default:
        return;
      case 20:
        // An ExtendedInfo is written to the contact table (insert when no row exists, update
        // otherwise), then replaces the info of the matching friend or is added as a new friend.
        if ((paramAnonymousMessage.obj instanceof ExtendedInfo)) {
          ExtendedInfo localExtendedInfo = (ExtendedInfo)paramAnonymousMessage.obj;
          if (localExtendedInfo != null) {
            ChatTeamActivity.this.chatDb.saveUser(localExtendedInfo);
            if (ChatTeamActivity.this.hasFriend(localExtendedInfo.userId)) {
              for (i = 0; i < ChatTeamActivity.this.friends.size(); i++) {
                if (ChatTeamActivity.this.friends.get(i).info.userId == localExtendedInfo.userId) {
                  ChatTeamActivity.this.friends.get(i).info = localExtendedInfo;
                  break;
                }
              }
              // The icon is only downloaded when the profile carries an avatar URL; onUserIconDown
              // then loads it into the friend entry.
              if (!TextUtils.isEmpty(localExtendedInfo.avatarUrl)) {
                MessageStore.getInstance(ChatTeamActivity.this.context).downloadUserIcon(localExtendedInfo.userId);
              }
            } else {
              ContactItem localContactItem = new ContactItem();
              localContactItem.info = localExtendedInfo;
              ChatTeamActivity.this.friends.add(localContactItem);
              if (!TextUtils.isEmpty(localExtendedInfo.avatarUrl)) {
                MessageStore.getInstance(ChatTeamActivity.this.context).downloadUserIcon(localExtendedInfo.userId);
              }
            }
          }
          ChatTeamActivity.this.refreshAdapter();
        }
        break;
      case 30:
        // A red packet counts as opened in memory and in the store whatever the return code; the
        // opened notice is only sent when the code is "0000".
        String str = UserRedPacketDetailsActivity.parseRetCode(paramAnonymousMessage.obj.toString());
        // The adapter's position is the index into messages of the red packet that was tapped; the
        // same index feeds the notice, the friend lookup and the details screen.
        i = ChatTeamActivity.this.adapter.getPosition();
        ChatTeamActivity.this.markRedPacketOpened(i);
        if ((!TextUtils.isEmpty(str)) && (str.equals("0000"))) {
          ChatTeamActivity.this.sendRedPacketOpenedNotice(ChatTeamActivity.this.messages.get(i));
        }
        ChatTeamActivity.this.refreshAdapter();
        Intent localIntent = new Intent(ChatTeamActivity.this.context, TeamRedPacketDetailsActivity.class);
        localIntent.putExtra("friendlistitem", ChatTeamActivity.this.getFriendItem(i));
        localIntent.putExtra("teamid", ChatTeamActivity.this.item.team.settings.id);
        localIntent.putExtra("info", ChatTeamActivity.this.messages.get(i));
        ChatTeamActivity.this.startActivity(localIntent);
        break;
      case 40:
        // The message object holds a user id as text; Integer.parseInt throws on anything that is
        // not a plain integer.
        String userIdText = paramAnonymousMessage.obj.toString();
        UserInfo localUserInfo = ChatService.getInstance(ChatTeamActivity.this.context).getUserInfo();
        RequestSender localRequestSender = new RequestSender(ChatTeamActivity.this.context);
        localRequestSender.setUserInfo(localUserInfo);
        ExtendedInfo requestInfo = new ExtendedInfo();
        requestInfo.userId = Integer.parseInt(userIdText);
        localRequestSender.setUserData(requestInfo);
        localRequestSender.send(SyncOperation.USERDATA_GET.getCode());
        ChatTeamActivity.this.refreshAdapter();
        break;
      case 10:
        CachedSessionData localCachedSessionData = null;
        if ((paramAnonymousMessage.obj instanceof CachedSessionData)) {
          localCachedSessionData = (CachedSessionData)paramAnonymousMessage.obj;
        }
        if (localCachedSessionData != null)
        {
          // A session update without a payload keeps the payload already held, unlike
          // onTeamDataReady, which replaces the session data whole.
          if (localCachedSessionData.payload == null) {
            localCachedSessionData.payload = ChatTeamActivity.this.item.team.payload;
          }
          ChatTeamActivity.this.item.team = localCachedSessionData;
          // The title reads as the team's name followed by its member count in parentheses.
          ChatTeamActivity.this.titleText.setText(ChatTeamActivity.this.item.team.settings.name + "(" + ChatTeamActivity.this.item.team.settings.memberCount + ")");

          AvatarCacheStore.getInstance(ChatTeamActivity.this.context).saveTeamInfo(localCachedSessionData.settings);
        }
        break;
      case 200:
        // Nothing of this team's came in (the batch was for another team, or an earlier flush took
        // it): nothing to show or mark read, and no newest message to report.
        if (ChatTeamActivity.this.pendingMessages.isEmpty()) {
          break;
        }
        // Order matters: pending records are appended before clear(), and markMessagesRead runs
        // afterwards so the last message it reports is the newest one just added.
        ChatTeamActivity.this.messages.addAll(ChatTeamActivity.this.pendingMessages);
        ChatTeamActivity.this.refreshAdapter();
        ChatTeamActivity.this.scrollToBottom();
        ChatTeamActivity.this.pendingMessages.clear();
        // markMessagesRead reads the last element of messages, which the records just added keep
        // from being empty.
        ChatTeamActivity.this.markMessagesRead();
        break;
      }
    }
  };

  public ChatTeamActivity()
  {
  }

  public ChatTeamActivity(Context paramContext, ChatItem paramChatItem)
  {
    this.context = paramContext;
    this.item = paramChatItem;
  }

  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // Only team chats set context, chatDb and currentUserName here; for other chat types chatDb
    // stays null.
    if (this.item.type == ChatType.TEAM.getCode())
    {
      this.context = this;
      this.chatDb = ContactDatabase.getInstance(this.context);
      this.currentUserName = ChatService.getInstance(this.context).getUserInfo().title;
    }
  }

  public ContactItem getFriendItem(int paramInt)
  {
    // msgId of a chat record is the sender's user id.
    int i = this.messages.get(paramInt).msgId;
    ContactItem localContactItem = new ContactItem();
    localContactItem.info.userId = i;
    if (i == AppConfig.userSession.userId)
    {
      // The current user's own entry is built from the session and the avatar file named after the
      // user name in AVATAR_DIR.
      localContactItem.info = AppConfig.userSession;
      localContactItem.avatar = BitmapUtils.bitmapToBytes(BitmapConverter.convert(BitmapFactory.decodeFile(FileUtils.getFilePath(FileUtils.avatarDir, AppConfig.userSession.userName))));
    } else {
      // The loop does not stop at a match, so the last friend entry with this id wins; with no
      // match the result only carries the user id.
      for (int j = 0; j < this.friends.size(); j++) {
        if (this.friends.get(j).info.userId == i) {
          localContactItem = this.friends.get(j);
        }
      }
    }
    return localContactItem;
  }

  private void sendRedPacketOpenedNotice(ChatRecord paramChatRecord)
  {
    GroupRecord localGroupRecord = new GroupRecord();
    localGroupRecord.sequence = TimeUtils.currentTime();

    localGroupRecord.type = this.item.team.settings.id;

    // uid carries the sender's user id and note the id of the red packet's owner.
    localGroupRecord.uid = AppConfig.userSession.userId;

    localGroupRecord.visible = false;
    localGroupRecord.flag = MessageType.RED_PACKET_OPENED_MSG.getCode();

    localGroupRecord.enabled = false;
    localGroupRecord.count = TeamNotifyType.RPOPENED.getCode();

    localGroupRecord.note = (paramChatRecord.msgId + "");

    // startTime 1 marks the notice as an inner message; it becomes the record's status below.
    localGroupRecord.startTime = 1;
    if (paramChatRecord.msgId == AppConfig.userSession.userId) {
      localGroupRecord.title = "您领取了自己的红包";
      localGroupRecord.enabled = true;
    } else {
      localGroupRecord.title = ("您领取了" + this.chatDb.getDisplayName(paramChatRecord.msgId) + "的红包");
    }
    // settings.memberCount is set to 0 when this team is removed, so no notice is stored or sent for a
    // removed team.
    if (this.item.team.settings.memberCount > 0) {
      int i = MessageStore.getInstance(this.context).insertTeamMessage(localGroupRecord);
      if (i > 0)
      {
        localGroupRecord.level = i;
        if (paramChatRecord.msgId != AppConfig.userSession.userId)
        {
          // The owner gets a copy worded from their side, while the local record keeps the "you
          // opened" title; no copy is sent when users open their own packet.
          GroupRecord localGroupRecord2 = localGroupRecord.copy();
          localGroupRecord2.title = (AppConfig.userSession.nickName + "领取了您的红包");
          TeamChatService.getInstance(this.context).sendTeamMessage(localGroupRecord2);
        }
        Intent localIntent1 = new Intent("com.obvovik.ttstorage.COMMON_OBJECT_ACTION");
        localIntent1.putExtra("object", localGroupRecord);
        this.context.sendBroadcast(localIntent1);
      }
      else
      {
        localGroupRecord.visible = false;
        localGroupRecord.enabled = true;
      }
    } else {
      localGroupRecord.enabled = false;
    }
    // The notice is always appended to the shown list, whether or not it was stored.
    ChatRecord localChatRecord = new ChatRecord();
    localChatRecord.msgId = localGroupRecord.uid;
    localChatRecord.rank = localGroupRecord.sequence;

    localChatRecord.readable = localGroupRecord.visible;

    localChatRecord.groupId = localGroupRecord.flag;

    localChatRecord.isRead = localGroupRecord.enabled;

    localChatRecord.content = localGroupRecord.title;
    localChatRecord.status = localGroupRecord.startTime;
    this.messages.add(localChatRecord);

    this.adapter.notifyDataSetChanged();
    this.chatList.setSelection(this.chatList.getCount() - 1);
  }

  public void markRedPacketOpened(int paramInt)
  {
    // Updates the in-memory record so the bubble shows as opened; actionValue identifies the red
    // packet in the store.
    this.messages.get(paramInt).extra.dealFlag = TeamNotifyType.RPOPENED.getCode();

    String str = this.messages.get(paramInt).extra.dealId;
    MessageStore.getInstance(this.context).markTeamRedPacketOpened(str);
  }

  @Override
  protected void onCommonObject(Object paramObject)
  {
    if ((paramObject instanceof ContactItem))
    {
      ContactItem localContactItem;
      if (this.item.type == ChatType.TEAM.getCode()) {
        localContactItem = (ContactItem)paramObject;
        // A contact not already among friends is ignored; only existing entries are merged.
        for (int i = 0; i < this.friends.size(); i++) {
          if (this.friends.get(i).info.userId == localContactItem.info.userId)
          {
            // The incoming contact keeps displayName and relation from the existing entry, and
            // takes its avatar and company only when it lacks its own (null avatar, company major
            // <= 0).
            localContactItem.info.displayName = this.friends.get(i).info.displayName;
            localContactItem.info.relation = this.friends.get(i).info.relation;
            if (localContactItem.avatar == null) {
              localContactItem.avatar = this.friends.get(i).avatar;
            }
            if (localContactItem.info.company.major <= 0) {
              localContactItem.info.company = this.friends.get(i).info.company;
            }
            this.friends.get(i).info = localContactItem.info;
            this.friends.get(i).avatar = localContactItem.avatar;
            break;
          }
        }
      }
      refreshAdapter();
    }
  }

  @Override
  protected void refreshAdapter()
  {
    // The adapter is created on the first call and reused afterwards; it shares this handler so
    // list taps reach the cases above.
    if (this.adapter != null) {
      this.adapter.notifyDataSetChanged();
    } else {
      this.adapter = new ChatMessageAdapter(this, this.item, this.messages, this.friends, this.handler);
      this.chatList.setAdapter(this.adapter);
      // Also exposed as chatAdapter for the base class.
      this.chatAdapter = this.adapter;
    }
  }

  @Override
  protected void initViews()
  {
    super.initViews();
  }

  @Override
  protected void refreshList()
  {
    try
    {
      this.messages.clear();
      SQLiteDatabase localSQLiteDatabase1 = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);

      // The inner query takes the 10 newest rows of this team and the outer one puts them back in
      // time order, so the list shows oldest first; with times 1..15 it keeps 6..15 and lists 6
      // first.
      Cursor localCursor1 = localSQLiteDatabase1.rawQuery("SELECT * FROM (SELECT * FROM [sl_teammessage] WHERE [teamid]=" + this.item.team.settings.id + " ORDER BY [time] DESC limit 10) AS A ORDER BY [time] ASC", null);

      while (localCursor1.moveToNext()) {
        ChatRecord localChatRecord2 = new ChatRecord();
        localChatRecord2.msgId = localCursor1.getInt(localCursor1.getColumnIndex("uid"));
        localChatRecord2.rank = localCursor1.getInt(localCursor1.getColumnIndex("time"));
        localChatRecord2.groupId = localCursor1.getInt(localCursor1.getColumnIndex("msgtype"));
        // recvflag 1 means the message was received and is kept in readable; readed is kept in
        // isRead.
        localChatRecord2.readable = (localCursor1.getInt(localCursor1.getColumnIndex("recvflag")) == 1);
        localChatRecord2.isRead = (localCursor1.getInt(localCursor1.getColumnIndex("readed")) == 1);
        localChatRecord2.content = localCursor1.getString(localCursor1.getColumnIndex("content"));
        localChatRecord2.status = localCursor1.getInt(localCursor1.getColumnIndex("innermsg"));
        localChatRecord2.extra.dealFlag = localCursor1.getInt(localCursor1.getColumnIndex("action"));
        localChatRecord2.extra.dealId = localCursor1.getString(localCursor1.getColumnIndex("actvalue"));
        // For red packet messages the stored action value doubles as the link shown on the bubble.
        if (localChatRecord2.groupId == MessageType.RED_PACKET_TRANSMIT_MSG.getCode()) {
          localChatRecord2.extra.dealUrl = localChatRecord2.extra.dealId;
        }
        localChatRecord2.timestamp = localCursor1.getInt(localCursor1.getColumnIndex("id"));
        localChatRecord2.retryCount = localCursor1.getInt(localCursor1.getColumnIndex("recvclientid"));
        localChatRecord2.offset = localCursor1.getInt(localCursor1.getColumnIndex("shouldwait"));
        localChatRecord2.remark = localCursor1.getString(localCursor1.getColumnIndex("localfile"));
        this.messages.add(localChatRecord2);
        synchronized (this.unreadUserIds)
        {
          // Senders of received messages are queued so loadMissingFriends can resolve them into
          // friend entries.
          if (localChatRecord2.readable)
          {
            this.unreadUserIds.add(Integer.valueOf(localChatRecord2.msgId));
          }
        }
      }
      localCursor1.close();
      localSQLiteDatabase1.close();
      // Mark unread team messages as read and report their server ids
      new Thread() {
        @Override
        public void run() {
          // The time is taken before the query and sent with the receipt.
          int i = TimeUtils.currentTime();
          SQLiteDatabase localSQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);

          List localList = new ArrayList();
          Cursor localCursor = localSQLiteDatabase.rawQuery("SELECT [serverid] FROM [sl_teammessage] WHERE [teamid]=" + ChatTeamActivity.this.item.team.settings.id + " AND [recvflag]=1 AND [readed]=0", null);

          int j = 0;
          while (localCursor.moveToNext())
          {
            j = 1;
            try {
              localList.add(Integer.valueOf(localCursor.getInt(localCursor.getColumnIndex("serverid"))));
            } catch (Exception localException3) {
              localException3.printStackTrace();
            }
          }
          // The update and the receipt only run when at least one unread received row was found.
          if (j != 0)
          {
            localSQLiteDatabase.execSQL("UPDATE [sl_teammessage] SET [readed]=1 WHERE [teamid]=" + ChatTeamActivity.this.item.team.settings.id + " AND [recvflag]=1 AND [readed]=0");

            String str = "";
            // Server ids are joined with commas and no trailing separator, e.g. 101, 102, 103
            // becomes "101,102,103".
            for (int k = 0; k < localList.size(); k++) {
              str = str + localList.get(k);
              if (k < localList.size() - 1)
                str = str + ",";
            }
            TeamChatService.getInstance(ChatTeamActivity.this.context).sendReadReceipt(ChatTeamActivity.this.item.team.settings.id, i, str);
          }
          localCursor.close();
          localSQLiteDatabase.close();
        }
      }
      .start();
    }
    catch (Exception localException1) {
      // A read error is only logged; the base refresh, sync and friend lookup below still run.
      Log.i("tt", "读取数据库异常！！" + localException1);
    }
    super.refreshList();
    setListeners();
    loadMissingFriends();
  }

  @Override
  public boolean canLoadMore()
  {
    try {
      SQLiteDatabase localSQLiteDatabase1 = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);

      // Pages back in blocks of 10 past the rows already shown; with 20 shown it skips the 20
      // newest and reads rows 21-30, newest first. Messages that came or went since the chat
      // opened count too, so none is shown twice or skipped.
      Cursor localCursor1 = localSQLiteDatabase1.rawQuery("SELECT * FROM [sl_teammessage] WHERE [teamid]=" + this.item.team.settings.id + " ORDER BY [time] DESC limit 10 OFFSET " + this.messages.size(), null);

      int i = 0;

      while (localCursor1.moveToNext()) {
        ChatRecord localChatRecord2 = new ChatRecord();
        localChatRecord2.msgId = localCursor1.getInt(localCursor1.getColumnIndex("uid"));
        localChatRecord2.rank = localCursor1.getInt(localCursor1.getColumnIndex("time"));
        localChatRecord2.groupId = localCursor1.getInt(localCursor1.getColumnIndex("msgtype"));
        localChatRecord2.readable = (localCursor1.getInt(localCursor1.getColumnIndex("recvflag")) == 1);
        localChatRecord2.isRead = (localCursor1.getInt(localCursor1.getColumnIndex("readed")) == 1);
        localChatRecord2.content = localCursor1.getString(localCursor1.getColumnIndex("content"));
        localChatRecord2.status = localCursor1.getInt(localCursor1.getColumnIndex("innermsg"));
        localChatRecord2.extra.dealFlag = localCursor1.getInt(localCursor1.getColumnIndex("action"));
        localChatRecord2.extra.dealId = localCursor1.getString(localCursor1.getColumnIndex("actvalue"));
        if (localChatRecord2.groupId == MessageType.RED_PACKET_TRANSMIT_MSG.getCode()) {
          localChatRecord2.extra.dealUrl = localChatRecord2.extra.dealId;
        }
        localChatRecord2.timestamp = localCursor1.getInt(localCursor1.getColumnIndex("id"));
        localChatRecord2.retryCount = localCursor1.getInt(localCursor1.getColumnIndex("recvclientid"));
        localChatRecord2.offset = localCursor1.getInt(localCursor1.getColumnIndex("shouldwait"));
        localChatRecord2.remark = localCursor1.getString(localCursor1.getColumnIndex("localfile"));
        // Rows arrive newest first, so inserting each at index 0 leaves the loaded page in time
        // order above the messages already shown.
        this.messages.add(0, localChatRecord2);
        synchronized (this.unreadUserIds)
        {
          if (localChatRecord2.readable)
          {
            this.unreadUserIds.add(Integer.valueOf(localChatRecord2.msgId));
          }
        }

        i++;
      }
      localCursor1.close();
      localSQLiteDatabase1.close();
      // An empty page or a read error returns false, which tells the caller there is nothing older
      // to load.
      if (i > 0) {
        refreshAdapter();
        // With i rows added at the top, index i - 1 is the newest of them, so the view stays next
        // to what was on screen before the load.
        this.chatList.setSelection(i - 1);
        loadMissingFriends();
      } else {
        return false;
      }
    } catch (Exception localException1) {
      Log.i("tt", "读取数据库异常！！" + localException1);
      return false;
    }
    return true;
  }

  private void setListeners()
  {
    new Thread()
    {
      @Override
      public void run()
      {
        // The sync task gets the team id and this handler, so its results come back through
        // handleMessage.
        new TeamSyncTask(ChatTeamActivity.this.item.team.settings.id, ChatTeamActivity.this.context, ChatTeamActivity.this.handler).start();
      }
    }
    .start();
  }

  private void loadMissingFriends()
  {
    new Thread()
    {
      @Override
      public void run() {
        SQLiteDatabase localSQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
        // The adapter reads friends on the UI thread, so the contacts found here join it there.
        final List<ContactItem> found = new ArrayList<>();

        // unreadUserIds is also the lock that refreshList and canLoadMore take while adding ids,
        // so this scan does not overlap those writes.
        synchronized (ChatTeamActivity.this.unreadUserIds)
        {
          HashSet localHashSet = new HashSet();
          for (Integer userId : ChatTeamActivity.this.unreadUserIds) {
            int i = userId.intValue();
            if (!ChatTeamActivity.this.hasFriend(i))
            {
              Cursor localCursor = localSQLiteDatabase.rawQuery("SELECT * FROM [sl_friends] WHERE [uid]=" + userId, null);

              if (localCursor.moveToNext()) {
                ContactItem localContactItem = new ContactItem();
                localContactItem.info.avatarUrl = localCursor.getString(localCursor.getColumnIndex("icon"));
                localContactItem.info.nickName = localCursor.getString(localCursor.getColumnIndex("nickname"));
                localContactItem.info.sign = localCursor.getString(localCursor.getColumnIndex("sign"));
                localContactItem.info.userId = localCursor.getInt(localCursor.getColumnIndex("uid"));
                localContactItem.info.relation = localCursor.getInt(localCursor.getColumnIndex("groupid"));
                localContactItem.info.userName = localCursor.getString(localCursor.getColumnIndex("username"));
                localContactItem.info.isReal = localCursor.getInt(localCursor.getColumnIndex("isrealman"));
                localContactItem.info.sex = localCursor.getInt(localCursor.getColumnIndex("sex"));
                localContactItem.info.surname = localCursor.getString(localCursor.getColumnIndex("surname"));
                // The company is read through the already open database handle, which is closed
                // only after this loop.
                SessionInfo localSessionInfo = CompanyDb.getInstance(ChatTeamActivity.this.context).loadCompany(localContactItem.info.userId, localSQLiteDatabase);

                if (localSessionInfo != null) {
                  localContactItem.info.company = localSessionInfo;
                }
                if (ChatTeamActivity.loadAttachmentBytes(localContactItem.info) != null) {
                  localContactItem.avatar = ChatTeamActivity.loadAttachmentBytes(localContactItem.info);
                }
                found.add(localContactItem);
                localHashSet.add(userId);
              }
              localCursor.close();
            }
          }
          // Resolved ids are collected and removed after the loop, because removing from
          // unreadUserIds while iterating it would throw ConcurrentModificationException.
          ChatTeamActivity.this.unreadUserIds.removeAll(localHashSet);
        }
        ChatTeamActivity.this.runOnUiThread(new Runnable()
        {
          @Override
          public void run() {
            ChatTeamActivity.this.friends.addAll(found);
            ChatTeamActivity.this.refreshAdapter();
          }
        });
        localSQLiteDatabase.close();
        // Ids still left after the local lookup had no sl_friends row and are fetched from the
        // network.
        if (ChatTeamActivity.this.unreadUserIds.size() > 0)
          new ChatTeamActivity.FriendFetchThread().start();
      }
    }
    .start();
  }

  private boolean hasFriend(int paramInt)
  {
    boolean bool = false;
    for (int i = 0; i < this.friends.size(); i++) {
      if (this.friends.get(i).info.userId == paramInt) {
        bool = true;
        break;
      }
    }
    return bool;
  }

  @Override
  public void onShareAction(ShareContentType paramShareType, String paramString1, String paramString2, String paramString3)
  {
    // Only red packet URL shares inside a team chat become messages; paramString2 is the text
    // shown and paramString3 is stored in note.
    if ((this.item != null) && (paramShareType == ShareContentType.RedPackageUrl) && (this.item.type == ChatType.TEAM.getCode())) {
      GroupRecord localGroupRecord = new GroupRecord();
      localGroupRecord.type = this.item.team.settings.id;
      localGroupRecord.uid = AppConfig.userSession.userId;
      localGroupRecord.visible = false;
      localGroupRecord.flag = MessageType.RED_PACKET_TRANSMIT_MSG.getCode();
      localGroupRecord.enabled = false;
      localGroupRecord.title = paramString2;
      localGroupRecord.count = TeamNotifyType.RPUNOPENED.getCode();

      localGroupRecord.note = paramString3;
      localGroupRecord.sequence = TimeUtils.currentTime();
      int i = MessageStore.getInstance(this.context).insertTeamMessage(localGroupRecord);
      // The message is sent and broadcast only after it was stored, with the new row id in level.
      if (i > 0) {
        localGroupRecord.level = i;
        TeamChatService.getInstance(this.context).sendTeamMessage(localGroupRecord);
        Intent localIntent = new Intent("com.obvovik.ttstorage.COMMON_OBJECT_ACTION");
        localIntent.putExtra("object", localGroupRecord);
        this.context.sendBroadcast(localIntent);
      }
    }
  }

  @Override
  protected void onTeamRedPacket(Object paramObject)
  {
    if ((paramObject instanceof GroupRecord)) {
      GroupRecord localGroupRecord = (GroupRecord)paramObject;
      // Events for other teams are ignored.
      if (localGroupRecord.type == this.item.team.settings.id) {
        ChatRecord localChatRecord = new ChatRecord();
        localChatRecord.msgId = localGroupRecord.uid;
        localChatRecord.rank = localGroupRecord.sequence;
        localChatRecord.content = localGroupRecord.title;
        localChatRecord.groupId = localGroupRecord.flag;
        localChatRecord.timestamp = localGroupRecord.level;
        localChatRecord.readable = localGroupRecord.visible;
        localChatRecord.isRead = localGroupRecord.enabled;
        localChatRecord.extra.dealFlag = localGroupRecord.count;
        localChatRecord.extra.dealId = localGroupRecord.note;
        this.messages.add(localChatRecord);
        refreshAdapter();
      }
    }
  }

  @Override
  public void sendText(String paramString)
  {
    if (paramString.length() > 0) {
      Object localObject = paramString;
      // Emoji conversion is applied only to text longer than one character.
      if (paramString.length() > 1)
        localObject = FaceUtils.emojistring(paramString);
      GroupRecord localGroupRecord = new GroupRecord();
      ChatRecord localChatRecord = new ChatRecord();
      localGroupRecord.sequence = TimeUtils.currentTime();
      localGroupRecord.title = ((String)localObject);
      if (this.item.type == ChatType.TEAM.getCode()) {
        localGroupRecord.type = this.item.team.settings.id;
        localGroupRecord.uid = AppConfig.userSession.userId;
        localGroupRecord.visible = false;
        localGroupRecord.flag = MessageType.COMMON_CHAT_MSG.getCode();
        localGroupRecord.enabled = false;
        // A message is stored and sent only while the team is present (count > 0) and both the
        // user id and team id are positive.
        if ((this.item.team.settings.memberCount > 0) && (localGroupRecord.uid > 0) && (localGroupRecord.type > 0)) {
          int j = MessageStore.getInstance(this.context).insertTeamMessage(localGroupRecord);
          if (j > 0)
          {
            // The row id returned by the store becomes level and the list record's timestamp;
            // upload callbacks and persistMessage find the record by it.
            localGroupRecord.level = j;
            localChatRecord.timestamp = localGroupRecord.level;
            localChatRecord.msgId = localGroupRecord.uid;
            localChatRecord.rank = localGroupRecord.sequence;
            localChatRecord.readable = localGroupRecord.visible;
            localChatRecord.groupId = localGroupRecord.flag;
            localChatRecord.isRead = localGroupRecord.enabled;
            localChatRecord.content = localGroupRecord.title;
            TeamChatService.getInstance(this.context).sendTeamMessage(localGroupRecord);
            Intent localIntent3 = new Intent("com.obvovik.ttstorage.COMMON_OBJECT_ACTION");
            localIntent3.putExtra("object", localGroupRecord);
            this.context.sendBroadcast(localIntent3);
          }
          else
          {
            // When storing fails, enabled is set instead of sending.
            localGroupRecord.visible = false;
            localGroupRecord.enabled = true;
          }
        } else {
          localGroupRecord.enabled = false;
        }
        // While a load is in progress the new record is not added to the list.
        if (!this.loading) {
          this.messages.add(localChatRecord);
          this.adapter.notifyDataSetChanged();
          this.chatList.setSelection(this.chatList.getCount() - 1);
        }
      }
    }
  }

  @Override
  public void onFileSent(File paramFile, int paramInt)
  {
    int i = MessageType.VOICE_CHAT_MSG.getCode();
    String str = ttapplication.buildAuthToken(this.context);
    if (paramFile != null)
    {
      byte[] arrayOfByte = BitmapUtils.readBytes(paramFile);
      String title = paramFile.getName();
      String path = paramFile.getAbsolutePath();
      // The voice size is the value the caller passes in, not the file length.
      final long size = paramInt;
      // The record is stored and shown before the upload starts, with height 2 while it is
      // pending.
      final GroupRecord record = createMessage(title, path, i);
      UploadCallback callback = new UploadCallback() {
        @Override
        public void onSuccess(int paramAnonymousInt, final String paramAnonymousString) {
          // The callback may arrive on another thread, so list and store updates are moved to the
          // UI thread.
          ChatTeamActivity.this.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              try {
                // On success the title becomes a JSON object with filename, filesize and the
                // returned url, e.g. {"filename":"a.amr","filesize":12,"url":"..."}.
                String url = new JSONObject(paramAnonymousString).optString("ResponseData");

                JSONObject localJSONObject = new JSONObject();
                localJSONObject.put("filename", record.title);
                localJSONObject.put("filesize", size);
                localJSONObject.put("url", url);
                record.title = localJSONObject.toString();

                // The shown record with the same row id gets the JSON content as well.
                for (ChatRecord localChatRecord : ChatTeamActivity.this.messages) {
                  if (localChatRecord.timestamp == record.level) {
                    localChatRecord.content = record.title;
                    break;
                  }
                }
                ChatTeamActivity.this.persistMessage(record);
              } catch (Exception localException) {
                localException.printStackTrace();
              }
            }
          });
        }

        @Override
        public void onFailure(int paramAnonymousInt, String paramAnonymousString)
        {
          ChatTeamActivity.this.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              Toast.makeText(ChatTeamActivity.this.context, "语音发送失败", 0).show();
              // Height 1 marks the upload as failed in the store.
              record.height = 1;
              MessageStore.getInstance(ChatTeamActivity.this.context).updateTeamMessage(record);
            }
          });
        }
      };
      new UploadTask(callback, str, title, arrayOfByte).start();
    }
  }

  @Override
  public void onFileSelected(File paramFile)
  {
    int i = MessageType.FILE_CHAT_MSG.getCode();
    String str = ttapplication.buildAuthToken(this.context);
    if (paramFile != null) {
      byte[] arrayOfByte = BitmapUtils.readBytes(paramFile);
      String title = paramFile.getName();
      String path = paramFile.getAbsolutePath();
      // Unlike voice, the size here is the file's length on disk.
      final long size = paramFile.length();
      final GroupRecord record = createMessage(title, path, i);
      new UploadTask(new UploadCallback() {
        @Override
        public void onSuccess(int paramAnonymousInt, final String paramAnonymousString) {
          ChatTeamActivity.this.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              try {
                String url = new JSONObject(paramAnonymousString).optString("ResponseData");

                JSONObject localJSONObject = new JSONObject();
                localJSONObject.put("filename", record.title);
                localJSONObject.put("filesize", size);
                localJSONObject.put("url", url);
                record.title = localJSONObject.toString();
                // The shown list record keeps its original title; only the stored and sent copy
                // carries the JSON.
                ChatTeamActivity.this.persistMessage(record);
              } catch (Exception localException) {
                localException.printStackTrace();
              }
            }
          });
        }

        @Override
        public void onFailure(int paramAnonymousInt, String paramAnonymousString)
        {
          ChatTeamActivity.this.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              Toast.makeText(ChatTeamActivity.this.context, "文件传输失败", 0).show();
              record.height = 1;
              MessageStore.getInstance(ChatTeamActivity.this.context).updateTeamMessage(record);
            }
          });
        }
      }
      , str, title, arrayOfByte).start();
    }
  }

  @Override
  public String saveBitmap(Bitmap paramBitmap)
  {
    // The base class saves the bitmap and returns its path, which is used as both the title and
    // the local path of the message.
    String str1 = super.saveBitmap(paramBitmap);
    int i = MessageType.PHOTO_CHAT_MSG.getCode();
    String str2 = ttapplication.buildAuthToken(this.context);
    if (paramBitmap != null) {
      // The compressed bytes are what gets uploaded, and their count is the size reported.
      byte[] arrayOfByte = BitmapUtils.bitmapToBytes(BitmapUtils.scale(paramBitmap));
      final long size = arrayOfByte.length;
      final GroupRecord record = createMessage(str1, str1, i);
      new UploadTask(new UploadCallback() {
        @Override
        public void onSuccess(int paramAnonymousInt, final String paramAnonymousString) {
          ChatTeamActivity.this.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              try {
                String url = new JSONObject(paramAnonymousString).optString("ResponseData");

                JSONObject localJSONObject = new JSONObject();
                localJSONObject.put("filename", record.title);
                localJSONObject.put("filesize", size);
                localJSONObject.put("url", url);
                record.title = localJSONObject.toString();
                ChatTeamActivity.this.persistMessage(record);
              } catch (Exception localException) {
                localException.printStackTrace();
              }
            }
          });
        }

        @Override
        public void onFailure(int paramAnonymousInt, String paramAnonymousString)
        {
          ChatTeamActivity.this.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              Toast.makeText(ChatTeamActivity.this.context, "照片传输失败", 0).show();
              record.height = 1;
              MessageStore.getInstance(ChatTeamActivity.this.context).updateTeamMessage(record);
            }
          });
        }
      }
      , str2, str1, arrayOfByte).start();
    }
    return str1;
  }

  public GroupRecord createMessage(String paramString1, String paramString2, int paramInt)
  {
    GroupRecord localGroupRecord = null;
    // An empty title returns null without storing anything.
    if (paramString1.length() > 0)
    {
      Object localObject = paramString1;
      if (paramString1.length() > 1)
        localObject = FaceUtils.emojistring(paramString1);
      localGroupRecord = new GroupRecord();
      ChatRecord localChatRecord = new ChatRecord();
      localGroupRecord.sequence = TimeUtils.currentTime();
      localGroupRecord.title = ((String)localObject);
      // description holds the local file path and is shown via the record's remark.
      localGroupRecord.description = paramString2;
      if (this.item.type == ChatType.TEAM.getCode()) {
        localGroupRecord.type = this.item.team.settings.id;
        localGroupRecord.uid = AppConfig.userSession.userId;
        localGroupRecord.visible = false;
        localGroupRecord.flag = paramInt;
        localGroupRecord.enabled = false;
        localGroupRecord.startTime = 0;
        // Height 2 marks the upload as pending; 1 means failed and 0 sent.
        localGroupRecord.height = 2;
        if ((this.item.team.settings.memberCount > 0) && (localGroupRecord.uid > 0) && (localGroupRecord.type > 0)) {
          // paramInt is reused here to hold the new row id.
          paramInt = MessageStore.getInstance(this.context).insertTeamMessage(localGroupRecord);
          if (paramInt > 0)
          {
            localGroupRecord.level = paramInt;
            localChatRecord.timestamp = localGroupRecord.level;
            localChatRecord.msgId = localGroupRecord.uid;
            localChatRecord.rank = localGroupRecord.sequence;
            localChatRecord.readable = localGroupRecord.visible;
            localChatRecord.groupId = localGroupRecord.flag;
            localChatRecord.isRead = localGroupRecord.enabled;
            localChatRecord.content = localGroupRecord.title;
            localChatRecord.status = localGroupRecord.startTime;

            localChatRecord.remark = localGroupRecord.description;
            localChatRecord.offset = localChatRecord.offset;
            Intent localIntent2 = new Intent("com.obvovik.ttstorage.COMMON_OBJECT_ACTION");
            localIntent2.putExtra("object", localGroupRecord);
            this.context.sendBroadcast(localIntent2);
          }
          else
          {
            localGroupRecord.visible = false;
            localGroupRecord.enabled = true;
          }
        } else {
          localGroupRecord.enabled = false;
        }
        if (!this.loading) {
          this.messages.add(localChatRecord);
          this.adapter.notifyDataSetChanged();
          this.chatList.setSelection(this.chatList.getCount() - 1);
        }
      }
    }
    return localGroupRecord;
  }

  public void persistMessage(GroupRecord paramGroupRecord)
  {
    // Only records that were stored (level > 0) are finished: height 0 marks them sent before the
    // store is updated and the message goes out.
    if ((paramGroupRecord != null) && (paramGroupRecord.level > 0)) {
      paramGroupRecord.height = 0;
      MessageStore.getInstance(this.context).updateTeamMessage(paramGroupRecord);
      TeamChatService.getInstance(this.context).sendTeamMessage(paramGroupRecord);
    }
  }

  @Override
  protected void onChatReceived(Object paramObject)
  {
    // Accepts either an array of records or a single record; anything other than a GroupRecord is
    // skipped.
    if (paramObject.getClass().isArray()) {
      Object[] arrayOfObject = (Object[])paramObject;
      int j = arrayOfObject.length;
      for (int i = 0; i < j; i++) {
        Object localObject = arrayOfObject[i];
        if ((localObject instanceof GroupRecord))
          addMessageItem(localObject);
      }
    } else if ((paramObject instanceof GroupRecord)) {
      addMessageItem(paramObject);
    }
    // The Handler is bound to the calling thread's looper; after 200 ms it posts MSG_LOAD_DONE,
    // which shows and clears everything queued by addMessageItem, so messages from several calls
    // within the delay are flushed in a single pass.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        ChatTeamActivity.this.handler.sendEmptyMessage(200);
      }
    }
    , 200L);
  }

  @Override
  protected void onTeamMessageSent(Object paramObject)
  {
    if ((paramObject instanceof GroupRecord)) {
      GroupRecord localGroupRecord = (GroupRecord)paramObject;
      // Only records of this team are added.
      if (localGroupRecord.type == this.item.team.settings.id) {
        ChatRecord localChatRecord = new ChatRecord();
        localChatRecord.msgId = localGroupRecord.uid;
        localChatRecord.rank = localGroupRecord.sequence;
        localChatRecord.groupId = localGroupRecord.flag;
        localChatRecord.readable = localGroupRecord.visible;
        localChatRecord.isRead = localGroupRecord.enabled;
        localChatRecord.content = localGroupRecord.title;
        localChatRecord.status = localGroupRecord.startTime;
        localChatRecord.timestamp = localGroupRecord.level;
        localChatRecord.retryCount = localGroupRecord.clientId;
        this.messages.add(localChatRecord);
        refreshAdapter();
      }
    }
  }

  @Override
  protected void onTeamRemoved(Object paramObject)
  {
    if ((paramObject instanceof GroupRecord)) {
      GroupRecord localGroupRecord = (GroupRecord)paramObject;
      if (localGroupRecord.type == this.item.team.settings.id) {
        // memberCount 0 marks the team as removed, which stops sendText, createMessage and the opened
        // notice from storing or sending.
        this.item.team.settings.memberCount = 0;

        ChatRecord localChatRecord = new ChatRecord();
        localChatRecord.msgId = localGroupRecord.uid;
        localChatRecord.rank = localGroupRecord.sequence;
        localChatRecord.groupId = localGroupRecord.flag;
        localChatRecord.readable = localGroupRecord.visible;
        localChatRecord.isRead = localGroupRecord.enabled;
        localChatRecord.content = localGroupRecord.title;
        localChatRecord.status = localGroupRecord.startTime;

        localChatRecord.timestamp = localGroupRecord.level;
        localChatRecord.retryCount = localGroupRecord.clientId;
        this.messages.add(localChatRecord);
        refreshAdapter();
      }
    }
  }

  @Override
  protected void onTeamDataReady(Object paramObject)
  {
    if ((paramObject instanceof CachedSessionData)) {
      CachedSessionData localCachedSessionData = (CachedSessionData)paramObject;
      // Replaces the whole session data, payload included.
      this.item.team = localCachedSessionData;
    }
  }

  /**
   * Returns null when no path can be built, the file is missing or reading fails; the error is
   * swallowed.
   */
  public static byte[] loadAttachmentBytes(ExtendedInfo paramExtendedInfo) {
    byte[] arrayOfByte = null;
    String str = buildAvatarPath(paramExtendedInfo.userId, paramExtendedInfo.avatarUrl, paramExtendedInfo.userName);
    if (!TextUtils.isEmpty(str))
      try {
        File localFile = new File(str);
        if (localFile.exists())
          arrayOfByte = BitmapUtils.readBytes(localFile);
      }
      catch (Exception localException) {
      }
    return arrayOfByte;
  }

  public void addMessageItem(Object paramObject) {
    // The caller must pass a GroupRecord; anything else fails the cast.
    GroupRecord localGroupRecord = (GroupRecord)paramObject;
    if (localGroupRecord.type == this.item.team.settings.id) {
      ChatRecord localChatRecord = new ChatRecord();
      localChatRecord.msgId = localGroupRecord.uid;
      localChatRecord.rank = localGroupRecord.sequence;
      localChatRecord.readable = localGroupRecord.visible;
      localChatRecord.groupId = localGroupRecord.flag;
      localChatRecord.isRead = localGroupRecord.enabled;
      localChatRecord.content = localGroupRecord.title;
      localChatRecord.extra.dealFlag = localGroupRecord.count;
      localChatRecord.extra.dealId = localGroupRecord.note;
      localChatRecord.timestamp = localGroupRecord.level;
      localChatRecord.retryCount = localGroupRecord.clientId;
      localChatRecord.version = localGroupRecord.width;
      if (localChatRecord.groupId == MessageType.RED_PACKET_TRANSMIT_MSG.getCode())
        localChatRecord.extra.dealUrl = localGroupRecord.note;
      int i;
      // Status 0 is used for common and unopened red packet notices and 1 for every other notify
      // type, matching the innermsg flag read back from the table.
      if ((localGroupRecord.count == TeamNotifyType.COMMON.getCode()) || (localGroupRecord.count == TeamNotifyType.RPUNOPENED.getCode())) {
        i = 0;
      }
      else {
        i = 1;
      }
      localChatRecord.status = i;
      if (!hasFriend(localChatRecord.msgId)) {
        ContactItem localContactItem = new ContactItem();
        // Looks the sender up in the local contact table first and only goes to the network when
        // no row is found.
        localContactItem.info = this.chatDb.findUser(localChatRecord.msgId);
        if (localContactItem.info != null) {
          localContactItem.avatar = loadAttachmentBytes(localContactItem.info);
          this.friends.add(localContactItem);
        } else {
          // A placeholder holding only the user id makes hasFriend true for this sender, so later
          // messages from the same user do not start a second FriendInfoTask.
          ContactItem placeholderItem = new ContactItem();
          placeholderItem.info.userId = localChatRecord.msgId;
          this.friends.add(placeholderItem);
          new FriendInfoTask(this.handler, String.valueOf(localChatRecord.msgId), this.currentUserName, String.valueOf(this.item.team.settings.id))
          .start();
        }
      }
      // Received records are only buffered here; they reach the shown list when MSG_LOAD_DONE
      // moves pendingMessages into messages.
      this.pendingMessages.add(localChatRecord);
    }
  }

  private void markMessagesRead() {
    try {
      SQLiteDatabase localSQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);

      localSQLiteDatabase.execSQL("UPDATE [sl_teammessage] SET [readed]=1 WHERE [teamid]=" + this.item.team.settings.id + " AND [recvflag]=1 AND [readed]=0");

      localSQLiteDatabase.close();
    }
    catch (Exception localException) {
      Log.i("tt", "接收到的消息出错" + localException.toString());
    }
    GroupRecord localGroupRecord = new GroupRecord();
    localGroupRecord.type = this.item.team.settings.id;
    localGroupRecord.uid = this.messages.get(this.messages.size() - 1).msgId;
    localGroupRecord.sequence = this.messages.get(this.messages.size() - 1).rank;
    // The read receipt carries the last message's rank as its time and its version (copied from
    // the record's width) as the id list.
    TeamChatService.getInstance(this.context).sendReadReceipt(this.item.team.settings.id, this.messages.get(this.messages.size() - 1).rank, String.valueOf(this.messages.get(this.messages.size() - 1).version));
    // Broadcasts "refresh" so other screens listening for string actions can update their unread
    // counts.
    Intent localIntent = new Intent("com.obvovik.ttstorage.COMMON_STRING_ACTION");
    localIntent.putExtra("message", "refresh");
    this.context.sendBroadcast(localIntent);
  }

  public void loadAvatar(int paramInt)
  {
    if (this.item.type == ChatType.TEAM.getCode()) {
      // The icon URL comes from the contact table, not from the friend entry.
      String str1 = this.chatDb.getAvatarUrl(paramInt);
      // Only the first friend with this id is handled; the method returns after it whether or not
      // a file was found.
      for (int i = 0; i < this.friends.size(); i++) {
        if (this.friends.get(i).info.userId != paramInt) {
          continue;
        }
        String str2 = buildAvatarPath(this.friends.get(i).info.userId, str1, this.friends.get(i).info.userName);
        if (!TextUtils.isEmpty(str2)) {
          File localFile = new File(str2);
          if (localFile.exists()) {
            this.friends.get(i).avatar = BitmapUtils.readBytes(localFile);
            return;
          }
        }
        return;
      }
    }
  }

  public static String buildAvatarPath(int paramInt, String paramString1, String paramString2)
  {
    // paramString1 must not be null. Only the last path segment counts and its extension is
    // replaced by "64": "icons/face.png" gives "face64" in the avatar folder of account paramString2.
    String str = paramString1.substring(paramString1.lastIndexOf("/") + 1, paramString1.length());
    int i = str.lastIndexOf(".");
    paramString1 = "";
    // A name without a dot, or one starting with a dot, yields an empty string.
    if (i > 0) {
      paramString1 = FileUtils.getContactAvatarPath(paramString2, str.substring(0, i) + "64");
    }
    return paramString1;
  }

  @Override
  protected void onUserIconDown(int paramInt)
  {
    loadAvatar(paramInt);
    refreshAdapter();
  }

  @Override
  protected void onSendResult(Object paramObject)
  {
    if ((paramObject instanceof GroupRecord)) {
      GroupRecord localGroupRecord = (GroupRecord)paramObject;
      for (ChatRecord localChatRecord : this.messages) {
        // Only the first record whose timestamp equals the result's clientId, that was not received
        // (readable false) and is not yet flagged in isRead gets the flag; later matches are
        // left alone.
        if ((localChatRecord.timestamp != localGroupRecord.clientId) ||
          (localChatRecord.readable) ||
          (localChatRecord.isRead))
          continue;
        localChatRecord.isRead = true;
        break;
      }

      refreshAdapter();
    }
  }

  /**
   * Gives every id still in unreadUserIds that has no friend entry a placeholder holding only its
   * id, then requests its profile with this handler; the placeholder keeps hasFriend from asking
   * twice.
   */
  private class FriendFetchThread extends Thread
  {
    public FriendFetchThread()
    {
    }

    @Override
    public void run()
    {
      // The ids are read under the lock that refreshList, canLoadMore and loadMissingFriends
      // take to change them, and the placeholders join friends on the UI thread, where the
      // adapter reads it; they are posted before their task starts, so they are in place when
      // its answer comes back to the handler.
      synchronized (ChatTeamActivity.this.unreadUserIds) {
        for (Integer userId : ChatTeamActivity.this.unreadUserIds) {
          int i = userId.intValue();
          if (!ChatTeamActivity.this.hasFriend(i)) {
            final ContactItem localContactItem = new ContactItem();
            localContactItem.info.userId = userId;

            ChatTeamActivity.this.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                ChatTeamActivity.this.friends.add(localContactItem);
              }
            });
            new FriendInfoTask(ChatTeamActivity.this.handler, "" + userId, ChatTeamActivity.this.currentUserName, "" + ChatTeamActivity.this.item.team.settings.id).start();
          }
        }
      }
    }
  }
}
