/*
 * Runs a team chat screen on top of ChatActivity, keeping a shared messages list that
 * ChatMessageAdapter draws together with the friends list. Messages come from three places: the
 * local sl_teammessage table (refreshList loads the newest 10 and canLoadMore pages back in blocks
 * of 10), callbacks for received, sent, removed and red packet records, and the user's own text,
 * voice, file, photo and red packet sends. Most of these paths turn a GroupRecord or a table row
 * into a ChatRecord and append it. Senders missing from friends are looked up in the sl_friends
 * table on background threads or requested over the network, and the replies come back through
 * handler. Outgoing items are stored first to get a row id, then sent through TeamChatService and
 * broadcast; uploads end in markMessageSent.
 */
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
import com.obvovik.ttstorage.Base.TeamItem;
import com.obvovik.ttstorage.Base.ContactItem;
import com.obvovik.ttstorage.Utils.FaceUtils;
import com.obvovik.ttstorage.View.chat.ChatMessageAdapter;
import com.obvovik.ttstorage.cache.TeamStore;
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
import com.obvovik.ttstorage.constants.CompanyInfo;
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

/**
 * item must be set before onCreate runs, because onCreate reads item.type. Only team items get
 * chatDb and currentUserName, and most methods here read item.team.settings, so the class expects
 * item to describe a team.
 */
public class ChatTeamActivity extends ChatActivity
{
  /**
   * Posted 200 ms after onChatReceived; shows the received team messages waiting in pendingMessages.
   */
  public static final int MSG_SHOW_PENDING = 200;
  /**
   * Contact store used to save fetched profiles, look up users, and read display names and avatar
   * URLs; onCreate assigns it only for team items.
   */
  private ContactDatabase chatDb;
  /**
   * Created by the first refreshAdapter call and shared with the base class as chatAdapter.
   * sendText, createMessage and sendRedPacketOpenedNotice call notifyDataSetChanged on it
   * directly, so refreshAdapter must have run before them.
   */
  private ChatMessageAdapter adapter;
  /**
   * Received team messages wait here until MSG_SHOW_PENDING appends them to messages.
   */
  private List<ChatRecord> pendingMessages = new ArrayList<>();
  /**
   * Sender ids of received messages (recvflag 1) whose contact is not yet in friends;
   * loadMissingFriends removes each id once it is found locally.
   */
  private HashSet<Integer> unknownSenderIds = new HashSet<>();
  /**
   * Set in onCreate from the session user info's passwordHash and passed to every FriendInfoTask
   * started here.
   */
  String currentUserName = "";
  /**
   * Handles what codes 10, 20, 30, 40 and MSG_SHOW_PENDING and ignores all others. It is bound to
   * the looper of the thread that constructs the activity, so the list and adapter changes made
   * here run on that thread.
   */
  public Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Declared outside the switch because case 20 uses it as a loop index and case 30 uses it
      // for the adapter position.
      int i;
      switch (msg.what)
      {
      default:
        return;
      // A profile reply whose obj is an ExtendedInfo. It is saved to chatDb, then either replaces
      // the info of the matching friend entry or is added as a new entry.
      case 20:
        if ((msg.obj instanceof ExtendedInfo)) {
          ExtendedInfo user = (ExtendedInfo)msg.obj;
          if (user != null) {
            ChatTeamActivity.this.chatDb.saveUser(user);
            // hasFriend also matches the id-only placeholders added by addMessageItem and
            // FriendFetchThread, so a reply for a placeholder fills in that entry instead of
            // adding a second one.
            if (ChatTeamActivity.this.hasFriend(user.userId)) {
              for (i = 0; i < ChatTeamActivity.this.friends.size(); i++) {
                if (ChatTeamActivity.this.friends.get(i).info.userId == user.userId) {
                  ChatTeamActivity.this.friends.get(i).info = user;
                  break;
                }
              }
              // The icon is only downloaded when the profile carries an avatar URL; onUserIconDown
              // then loads it into the friend entry.
              if (!TextUtils.isEmpty(user.avatarUrl)) {
                MessageStore.getInstance(ChatTeamActivity.this.context).downloadUserIcon(user.userId);
              }
            } else {
              ContactItem contact = new ContactItem();
              contact.info = user;
              ChatTeamActivity.this.friends.add(contact);
              if (!TextUtils.isEmpty(user.avatarUrl)) {
                MessageStore.getInstance(ChatTeamActivity.this.context).downloadUserIcon(user.userId);
              }
            }
          }
          // Runs for every ExtendedInfo reply, whether or not an entry changed.
          ChatTeamActivity.this.refreshAdapter();
        }
        break;
      // obj's text is passed to UserRedPacketDetailsActivity.parseRetCode, and the adapter's
      // current position picks the red packet message in messages.
      case 30:
        String retCode = UserRedPacketDetailsActivity.parseRetCode(msg.obj.toString());
        i = ChatTeamActivity.this.adapter.getPosition();
        // The packet is marked opened locally whatever the return code is; only the code "0000"
        // also stores and sends the opened notice.
        ChatTeamActivity.this.markRedPacketOpened(i);
        if ((!TextUtils.isEmpty(retCode)) && (retCode.equals("0000"))) {
          ChatTeamActivity.this.sendRedPacketOpenedNotice(ChatTeamActivity.this.messages.get(i));
        }
        ChatTeamActivity.this.refreshAdapter();
        // The detail screen opens in every case, with the sender contact from getFriendItem, the
        // team id and the message at that position.
        Intent intent = new Intent(ChatTeamActivity.this.context, TeamRedPacketDetailsActivity.class);
        intent.putExtra("friendlistitem", ChatTeamActivity.this.getFriendItem(i));
        intent.putExtra("teamid", ChatTeamActivity.this.item.team.settings.id);
        intent.putExtra("info", ChatTeamActivity.this.messages.get(i));
        ChatTeamActivity.this.startActivity(intent);
        break;
      // obj's text must be a decimal user id, otherwise Integer.parseInt throws
      // NumberFormatException; a USERDATA_GET request for that id is then sent with the session
      // user info.
      case 40:
        String userIdText = msg.obj.toString();
        UserInfo userInfo = ChatService.getInstance(ChatTeamActivity.this.context).getUserInfo();
        RequestSender requestSender = new RequestSender(ChatTeamActivity.this.context);
        requestSender.setUserInfo(userInfo);
        ExtendedInfo requestInfo = new ExtendedInfo();
        requestInfo.userId = Integer.parseInt(userIdText);
        requestSender.setUserData(requestInfo);
        requestSender.send(SyncOperation.USERDATA_GET.getCode());
        ChatTeamActivity.this.refreshAdapter();
        break;
      // A TeamItem reply replaces item.team; any other obj type, or null, leaves the team
      // unchanged.
      case 10:
        TeamItem session = null;
        if ((msg.obj instanceof TeamItem)) {
          session = (TeamItem)msg.obj;
        }
        if (session != null)
        {
          // A reply that carries no payload keeps the payload already held, so an update without
          // one does not erase it.
          if (session.payload == null) {
            session.payload = ChatTeamActivity.this.item.team.payload;
          }
          ChatTeamActivity.this.item.team = session;
          // The title reads as the team's name followed by its member count in parentheses.
          ChatTeamActivity.this.titleText.setText(ChatTeamActivity.this.item.team.settings.name + "(" + ChatTeamActivity.this.item.team.settings.memberCount + ")");

          // The new settings are persisted through TeamStore after the title shows the new name
          // and member count.
          TeamStore.getInstance(ChatTeamActivity.this.context).saveTeamInfo(session.settings);
        }
        break;
      case MSG_SHOW_PENDING:
        // Nothing of this team's came in (the batch was for another team, or an earlier flush took
        // it): nothing to show or mark read, and no newest message to report.
        if (ChatTeamActivity.this.pendingMessages.isEmpty()) {
          break;
        }
        // Pending messages go after the ones already shown, in the order addMessageItem queued
        // them.
        ChatTeamActivity.this.messages.addAll(ChatTeamActivity.this.pendingMessages);
        ChatTeamActivity.this.refreshAdapter();
        ChatTeamActivity.this.scrollToBottom();
        // Cleared after the copy into messages, so the next flush does not add the same records
        // again.
        ChatTeamActivity.this.pendingMessages.clear();
        // markMessagesRead reads the last element of messages, which the records just added keep
        // from being empty.
        ChatTeamActivity.this.markMessagesRead();
        break;
      }
    }
  };

  /**
   * No-argument constructor that Android uses when it creates the activity; item is then expected
   * to be set by the base class.
   */
  public ChatTeamActivity()
  {
  }

  /**
   * Sets context and item directly, without going through the Android lifecycle.
   */
  public ChatTeamActivity(Context context, ChatItem item)
  {
    this.context = context;
    this.item = item;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // For other chat types chatDb stays null, and later code that calls chatDb assumes a team
    // item.
    if (this.item.type == ChatType.TEAM.getCode())
    {
      // From here on context is the activity itself, replacing any context given to the
      // two-argument constructor.
      this.context = this;
      this.chatDb = ContactDatabase.getInstance(this.context);
      this.currentUserName = ChatService.getInstance(this.context).getUserInfo().passwordHash;
    }
  }

  /**
   * Looks up the sender of the message at position by its msgId. For the signed-in user it returns
   * the session info plus the avatar file named after the session userName, decoded and encoded
   * back to bytes. Otherwise it returns the matching friend entry, or a new ContactItem holding
   * only the id when no entry matches.
   */
  public ContactItem getFriendItem(int position)
  {
    int fromUserId = this.messages.get(position).msgId;
    ContactItem contact = new ContactItem();
    contact.info.userId = fromUserId;
    if (fromUserId == AppConfig.userSession.userId)
    {
      contact.info = AppConfig.userSession;
      contact.avatar = BitmapUtils.bitmapToBytes(BitmapConverter.convert(BitmapFactory.decodeFile(FileUtils.getFilePath(FileUtils.avatarDir, AppConfig.userSession.userName))));
    } else {
      // The loop does not break, so if friends holds the same id twice the later entry is
      // returned.
      for (int j = 0; j < this.friends.size(); j++) {
        if (this.friends.get(j).info.userId == fromUserId) {
          contact = this.friends.get(j);
        }
      }
    }
    return contact;
  }

  /**
   * Builds a RED_PACKET_OPENED_MSG record for the red packet in packet and stores it. When the
   * store succeeds and the packet belongs to someone else, it sends that owner a copy. In every
   * case it appends a matching message to the list and scrolls to it.
   */
  private void sendRedPacketOpenedNotice(ChatRecord packet)
  {
    GroupRecord record = new GroupRecord();
    record.sequence = TimeUtils.currentTime();

    // record.type holds the team id; onTeamRedPacket, onTeamMessageSent and addMessageItem compare
    // against it.
    record.type = this.item.team.settings.id;

    // uid carries the sender's user id and note the id of the red packet's owner.
    record.uid = AppConfig.userSession.userId;

    // visible becomes readable and enabled becomes isRead in the list message below; visible false
    // marks the notice as sent rather than received.
    record.visible = false;
    record.flag = MessageType.RED_PACKET_OPENED_MSG.getCode();

    record.enabled = false;
    // count carries the red packet state RPOPENED, and startTime 1 becomes the list message's
    // status.
    record.count = TeamNotifyType.RPOPENED.getCode();

    record.note = (packet.msgId + "");

    record.startTime = 1;
    // Opening your own packet sets enabled to true and sends no copy, because the owner is the
    // session user.
    if (packet.msgId == AppConfig.userSession.userId) {
      record.title = "您领取了自己的红包";
      record.enabled = true;
    } else {
      // For another person's packet the local title names the owner through chatDb.getDisplayName.
      record.title = ("您领取了" + this.chatDb.getDisplayName(packet.msgId) + "的红包");
    }
    // settings.memberCount is set to 0 when this team is removed, so no notice is stored or sent for a
    // removed team.
    if (this.item.team.settings.memberCount > 0) {
      // insertTeamMessage returns the new row id; only a value above 0 counts as stored, and that
      // id becomes level.
      int rowId = MessageStore.getInstance(this.context).insertTeamMessage(record);
      if (rowId > 0)
      {
        record.level = rowId;
        if (packet.msgId != AppConfig.userSession.userId)
        {
          // The copy keeps every field but the title, which is rewritten around the sender's
          // nickName for the owner; the stored record keeps the local title.
          GroupRecord ownerCopy = record.copy();
          ownerCopy.title = (AppConfig.userSession.nickName + "领取了您的红包");
          TeamChatService.getInstance(this.context).sendTeamMessage(ownerCopy);
        }
        // The stored record is broadcast on COMMON_OBJECT_ACTION so that other receivers see the
        // new notice.
        Intent intent = new Intent("com.obvovik.ttstorage.COMMON_OBJECT_ACTION");
        intent.putExtra("object", record);
        this.context.sendBroadcast(intent);
      }
      else
      {
        // When the store fails the record is flagged enabled and not visible, and no copy or
        // broadcast goes out.
        record.visible = false;
        record.enabled = true;
      }
    } else {
      record.enabled = false;
    }
    // The list message is built in every branch, stored or not; its timestamp is never set, so
    // onSendResult cannot match it by row id.
    ChatRecord message = new ChatRecord();
    message.msgId = record.uid;
    message.rank = record.sequence;

    message.readable = record.visible;

    message.groupId = record.flag;

    message.isRead = record.enabled;

    message.content = record.title;
    message.status = record.startTime;
    this.messages.add(message);

    this.adapter.notifyDataSetChanged();
    this.chatList.setSelection(this.chatList.getCount() - 1);
  }

  /**
   * Works on the message at position; its extra must already hold the dealId read from the table
   * or from the record.
   */
  public void markRedPacketOpened(int position)
  {
    // Updates the in-memory record so the bubble shows as opened; dealId identifies the red
    // packet in the store.
    this.messages.get(position).extra.dealFlag = TeamNotifyType.RPOPENED.getCode();

    String packetId = this.messages.get(position).extra.dealId;
    MessageStore.getInstance(this.context).markTeamRedPacketOpened(packetId);
  }

  /**
   * Merges an updated ContactItem into the friend entry that has the same userId.
   */
  @Override
  protected void onCommonObject(Object object)
  {
    // Objects that are not ContactItems are ignored. For non-team chats the adapter is refreshed
    // without any merge.
    if ((object instanceof ContactItem))
    {
      ContactItem contact;
      if (this.item.type == ChatType.TEAM.getCode()) {
        contact = (ContactItem)object;
        for (int i = 0; i < this.friends.size(); i++) {
          if (this.friends.get(i).info.userId == contact.info.userId)
          {
            // The incoming contact keeps displayName and relation from the existing entry, and
            // takes its avatar and company only when it lacks its own (null avatar, companyId
            // <= 0).
            contact.info.displayName = this.friends.get(i).info.displayName;
            contact.info.relation = this.friends.get(i).info.relation;
            if (contact.avatar == null) {
              contact.avatar = this.friends.get(i).avatar;
            }
            if (contact.info.company.companyId <= 0) {
              contact.info.company = this.friends.get(i).info.company;
            }
            // The existing entry is updated in place, so the adapter's shared friends list sees
            // the change; a contact with no matching entry is not added.
            this.friends.get(i).info = contact.info;
            this.friends.get(i).avatar = contact.avatar;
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
    // The first call creates the adapter, and later calls only notify it.
    if (this.adapter != null) {
      this.adapter.notifyDataSetChanged();
    } else {
      // The adapter gets the same messages and friends lists this class changes, so later edits
      // need only notifyDataSetChanged.
      this.adapter = new ChatMessageAdapter(this, this.item, this.messages, this.friends, this.handler);
      this.chatList.setAdapter(this.adapter);
      this.chatAdapter = this.adapter;
    }
  }

  /**
   * Only delegates to the base class; the views come from ChatActivity.
   */
  @Override
  protected void initViews()
  {
    super.initViews();
  }

  /**
   * Reloads the list from the newest 10 rows of this team, then starts the unread receipt, the
   * team sync and the friend lookup.
   */
  @Override
  protected void refreshList()
  {
    try
    {
      // Cleared before reading, so after this call messages holds only the latest page.
      this.messages.clear();
      SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);

      // The inner query takes the 10 newest rows by time and the outer one puts them oldest first.
      // With times 1 to 15 stored, the list shows rows 6 to 15 in rising order.
      Cursor cursor = db.rawQuery("SELECT * FROM (SELECT * FROM [sl_teammessage] WHERE [teamid]=" + this.item.team.settings.id + " ORDER BY [time] DESC limit 10) AS A ORDER BY [time] ASC", null);

      while (cursor.moveToNext()) {
        ChatRecord message = new ChatRecord();
        // Column mapping: uid to msgId, time to rank, msgtype to groupId, innermsg to status,
        // action and actvalue to extra, id to timestamp, recvclientid to clientId, shouldwait to
        // offset and localfile to remark.
        message.msgId = cursor.getInt(cursor.getColumnIndex("uid"));
        message.rank = cursor.getInt(cursor.getColumnIndex("time"));
        message.groupId = cursor.getInt(cursor.getColumnIndex("msgtype"));
        // recvflag 1 means the message was received and is kept in readable; readed is kept in
        // isRead.
        message.readable = (cursor.getInt(cursor.getColumnIndex("recvflag")) == 1);
        message.isRead = (cursor.getInt(cursor.getColumnIndex("readed")) == 1);
        message.content = cursor.getString(cursor.getColumnIndex("content"));
        message.status = cursor.getInt(cursor.getColumnIndex("innermsg"));
        message.extra.dealFlag = cursor.getInt(cursor.getColumnIndex("action"));
        message.extra.dealId = cursor.getString(cursor.getColumnIndex("actvalue"));
        // For transmitted red packets actvalue also becomes dealUrl, matching what addMessageItem
        // sets from the record's note.
        if (message.groupId == MessageType.RED_PACKET_TRANSMIT_MSG.getCode()) {
          message.extra.dealUrl = message.extra.dealId;
        }
        message.timestamp = cursor.getInt(cursor.getColumnIndex("id"));
        message.clientId = cursor.getInt(cursor.getColumnIndex("recvclientid"));
        message.offset = cursor.getInt(cursor.getColumnIndex("shouldwait"));
        message.remark = cursor.getString(cursor.getColumnIndex("localfile"));
        this.messages.add(message);
        // Only the senders of received messages are recorded, since the user's own messages need
        // no friend entry.
        synchronized (this.unknownSenderIds)
        {
          if (message.readable)
          {
            this.unknownSenderIds.add(Integer.valueOf(message.msgId));
          }
        }
      }
      cursor.close();
      db.close();
      // Mark unread team messages as read and report their server ids
      new Thread() {
        @Override
        public void run() {
          // The current time is taken before the query and sent as the receipt time.
          int i = TimeUtils.currentTime();
          SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);

          List serverIds = new ArrayList();
          Cursor cursor = db.rawQuery("SELECT [serverid] FROM [sl_teammessage] WHERE [teamid]=" + ChatTeamActivity.this.item.team.settings.id + " AND [recvflag]=1 AND [readed]=0", null);

          // j turns 1 on the first row, so when nothing is unread there is no update and no
          // receipt.
          int j = 0;
          while (cursor.moveToNext())
          {
            j = 1;
            try {
              serverIds.add(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("serverid"))));
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          if (j != 0)
          {
            // The update uses the same filter as the select, so the rows it marks read are the
            // ones whose server ids were collected.
            db.execSQL("UPDATE [sl_teammessage] SET [readed]=1 WHERE [teamid]=" + ChatTeamActivity.this.item.team.settings.id + " AND [recvflag]=1 AND [readed]=0");

            // The ids are joined with commas, with none after the last: 5, 9 and 12 give "5,9,12".
            String ids = "";
            for (int k = 0; k < serverIds.size(); k++) {
              ids = ids + serverIds.get(k);
              if (k < serverIds.size() - 1)
                ids = ids + ",";
            }
            TeamChatService.getInstance(ChatTeamActivity.this.context).sendReadReceipt(ChatTeamActivity.this.item.team.settings.id, i, ids);
          }
          cursor.close();
          db.close();
        }
      }
      .start();
    }
    catch (Exception e) {
      // Any failure while loading is only logged; the base refresh, team sync and friend lookup
      // below still run.
      Log.i("tt", "读取数据库异常！！" + e);
    }
    // The base class refreshes first, then the team sync and the friend lookup each start on their
    // own thread.
    super.refreshList();
    startTeamSync();
    loadMissingFriends();
  }

  /**
   * Adds the next older block of up to 10 rows at the top of the list and returns true, or returns
   * false when no row came back or reading failed.
   */
  @Override
  public boolean canLoadMore()
  {
    try {
      SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);

      // Pages back in blocks of 10 past the rows already shown; with 20 shown it skips the 20
      // newest and reads rows 21-30, newest first. Messages that came or went since the chat
      // opened count too, so none is shown twice or skipped.
      Cursor cursor = db.rawQuery("SELECT * FROM [sl_teammessage] WHERE [teamid]=" + this.item.team.settings.id + " ORDER BY [time] DESC limit 10 OFFSET " + this.messages.size(), null);

      // Counts the rows added, which decides both the return value and the scroll target.
      int i = 0;

      while (cursor.moveToNext()) {
        ChatRecord message = new ChatRecord();
        message.msgId = cursor.getInt(cursor.getColumnIndex("uid"));
        message.rank = cursor.getInt(cursor.getColumnIndex("time"));
        message.groupId = cursor.getInt(cursor.getColumnIndex("msgtype"));
        message.readable = (cursor.getInt(cursor.getColumnIndex("recvflag")) == 1);
        message.isRead = (cursor.getInt(cursor.getColumnIndex("readed")) == 1);
        message.content = cursor.getString(cursor.getColumnIndex("content"));
        message.status = cursor.getInt(cursor.getColumnIndex("innermsg"));
        message.extra.dealFlag = cursor.getInt(cursor.getColumnIndex("action"));
        message.extra.dealId = cursor.getString(cursor.getColumnIndex("actvalue"));
        if (message.groupId == MessageType.RED_PACKET_TRANSMIT_MSG.getCode()) {
          message.extra.dealUrl = message.extra.dealId;
        }
        message.timestamp = cursor.getInt(cursor.getColumnIndex("id"));
        message.clientId = cursor.getInt(cursor.getColumnIndex("recvclientid"));
        message.offset = cursor.getInt(cursor.getColumnIndex("shouldwait"));
        message.remark = cursor.getString(cursor.getColumnIndex("localfile"));
        // Rows arrive newest first and each one goes to index 0, so the block ends up oldest first
        // ahead of what was shown: times 20, 19, 18 become 18, 19, 20 at the top.
        this.messages.add(0, message);
        synchronized (this.unknownSenderIds)
        {
          if (message.readable)
          {
            this.unknownSenderIds.add(Integer.valueOf(message.msgId));
          }
        }

        i++;
      }
      cursor.close();
      db.close();
      if (i > 0) {
        refreshAdapter();
        // Selecting index i - 1 puts the last of the newly loaded rows in view, so the position
        // the user was reading stays nearby.
        this.chatList.setSelection(i - 1);
        // The older block may bring new senders, so the friend lookup runs again.
        loadMissingFriends();
      } else {
        return false;
      }
    } catch (Exception e) {
      Log.i("tt", "读取数据库异常！！" + e);
      return false;
    }
    return true;
  }

  /**
   * Starts a TeamSyncTask for this team from a new thread and passes it this handler for its
   * reply.
   */
  private void startTeamSync()
  {
    new Thread()
    {
      @Override
      public void run()
      {
        new TeamSyncTask(ChatTeamActivity.this.item.team.settings.id, ChatTeamActivity.this.context, ChatTeamActivity.this.handler).start();
      }
    }
    .start();
  }

  /**
   * Resolves the ids in unknownSenderIds from the local sl_friends table on a background thread.
   * It adds the contacts it finds to friends on the UI thread and hands any ids left over to
   * FriendFetchThread.
   */
  private void loadMissingFriends()
  {
    new Thread()
    {
      @Override
      public void run() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
        // The adapter reads friends on the UI thread, so the contacts found here join it there.
        final List<ContactItem> found = new ArrayList<>();

        // unknownSenderIds is also the lock that refreshList and canLoadMore take while adding ids,
        // so this scan does not overlap those writes.
        synchronized (ChatTeamActivity.this.unknownSenderIds)
        {
          HashSet resolvedIds = new HashSet();
          for (Integer userId : ChatTeamActivity.this.unknownSenderIds) {
            int i = userId.intValue();
            // Ids that already have an entry are skipped but stay in the set, because only ids
            // found in sl_friends are removed.
            if (!ChatTeamActivity.this.hasFriend(i))
            {
              // Only the first matching row is used; an id with no row stays in unknownSenderIds.
              Cursor cursor = db.rawQuery("SELECT * FROM [sl_friends] WHERE [uid]=" + userId, null);

              if (cursor.moveToNext()) {
                ContactItem contact = new ContactItem();
                contact.info.avatarUrl = cursor.getString(cursor.getColumnIndex("icon"));
                contact.info.nickName = cursor.getString(cursor.getColumnIndex("nickname"));
                contact.info.sign = cursor.getString(cursor.getColumnIndex("sign"));
                contact.info.userId = cursor.getInt(cursor.getColumnIndex("uid"));
                contact.info.relation = cursor.getInt(cursor.getColumnIndex("groupid"));
                contact.info.userName = cursor.getString(cursor.getColumnIndex("username"));
                contact.info.isReal = cursor.getInt(cursor.getColumnIndex("isrealman"));
                contact.info.sex = cursor.getInt(cursor.getColumnIndex("sex"));
                contact.info.surname = cursor.getString(cursor.getColumnIndex("surname"));
                // The company is read through the already open database handle, which is closed
                // only after this loop.
                CompanyInfo sessionInfo = CompanyDb.getInstance(ChatTeamActivity.this.context).loadCompany(contact.info.userId, db);

                if (sessionInfo != null) {
                  contact.info.company = sessionInfo;
                }
                // The avatar is set only when a local file is found at the path that
                // buildAvatarPath derives from the icon column.
                if (ChatTeamActivity.loadAvatarBytes(contact.info) != null) {
                  contact.avatar = ChatTeamActivity.loadAvatarBytes(contact.info);
                }
                found.add(contact);
                resolvedIds.add(userId);
              }
              cursor.close();
            }
          }
          // Resolved ids are collected and removed after the loop, because removing from
          // unknownSenderIds while iterating it would throw ConcurrentModificationException.
          ChatTeamActivity.this.unknownSenderIds.removeAll(resolvedIds);
        }
        // Posted even when nothing was found, which only refreshes the adapter.
        ChatTeamActivity.this.runOnUiThread(new Runnable()
        {
          @Override
          public void run() {
            ChatTeamActivity.this.friends.addAll(found);
            ChatTeamActivity.this.refreshAdapter();
          }
        });
        // The database is closed after the loop and after the UI update has been posted.
        db.close();
        // Ids that no local row resolved, or that already had an entry, leave the set non-empty
        // and start a FriendFetchThread.
        if (ChatTeamActivity.this.unknownSenderIds.size() > 0)
          new ChatTeamActivity.FriendFetchThread().start();
      }
    }
    .start();
  }

  /**
   * Scans friends in order by userId and stops at the first match; id-only placeholders count as
   * present.
   */
  private boolean hasFriend(int userId)
  {
    boolean found = false;
    for (int i = 0; i < this.friends.size(); i++) {
      if (this.friends.get(i).info.userId == userId) {
        found = true;
        break;
      }
    }
    return found;
  }

  @Override
  public void onShareAction(ShareContentType type, String title, String content, String url)
  {
    // Only red packet URL shares inside a team chat become messages; content is the text
    // shown and url is stored in note.
    if ((this.item != null) && (type == ShareContentType.RedPackageUrl) && (this.item.type == ChatType.TEAM.getCode())) {
      // Stores the share as a RED_PACKET_TRANSMIT_MSG from the session user with count RPUNOPENED;
      // it is sent and broadcast only when insertTeamMessage returns a row id above 0.
      GroupRecord record = new GroupRecord();
      record.type = this.item.team.settings.id;
      record.uid = AppConfig.userSession.userId;
      record.visible = false;
      record.flag = MessageType.RED_PACKET_TRANSMIT_MSG.getCode();
      record.enabled = false;
      record.title = content;
      record.count = TeamNotifyType.RPUNOPENED.getCode();

      record.note = url;
      record.sequence = TimeUtils.currentTime();
      int rowId = MessageStore.getInstance(this.context).insertTeamMessage(record);
      if (rowId > 0) {
        record.level = rowId;
        TeamChatService.getInstance(this.context).sendTeamMessage(record);
        Intent intent = new Intent("com.obvovik.ttstorage.COMMON_OBJECT_ACTION");
        intent.putExtra("object", record);
        this.context.sendBroadcast(intent);
      }
    }
  }

  /**
   * Appends a red packet record for this team straight to messages, bypassing the pendingMessages
   * buffer; records for other teams are ignored.
   */
  @Override
  protected void onTeamRedPacket(Object object)
  {
    if ((object instanceof GroupRecord)) {
      GroupRecord record = (GroupRecord)object;
      if (record.type == this.item.team.settings.id) {
        ChatRecord message = new ChatRecord();
        message.msgId = record.uid;
        message.rank = record.sequence;
        message.content = record.title;
        message.groupId = record.flag;
        message.timestamp = record.level;
        message.readable = record.visible;
        message.isRead = record.enabled;
        message.extra.dealFlag = record.count;
        message.extra.dealId = record.note;
        this.messages.add(message);
        refreshAdapter();
      }
    }
  }

  /**
   * Stores a text message, sends it and shows it; text must not be null.
   */
  @Override
  public void sendText(String text)
  {
    // Empty text is ignored.
    if (text.length() > 0) {
      String content = text;
      // Text of a single character is kept as it is; longer text goes through
      // FaceUtils.emojistring first.
      if (text.length() > 1)
        content = FaceUtils.emojistring(text);
      GroupRecord record = new GroupRecord();
      ChatRecord message = new ChatRecord();
      record.sequence = TimeUtils.currentTime();
      record.title = content;
      if (this.item.type == ChatType.TEAM.getCode()) {
        record.type = this.item.team.settings.id;
        record.uid = AppConfig.userSession.userId;
        record.visible = false;
        record.flag = MessageType.COMMON_CHAT_MSG.getCode();
        record.enabled = false;
        // A message is stored and sent only while the team is present (memberCount > 0) and both the
        // user id and team id are positive.
        if ((this.item.team.settings.memberCount > 0) && (record.uid > 0) && (record.type > 0)) {
          int rowId = MessageStore.getInstance(this.context).insertTeamMessage(record);
          if (rowId > 0)
          {
            // The row id returned by the store becomes level and the list record's timestamp;
            // upload callbacks and markMessageSent find the record by it.
            record.level = rowId;
            message.timestamp = record.level;
            message.msgId = record.uid;
            message.rank = record.sequence;
            message.readable = record.visible;
            message.groupId = record.flag;
            message.isRead = record.enabled;
            message.content = record.title;
            TeamChatService.getInstance(this.context).sendTeamMessage(record);
            Intent intent = new Intent("com.obvovik.ttstorage.COMMON_OBJECT_ACTION");
            intent.putExtra("object", record);
            this.context.sendBroadcast(intent);
          }
          else
          {
            record.visible = false;
            record.enabled = true;
          }
        } else {
          record.enabled = false;
        }
        // While the base class's loading flag is set the message is not added to the list,
        // although it may already have been stored and sent.
        if (!this.loading) {
          this.messages.add(message);
          this.adapter.notifyDataSetChanged();
          this.chatList.setSelection(this.chatList.getCount() - 1);
        }
      }
    }
  }

  /**
   * Sends a voice clip: the record is created and shown first, then the file is uploaded and the
   * record finished on success. The clip's duration, not its byte size, goes into filesize.
   */
  @Override
  public void onFileSent(File file, int duration)
  {
    int msgType = MessageType.VOICE_CHAT_MSG.getCode();
    String authToken = ttapplication.buildAuthToken(this.context);
    if (file != null)
    {
      // The whole file is read into memory before the upload starts.
      byte[] data = BitmapUtils.readBytes(file);
      String title = file.getName();
      String path = file.getAbsolutePath();
      final long size = duration;
      // The record is stored and shown before the upload starts, with shouldWait 2 while it is
      // pending.
      final GroupRecord record = createMessage(title, path, msgType);
      // On success the response's ResponseData becomes the url, and the record's title is replaced
      // by JSON holding filename, filesize and url before markMessageSent.
      UploadCallback callback = new UploadCallback() {
        @Override
        public void onSuccess(int code, final String response) {
          ChatTeamActivity.this.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              try {
                String url = new JSONObject(response).optString("ResponseData");

                JSONObject json = new JSONObject();
                json.put("filename", record.title);
                json.put("filesize", size);
                json.put("url", url);
                record.title = json.toString();

                // Only the voice path rewrites the shown message's content to the new JSON; the
                // file and photo paths leave it as the file name.
                for (ChatRecord message : ChatTeamActivity.this.messages) {
                  if (message.timestamp == record.level) {
                    message.content = record.title;
                    break;
                  }
                }
                ChatTeamActivity.this.markMessageSent(record);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          });
        }

        @Override
        public void onFailure(int code, String error)
        {
          ChatTeamActivity.this.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              // On failure a toast is shown and shouldWait 1 is saved to the store; the message
              // stays in the list.
              Toast.makeText(ChatTeamActivity.this.context, "语音发送失败", Toast.LENGTH_SHORT).show();
              record.shouldWait = 1;
              MessageStore.getInstance(ChatTeamActivity.this.context).updateTeamMessage(record);
            }
          });
        }
      };
      // The upload is named after the file.
      new UploadTask(callback, authToken, title, data).start();
    }
  }

  /**
   * Sends a chosen file the same way as a voice clip, with the file's byte length as filesize.
   */
  @Override
  public void onFileSelected(File file)
  {
    int msgType = MessageType.FILE_CHAT_MSG.getCode();
    String authToken = ttapplication.buildAuthToken(this.context);
    if (file != null) {
      byte[] data = BitmapUtils.readBytes(file);
      String title = file.getName();
      String path = file.getAbsolutePath();
      final long size = file.length();
      final GroupRecord record = createMessage(title, path, msgType);
      new UploadTask(new UploadCallback() {
        @Override
        public void onSuccess(int code, final String response) {
          ChatTeamActivity.this.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              try {
                String url = new JSONObject(response).optString("ResponseData");

                JSONObject json = new JSONObject();
                json.put("filename", record.title);
                json.put("filesize", size);
                json.put("url", url);
                record.title = json.toString();
                ChatTeamActivity.this.markMessageSent(record);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          });
        }

        @Override
        public void onFailure(int code, String error)
        {
          ChatTeamActivity.this.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              Toast.makeText(ChatTeamActivity.this.context, "文件传输失败", Toast.LENGTH_SHORT).show();
              record.shouldWait = 1;
              MessageStore.getInstance(ChatTeamActivity.this.context).updateTeamMessage(record);
            }
          });
        }
      }
      , authToken, title, data).start();
    }
  }

  /**
   * The base class saves the bitmap and returns a key name, which serves as the title, the local
   * path and the upload name.
   */
  @Override
  public String saveBitmap(Bitmap bitmap)
  {
    String keyName = super.saveBitmap(bitmap);
    int msgType = MessageType.PHOTO_CHAT_MSG.getCode();
    String authToken = ttapplication.buildAuthToken(this.context);
    if (bitmap != null) {
      // The bitmap is scaled before encoding, so filesize is the byte count of the scaled image.
      byte[] data = BitmapUtils.bitmapToBytes(BitmapUtils.scale(bitmap));
      final long size = data.length;
      final GroupRecord record = createMessage(keyName, keyName, msgType);
      new UploadTask(new UploadCallback() {
        @Override
        public void onSuccess(int code, final String response) {
          ChatTeamActivity.this.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              try {
                String url = new JSONObject(response).optString("ResponseData");

                JSONObject json = new JSONObject();
                json.put("filename", record.title);
                json.put("filesize", size);
                json.put("url", url);
                record.title = json.toString();
                ChatTeamActivity.this.markMessageSent(record);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          });
        }

        @Override
        public void onFailure(int code, String error)
        {
          ChatTeamActivity.this.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              Toast.makeText(ChatTeamActivity.this.context, "照片传输失败", Toast.LENGTH_SHORT).show();
              record.shouldWait = 1;
              MessageStore.getInstance(ChatTeamActivity.this.context).updateTeamMessage(record);
            }
          });
        }
      }
      , authToken, keyName, data).start();
    }
    // keyName is returned even when bitmap is null, in which case no message is created.
    return keyName;
  }

  /**
   * Creates, stores and shows an outgoing media record, gated like sendText. It returns null for
   * an empty title; otherwise it returns the record with level set to the row id when stored, or
   * left unset when the store fails.
   */
  public GroupRecord createMessage(String title, String localPath, int msgType)
  {
    GroupRecord record = null;
    if (title.length() > 0)
    {
      String text = title;
      if (title.length() > 1)
        text = FaceUtils.emojistring(title);
      record = new GroupRecord();
      ChatRecord message = new ChatRecord();
      record.sequence = TimeUtils.currentTime();
      record.title = text;
      // localFile holds the local file path and is shown via the record's remark.
      record.localFile = localPath;
      if (this.item.type == ChatType.TEAM.getCode()) {
        record.type = this.item.team.settings.id;
        record.uid = AppConfig.userSession.userId;
        record.visible = false;
        record.flag = msgType;
        record.enabled = false;
        // status starts at 0 and shouldWait at 2; markMessageSent later sets shouldWait to 0 and
        // the upload failure handlers set it to 1.
        record.startTime = 0;
        record.shouldWait = 2;
        // Same gate as sendText: the team must still have members, and both the user id and team
        // id must be positive.
        if ((this.item.team.settings.memberCount > 0) && (record.uid > 0) && (record.type > 0)) {
          int rowId = MessageStore.getInstance(this.context).insertTeamMessage(record);
          if (rowId > 0)
          {
            record.level = rowId;
            message.timestamp = record.level;
            message.msgId = record.uid;
            message.rank = record.sequence;
            message.readable = record.visible;
            message.groupId = record.flag;
            message.isRead = record.enabled;
            message.content = record.title;
            message.status = record.startTime;

            message.remark = record.localFile;
            message.offset = message.offset;
            Intent intent = new Intent("com.obvovik.ttstorage.COMMON_OBJECT_ACTION");
            intent.putExtra("object", record);
            this.context.sendBroadcast(intent);
          }
          else
          {
            record.visible = false;
            record.enabled = true;
          }
        } else {
          record.enabled = false;
        }
        if (!this.loading) {
          this.messages.add(message);
          this.adapter.notifyDataSetChanged();
          this.chatList.setSelection(this.chatList.getCount() - 1);
        }
      }
    }
    return record;
  }

  public void markMessageSent(GroupRecord record)
  {
    // Only records that were stored (level > 0) are finished: shouldWait 0 marks them sent before the
    // store is updated and the message goes out.
    if ((record != null) && (record.level > 0)) {
      record.shouldWait = 0;
      MessageStore.getInstance(this.context).updateTeamMessage(record);
      TeamChatService.getInstance(this.context).sendTeamMessage(record);
    }
  }

  /**
   * Queues received team records through addMessageItem and schedules their display.
   */
  @Override
  protected void onChatReceived(Object object)
  {
    // Accepts either an array of records or a single record; array elements that are not
    // GroupRecords are skipped.
    if (object.getClass().isArray()) {
      Object[] records = (Object[])object;
      int j = records.length;
      for (int i = 0; i < j; i++) {
        Object element = records[i];
        if ((element instanceof GroupRecord))
          addMessageItem(element);
      }
    } else if ((object instanceof GroupRecord)) {
      addMessageItem(object);
    }
    // The Handler is bound to the calling thread's looper; after 200 ms it posts MSG_SHOW_PENDING,
    // which shows and clears everything queued by addMessageItem, so messages from several calls
    // within the delay are flushed in a single pass.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        ChatTeamActivity.this.handler.sendEmptyMessage(MSG_SHOW_PENDING);
      }
    }
    , 200L);
  }

  /**
   * Appends a sent record for this team straight to messages, copying clientId and the row id in
   * level.
   */
  @Override
  protected void onTeamMessageSent(Object object)
  {
    if ((object instanceof GroupRecord)) {
      GroupRecord record = (GroupRecord)object;
      if (record.type == this.item.team.settings.id) {
        ChatRecord message = new ChatRecord();
        message.msgId = record.uid;
        message.rank = record.sequence;
        message.groupId = record.flag;
        message.readable = record.visible;
        message.isRead = record.enabled;
        message.content = record.title;
        message.status = record.startTime;
        message.timestamp = record.level;
        message.clientId = record.clientId;
        this.messages.add(message);
        refreshAdapter();
      }
    }
  }

  @Override
  protected void onTeamRemoved(Object object)
  {
    if ((object instanceof GroupRecord)) {
      GroupRecord record = (GroupRecord)object;
      if (record.type == this.item.team.settings.id) {
        // memberCount 0 marks the team as removed, which stops sendText, createMessage and the opened
        // notice from storing or sending.
        this.item.team.settings.memberCount = 0;

        // The removal record itself is shown as a message in the list.
        ChatRecord message = new ChatRecord();
        message.msgId = record.uid;
        message.rank = record.sequence;
        message.groupId = record.flag;
        message.readable = record.visible;
        message.isRead = record.enabled;
        message.content = record.title;
        message.status = record.startTime;

        message.timestamp = record.level;
        message.clientId = record.clientId;
        this.messages.add(message);
        refreshAdapter();
      }
    }
  }

  /**
   * Replaces item.team outright; unlike case 10 in handler, an existing payload is not carried
   * over.
   */
  @Override
  protected void onTeamDataReady(Object object)
  {
    if ((object instanceof TeamItem)) {
      TeamItem session = (TeamItem)object;
      this.item.team = session;
    }
  }

  /**
   * Returns the bytes of the local avatar file, or null when the path is empty, the file is
   * missing or reading fails; avatarUrl must not be null, since buildAvatarPath calls methods on
   * it.
   */
  public static byte[] loadAvatarBytes(ExtendedInfo user) {
    byte[] data = null;
    String path = buildAvatarPath(user.userId, user.avatarUrl, user.userName);
    if (!TextUtils.isEmpty(path))
      try {
        File localFile = new File(path);
        if (localFile.exists())
          data = BitmapUtils.readBytes(localFile);
      }
      catch (Exception e) {
      }
    return data;
  }

  /**
   * object must be a GroupRecord, or the cast throws ClassCastException. Records for other teams
   * are dropped.
   */
  public void addMessageItem(Object object) {
    GroupRecord record = (GroupRecord)object;
    if (record.type == this.item.team.settings.id) {
      ChatRecord message = new ChatRecord();
      message.msgId = record.uid;
      message.rank = record.sequence;
      message.readable = record.visible;
      message.groupId = record.flag;
      message.isRead = record.enabled;
      message.content = record.title;
      message.extra.dealFlag = record.count;
      message.extra.dealId = record.note;
      message.timestamp = record.level;
      message.clientId = record.clientId;
      // version comes from the record's width; markMessagesRead sends the last message's version
      // in its read receipt.
      message.version = record.width;
      if (message.groupId == MessageType.RED_PACKET_TRANSMIT_MSG.getCode())
        message.extra.dealUrl = record.note;
      int i;
      // status is 0 for COMMON and RPUNOPENED records and 1 for any other count.
      if ((record.count == TeamNotifyType.COMMON.getCode()) || (record.count == TeamNotifyType.RPUNOPENED.getCode())) {
        i = 0;
      }
      else {
        i = 1;
      }
      message.status = i;
      // An unknown sender found in chatDb is added with its avatar. Otherwise an id-only
      // placeholder is added and a FriendInfoTask asks for the profile, whose reply is handled by
      // case 20.
      if (!hasFriend(message.msgId)) {
        ContactItem contact = new ContactItem();
        contact.info = this.chatDb.findUser(message.msgId);
        if (contact.info != null) {
          contact.avatar = loadAvatarBytes(contact.info);
          this.friends.add(contact);
        } else {
          ContactItem placeholderItem = new ContactItem();
          placeholderItem.info.userId = message.msgId;
          this.friends.add(placeholderItem);
          new FriendInfoTask(this.handler, String.valueOf(message.msgId), this.currentUserName, String.valueOf(this.item.team.settings.id))
          .start();
        }
      }
      // Received records are only buffered here; they reach the shown list when MSG_SHOW_PENDING
      // moves pendingMessages into messages.
      this.pendingMessages.add(message);
    }
  }

  /**
   * Marks every received unread row of this team as read, then reports the newest message in the
   * list to the server and broadcasts "refresh" on COMMON_STRING_ACTION. messages must not be
   * empty.
   */
  private void markMessagesRead() {
    try {
      SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);

      db.execSQL("UPDATE [sl_teammessage] SET [readed]=1 WHERE [teamid]=" + this.item.team.settings.id + " AND [recvflag]=1 AND [readed]=0");

      db.close();
    }
    catch (Exception e) {
      Log.i("tt", "接收到的消息出错" + e.toString());
    }
    GroupRecord record = new GroupRecord();
    record.type = this.item.team.settings.id;
    record.uid = this.messages.get(this.messages.size() - 1).msgId;
    record.sequence = this.messages.get(this.messages.size() - 1).rank;
    // The receipt carries the last message's rank as the time and its version as the id text.
    TeamChatService.getInstance(this.context).sendReadReceipt(this.item.team.settings.id, this.messages.get(this.messages.size() - 1).rank, String.valueOf(this.messages.get(this.messages.size() - 1).version));
    Intent intent = new Intent("com.obvovik.ttstorage.COMMON_STRING_ACTION");
    intent.putExtra("message", "refresh");
    this.context.sendBroadcast(intent);
  }

  /**
   * Loads the local avatar of the first friend entry with this userId, using the avatar URL stored
   * in chatDb; it returns after that entry whether or not the file exists.
   */
  public void loadAvatar(int userId)
  {
    if (this.item.type == ChatType.TEAM.getCode()) {
      String iconUrl = this.chatDb.getAvatarUrl(userId);
      for (int i = 0; i < this.friends.size(); i++) {
        if (this.friends.get(i).info.userId != userId) {
          continue;
        }
        String path = buildAvatarPath(this.friends.get(i).info.userId, iconUrl, this.friends.get(i).info.userName);
        if (!TextUtils.isEmpty(path)) {
          File localFile = new File(path);
          if (localFile.exists()) {
            this.friends.get(i).avatar = BitmapUtils.readBytes(localFile);
            return;
          }
        }
        return;
      }
    }
  }

  public static String buildAvatarPath(int userId, String iconUrl, String userName)
  {
    // iconUrl must not be null. Only the last path segment counts and its extension is
    // replaced by "64": "icons/face.png" gives "face64" in the avatar folder of account userName.
    String fileName = iconUrl.substring(iconUrl.lastIndexOf("/") + 1, iconUrl.length());
    // The dot must come after the first character: "face" or ".png" give an empty path, and
    // callers then skip the avatar.
    int dot = fileName.lastIndexOf(".");
    String path = "";
    if (dot > 0) {
      path = FileUtils.getContactAvatarPath(userName, fileName.substring(0, dot) + "64");
    }
    return path;
  }

  /**
   * After an icon download the friend's avatar is reloaded from disk and the list redrawn.
   */
  @Override
  protected void onUserIconDown(int userId)
  {
    loadAvatar(userId);
    refreshAdapter();
  }

  /**
   * Marks one sent message as acknowledged. For messages made by sendText and createMessage,
   * timestamp holds the store row id that the result's clientId is compared with.
   */
  @Override
  protected void onSendResult(Object object)
  {
    if ((object instanceof GroupRecord)) {
      GroupRecord record = (GroupRecord)object;
      for (ChatRecord message : this.messages) {
        // Only the first record whose timestamp equals the result's clientId, that was not received
        // (readable false) and is not yet flagged in isRead gets the flag; later matches are
        // left alone.
        if ((message.timestamp != record.clientId) ||
          (message.readable) ||
          (message.isRead))
          continue;
        message.isRead = true;
        break;
      }

      refreshAdapter();
    }
  }

  /**
   * Gives every id still in unknownSenderIds that has no friend entry a placeholder holding only its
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
      synchronized (ChatTeamActivity.this.unknownSenderIds) {
        for (Integer userId : ChatTeamActivity.this.unknownSenderIds) {
          int i = userId.intValue();
          if (!ChatTeamActivity.this.hasFriend(i)) {
            final ContactItem contact = new ContactItem();
            contact.info.userId = userId;

            ChatTeamActivity.this.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                ChatTeamActivity.this.friends.add(contact);
              }
            });
            // Each unresolved id gets its own FriendInfoTask with this team's id, and its profile
            // reply reaches case 20 of handler.
            new FriendInfoTask(ChatTeamActivity.this.handler, "" + userId, ChatTeamActivity.this.currentUserName, "" + ChatTeamActivity.this.item.team.settings.id).start();
          }
        }
      }
    }
  }
}
