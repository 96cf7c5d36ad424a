/*
 * Runs the one-to-one chat screen. Each outgoing text, voice, file, photo or red-packet record is
 * inserted into the MessageStore first. It is then sent through ChatService and broadcast so other
 * screens can refresh. Voice, file and photo records are uploaded with UploadTask after the
 * insert; on success their content becomes a JSON holding filename, filesize and url, and the
 * record is marked sent and sent on; on failure it is only updated locally. History is read from
 * the per-user SQLite database in pages of 10, oldest first, while a background thread marks the
 * peer's unread rows read and reports their server ids. Incoming chats, send results, red packets
 * and contact updates arrive through base-class hooks, change the shared messages list and end in
 * refreshAdapter.
 */
package com.obvovik.ttstorage.View;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.Base.ContactItem;
import com.obvovik.ttstorage.Utils.FaceUtils;
import com.obvovik.ttstorage.View.chat.SimpleChatAdapter;
import com.obvovik.ttstorage.chat.ChatService;
import com.obvovik.ttstorage.chat.MessageStore;
import com.obvovik.ttstorage.chat.NetworkTasks.UploadCallback;
import com.obvovik.ttstorage.chat.NetworkTasks.UploadTask;
import com.obvovik.ttstorage.chat.RequestSender;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ChatRecord;
import com.obvovik.ttstorage.constants.ChatType;
import com.obvovik.ttstorage.constants.ExtendedInfo;
import com.obvovik.ttstorage.constants.MessageType;
import com.obvovik.ttstorage.constants.ShareContentType;
import com.obvovik.ttstorage.constants.SyncOperation;
import com.obvovik.ttstorage.constants.TeamNotifyType;
import com.obvovik.ttstorage.constants.UserInfo;
import com.obvovik.ttstorage.ttapplication;
import com.obvovik.utils.Utils.BitmapUtils;
import com.obvovik.utils.Utils.FileUtils;
import com.obvovik.utils.Utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Builds on the base ChatActivity, which provides the context, item, messages, chatList, loading
 * and chatAdapter members used here as well as the hooks this class overrides.
 */
public class ChatActivity
    extends
        com.obvovik.ttstorage.Base.ChatActivity
{
    /**
     * Android creates activities through a public no-argument constructor; this one assigns
     * nothing, so context and item keep their inherited values.
     */
    public ChatActivity()
    {

    }

    /**
     * Sets context and item directly, for when the object is built by hand rather than by the
     * system; most methods here read item.contact.info.userId, so item must not be null for them.
     */
    public ChatActivity(Context context, ChatItem item)
    {
        super();

        this.context = context;
        this.item = item;
    }

    /**
     * Built lazily by refreshAdapter on its first call and reused after that; the same object is
     * also stored in the base chatAdapter field.
     */
    private SimpleChatAdapter messageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The base setup runs first, so item is read only after the base activity has initialised.
        super.onCreate(savedInstanceState);

        // 获取联系人信息
        if(this.item.type==ChatType.CONTACT.getCode())
        {
            // The signed-in user's info goes on the request, and the ExtendedInfo below carries
            // only the peer's userId, which names whose data is fetched.
            UserInfo userInfo = ChatService.getInstance(this.context).getUserInfo();

            RequestSender requestSender = new RequestSender(this.context);
            requestSender.setUserInfo(userInfo);
            ExtendedInfo extInfo=new ExtendedInfo();
            extInfo.userId = this.item.contact.info.userId;
            requestSender.setUserData(extInfo);
            requestSender.send(SyncOperation.USERDATA_GET.getCode());
        }
    }

    @Override
    protected void initViews()
    {
        super.initViews();
    }

    /**
     * The adapter is bound to the messages list itself, so callers change that list first and then
     * call this method. The first call creates the adapter and attaches it; later calls only
     * notify it of the change.
     */
    @Override
    protected void refreshAdapter()
    {
        if (this.messageAdapter != null)
        {
            this.messageAdapter.notifyDataSetChanged();
        }
        else
        {
            // messageHandler is given to the adapter, which is how a red-packet tap reaches the
            // handler below.
            this.messageAdapter = new SimpleChatAdapter(this.context, this.item, this.messages,
                this.messageHandler);
            this.chatList.setAdapter(this.messageAdapter);
            chatAdapter = this.messageAdapter;
        }
    }

    /**
     * Handles messages for the adapter given in refreshAdapter. Only what == 30 is acted on, and
     * any other code falls through the switch and is ignored.
     */
    public Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 30:
                {
                    // msg.obj is turned into a string and parsed into a return code. The code only
                    // decides whether the peer is told; the packet is marked and the details page
                    // opens whatever it is.
                    String rspCode = UserRedPacketDetailsActivity.parseRetCode(msg.obj.toString());
                    // 获取点击的红包信息
                    int position = ChatActivity.this.messageAdapter.getPosition();
                    String packetId = ChatActivity.this.messages.get(position).extra.dealId;
                    // 标识红包为已点击状态
                    ChatActivity.this.markRedPacketOpened(position, packetId);

                    // 向会话方发送消息体
                    if (!TextUtils.isEmpty(rspCode) && rspCode.equals("0000"))
                    {
                        ChatActivity.this.sendRedPacketOpenedMessage(packetId);
                    }

                    // 跳转到红包详情页面
                    Intent intent = new Intent(ChatActivity.this.context,
                        UserRedPacketDetailsActivity.class);
                    intent.putExtra("withitem", ChatActivity.this.item);
                    intent.putExtra("info", ChatActivity.this.messages.get(position));
                    ChatActivity.this.startActivity(intent);
                    break;
                }
            }
        }
    };

    /**
     * 分享红包链接给联系人
     */
    @Override
    public void onShareAction(ShareContentType type, String title, String content, String url)
    {
        // With no chat item there is no peer to send to, so the share is dropped.
        if (this.item == null)
        {
            return;
        }
        // Only red-packet URL shares in a contact chat become a message; any other content type or
        // chat type is ignored.
        if (type == ShareContentType.RedPackageUrl
            && this.item.type == ChatType.CONTACT.getCode())
        {
            ChatRecord msg = new ChatRecord();
            // In every record built in this class msgId holds the peer's userId, not a message id;
            // readable false marks the record as outgoing.
            msg.msgId = this.item.contact.info.userId;
            msg.readable = false;
            msg.groupId = MessageType.RED_PACKET_TRANSMIT_MSG.getCode();
            msg.isRead = false;
            msg.status = 0;
            msg.content = content;
            msg.extra.dealUrl = url;
            // A shared packet starts in the unopened state; markRedPacketOpened later moves it to
            // the opened state.
            msg.extra.dealFlag = TeamNotifyType.RPUNOPENED.getCode();
            msg.rank = TimeUtils.currentTime();
            // The store returns the new row id; only a value above 0 counts as stored, and nothing
            // is sent otherwise.
            int msgId = MessageStore.getInstance(this.context).insertContactMessage(msg); // 插入消息记录
            if (msgId > 0)
            {
                // The row id is kept in timestamp; onSendResult later matches a server reply to
                // the record by comparing this value with the reply's clientId.
                msg.timestamp = msgId;
                // The packet id is the row id as text, so a record stored as row 57 carries dealId
                // "57", which later identifies it when the packet is opened.
                msg.extra.dealId = String.valueOf(msg.timestamp);

                ChatService.getInstance(this.context).sendChatMessage(msg); // 发送消息

                // Unlike sendText, this path does not add the record to messages; the broadcast
                // carries it to listeners instead.
                Intent intent = new Intent("com.obvovik.ttstorage.COMMON_OBJECT_ACTION");
                intent.putExtra("object", msg); // 更新聊天界面显示，消息记录
                this.context.sendBroadcast(intent);
            }
        }

    }

    /**
     * 发送文字消息，重写基类方法
     */
    @Override
    public void sendText(String text)
    {
        // Empty text does nothing.
        if (text.length() > 0)
        {
            // A single character is sent as typed; only text of two or more characters goes
            // through emoji conversion.
            if (text.length() > 1)
            {
                text = FaceUtils.emojistring(text); // 转换表情符号
            }
            ChatRecord msg = new ChatRecord();
            msg.rank = TimeUtils.currentTime();
            msg.content = text;
            msg.msgId = this.item.contact.info.userId;
            msg.readable = false;
            msg.groupId = MessageType.COMMON_CHAT_MSG.getCode(); // 普通消息，文字
            msg.isRead = false;
            msg.status = 0;
            int msgId = MessageStore.getInstance(this.context).insertContactMessage(msg); // 插入消息记录
            if (msgId > 0)
            {
                // The row id becomes timestamp before sending, so the sent record can be matched
                // by a later send result.
                msg.timestamp = msgId;
                ChatService.getInstance(this.context).sendChatMessage(msg); // 发送消息

                // The one Intent is broadcast twice: first with the record, then, after "object"
                // is replaced, with the contact, so a listener receives the message and then the
                // updated contact.
                Intent intent = new Intent("com.obvovik.ttstorage.COMMON_OBJECT_ACTION");
                intent.putExtra("object", msg); // 更新聊天界面显示，消息记录
                this.context.sendBroadcast(intent);
                intent.putExtra("object", this.item.contact); // 通知联系人界面显示
                this.context.sendBroadcast(intent);
            }
            // Appending depends only on loading, not on the insert result; while a page is loading
            // the record is stored and sent but not added to the visible list.
            if (!this.loading)
            {
                this.messages.add(msg);
                this.refreshAdapter();
                // Selecting the last row scrolls the list to the new message.
                this.chatList.setSelection(this.chatList.getCount() - 1);
            }
        }
    }

    /**
     * 发送语音消息，重写基类方法
     */
    @Override
    public void onFileSent(File path, final int duration)
    {
        // Voice messages follow the same insert, upload, then send path as files and photos.
        int groupId =  MessageType.VOICE_CHAT_MSG.getCode();
        // The token is built before the null check, so it is computed even when there is no file.
        final String authToken = ttapplication.buildAuthToken(this.context);
        if (path != null)
        {
            // The whole recording is read into memory and handed to the upload as one byte array.
            byte[] data = BitmapUtils.readBytes(path);
            final String keyName = path.getName();
            // The record is stored and shown at once with the file name as content and the
            // absolute path as remark, with offset 2 set by createMessage, before any upload
            // result.
            final ChatRecord message = this.createMessage(keyName, path.getAbsolutePath(), groupId);

            // Each callback runs its body through runOnUiThread, so toasts, store updates and
            // sending happen on the UI thread.
            UploadTask uploadTask = new UploadTask(new UploadCallback()
            {
                @Override
                public void onSuccess(int code, String response)
                {
                    ChatActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // The remote url is the response's ResponseData field; optString
                                // yields an empty string when it is missing, and the record is
                                // still marked sent with that value.
                                JSONObject object = new JSONObject(response);
                                String url = object.optString("ResponseData");
                                // The content becomes JSON, and for voice filesize holds the
                                // duration cast to long: a 7-second clip named rec1 gives
                                // {"filename":"rec1","filesize":7,"url":...}.
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("filename", message.content);
                                jsonObject.put("filesize", (long) duration);
                                jsonObject.put("url", url);
                                message.content = jsonObject.toString();
                                // Only after the url is embedded is the record saved and sent, so
                                // the peer receives the JSON form rather than the bare file name.
                                ChatActivity.this.markMessageSent(message);
                            }
                            catch (Exception e)
                            {
                                // If the response is not valid JSON the exception is printed and
                                // the record keeps offset 2, unsent.
                                e.printStackTrace();
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int code, String error)
                {
                    ChatActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(ChatActivity.this.context, "语音发送失败", Toast.LENGTH_SHORT).show();
                            // On failure offset becomes 1 and the row is updated; nothing is sent
                            // to the peer.
                            message.offset = 1;
                            MessageStore.getInstance(ChatActivity.this.context).updateContactMessage(message);
                        }
                    });
                }
            }, authToken, keyName, data);
            // The upload starts after the record is already on screen and in the store.
            uploadTask.start();
        }
    }

    @Override
    public void onFileSelected(File path)
    {
        // Files use the same flow as voice, but filesize is the real byte length.
        int groupId = MessageType.FILE_CHAT_MSG.getCode();
        final String authToken = ttapplication.buildAuthToken(this.context);
        if (path != null)
        {
            byte[] data = BitmapUtils.readBytes(path);
            final String keyName = path.getName();
            final String localFile = path.getAbsolutePath();
            // The size is taken from the file before the upload; File.length returns 0 for a path
            // that does not exist.
            final long size = path.length();
            final ChatRecord message = this.createMessage(keyName, localFile, groupId);

            UploadTask uploadTask = new UploadTask(new UploadCallback()
            {
                @Override
                public void onSuccess(int code, String response)
                {
                    ChatActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                JSONObject object = new JSONObject(response);
                                String url = object.optString("ResponseData");
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("filename", message.content);
                                jsonObject.put("filesize", size);
                                jsonObject.put("url", url);
                                message.content = jsonObject.toString();
                                ChatActivity.this.markMessageSent(message);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int code, String error)
                {
                    ChatActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(ChatActivity.this.context, "文件传输失败", Toast.LENGTH_SHORT).show();
                            message.offset = 1;
                            MessageStore.getInstance(ChatActivity.this.context).updateContactMessage(message);
                        }
                    });
                }
            }, authToken, keyName, data);
            uploadTask.start();
        }
    }

    /**
     * 保存图片后上传并发送图片消息
     */
    @Override
    public String saveBitmap(Bitmap bitmap)
    {
        // The base class saves the bitmap and returns keyName, which serves as content and remark
        // of the record and is also the return value.
        String keyName = super.saveBitmap(bitmap);
        int groupId = MessageType.PHOTO_CHAT_MSG.getCode();
        final String authToken = ttapplication.buildAuthToken(this.context);
        // With a null bitmap, keyName from the base call is still returned but no record or upload
        // is made.
        if (bitmap != null)
        {
            // The bytes uploaded are those of the scaled bitmap, not of the saved file, and
            // filesize is that scaled byte count.
            byte[] data = BitmapUtils.bitmapToBytes(BitmapUtils.scale(bitmap));
            final long fileSize = data.length;
            // keyName is both the display content and the local path kept in remark.
            final ChatRecord message = this.createMessage(keyName, keyName, groupId);

            UploadTask uploadTask = new UploadTask(new UploadCallback()
            {
                @Override
                public void onSuccess(int code, String response)
                {
                    ChatActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                JSONObject jsonObject = new JSONObject(response);
                                String url = jsonObject.optString("ResponseData");
                                JSONObject object = new JSONObject();
                                object.put("filename", message.content);
                                object.put("filesize", fileSize);
                                object.put("url", url);
                                message.content = object.toString();
                                // The record is saved with offset 0 and sent only once the url is
                                // known.
                                ChatActivity.this.markMessageSent(message);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int code, String error)
                {
                    ChatActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(ChatActivity.this.context, "照片传输失败", Toast.LENGTH_SHORT).show();
                            // A failed photo upload is kept locally with offset 1 and is not sent.
                            message.offset = 1;
                            MessageStore.getInstance(ChatActivity.this.context).updateContactMessage(message);
                        }
                    });
                }
            }, authToken, keyName, data);
            uploadTask.start();
        }
        return keyName;
    }

    /**
     * 发送消息之前先存入数据库
     * 
     * @param content 消息内容
     * @param remark 本地文件路径
     * @param groupId 消息类型
     * @return 新建的消息，内容为空时返回null
     */
    public ChatRecord createMessage(String content, String remark, int groupId)
    {
        // An empty content string returns null without touching the store or the list.
        ChatRecord message = null;
        if (content.length() > 0)
        {
            message = new ChatRecord();
            message.rank = TimeUtils.currentTime();
            message.content = content;
            message.remark = remark;
            message.msgId = this.item.contact.info.userId;
            message.readable = false;
            message.groupId = groupId;
            message.isRead = false;
            message.status = 0;
            // Offset starts at 2 for a pending upload; markMessageSent sets 0 and the failure
            // callbacks set 1, and refreshList reads this back from the shouldwait column.
            message.offset = 2;
            message.playing = 0;
            int msgId = MessageStore.getInstance(this.context).insertContactMessage(message); // 插入消息记录
            // If the insert fails the record is returned without a row id and is neither shown nor
            // broadcast, and markMessageSent then skips it.
            if (msgId > 0)
            {
                message.timestamp = msgId;

                // Here the append is inside the insert check as well as the loading check, unlike
                // sendText.
                if (!this.loading)
                {
                    this.messages.add(message);
                    this.refreshAdapter();
                    this.chatList.setSelection(this.chatList.getCount() - 1);
                }

                // Same double broadcast as sendText: the record first, then the contact in the
                // reused Intent.
                Intent intent = new Intent("com.obvovik.ttstorage.COMMON_OBJECT_ACTION");
                intent.putExtra("object", message); // 更新聊天界面显示，消息记录
                this.context.sendBroadcast(intent);
                intent.putExtra("object", this.item.contact); // 通知联系人界面显示
                this.context.sendBroadcast(intent);
            }
        }
        return message;
    }

    /**
     * 上传完成后更新消息记录并发送消息
     * 
     * @param message
     */
    public void markMessageSent(ChatRecord message)
    {
        // Requires a stored row (timestamp above 0); a null record or one whose insert failed is
        // ignored.
        if (message != null && message.timestamp > 0)
        {
            // The store is updated with offset 0 and the final content before sending, so a reload
            // shows the record as sent.
            message.offset = 0;
            MessageStore.getInstance(this.context).updateContactMessage(message);
            ChatService.getInstance(this.context).sendChatMessage(message); // 发送消息
        }
    }

    /**
     * 从本地消息库加载最近的聊天记录，并将对方发来的未读消息标记为已读
     */
    @Override
    protected void refreshList()
    {
        try
        {
            // The list is cleared first, so it holds only what this query returns.
            this.messages.clear();
            // Each signed-in user name has its own database file.
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
            // The inner query takes the 10 newest rows for this peer and the outer one re-sorts
            // them oldest first; with times 1 to 15 the inner picks 15 down to 6 and the list ends
            // up 6 to 15.
            Cursor cursor = db.rawQuery("SELECT * FROM (SELECT * FROM [sl_message] WHERE [uid]="
                + this.item.contact.info.userId + " ORDER BY time DESC limit "
                + 10 + ") AS A ORDER BY time ASC", null);

            while (cursor.moveToNext())
            {
                ChatRecord message = new ChatRecord();
                // Column mapping used by the adapter: id goes to timestamp, recvflag to readable,
                // readed to isRead, recvclientid to clientId, serverid to version, shouldwait
                // to offset and localfile to remark.
                message.timestamp = cursor.getInt(cursor.getColumnIndex("id"));
                message.msgId = cursor.getInt(cursor.getColumnIndex("uid")); // 用户id
                message.content = cursor.getString(cursor.getColumnIndex("content"));
                message.rank = cursor.getInt(cursor.getColumnIndex("time")); // 时间
                message.groupId = cursor.getInt(cursor.getColumnIndex("msgtype")); // 消息类型
                // recvflag 1 sets readable true, which marks a received record; the builders in
                // this class set false for outgoing ones.
                message.readable = (cursor.getInt(cursor.getColumnIndex("recvflag")) == 1)
                    ? true : false;
                // 1 已查看
                message.isRead = (cursor.getInt(cursor.getColumnIndex("readed")) == 1)
                    ? true : false;
                // 消息扩展标识
                message.extra.dealFlag = cursor.getInt(cursor.getColumnIndex("dealflag"));
                // 消息扩展内容【红包id】
                message.extra.dealId = cursor.getString(cursor.getColumnIndex("dealid"));
                // 消息扩展内容【红包地址】
                message.extra.dealUrl = cursor.getString(cursor.getColumnIndex("dealurl"));
                // The innermsg column maps to status; sendRedPacketOpenedMessage sets 1 there and
                // the other builders 0.
                message.status = cursor.getInt(cursor.getColumnIndex("innermsg"));

                message.clientId = cursor.getInt(cursor.getColumnIndex("recvclientid"));
                message.version = cursor.getInt(cursor.getColumnIndex("serverid"));
                message.offset = cursor.getInt(cursor.getColumnIndex("shouldwait"));
                message.remark = cursor.getString(cursor.getColumnIndex("localfile"));
                this.messages.add(message);
            }
            // Both are closed before the thread below opens its own connection.
            cursor.close();
            db.close();

            // Marking read runs on a separate thread with its own database handle, off the UI
            // thread.
            new Thread()
            {
                @Override
                public void run()
                {
                    // The time is taken when the thread starts and is sent as the time the
                    // messages were read.
                    int time = TimeUtils.currentTime();

                    // 将对方发来的未读消息标记为已读，并通知服务器
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                        FileUtils.getDatabasePath(AppConfig.userSession.userName), null);

                    List<Integer> list = new ArrayList<Integer>(); // serverid列表。
                    // Collects the server ids of received rows from this peer that are still
                    // unread, oldest first.
                    Cursor c = db.rawQuery(
                        "SELECT [serverid] FROM [sl_message] WHERE [uid]=" + ChatActivity.this.item.contact.info.userId
                            + " AND [recvflag]=1 AND [readed]=0 ORDER BY [time] ASC",
                        null);
                    boolean hasUnread = false; // 是否存在未读消息
                    while (c.moveToNext())
                    {
                        hasUnread = true;
                        try
                        {
                            // A failure on one row is printed and skipped, so the remaining ids
                            // are still collected.
                            list.add(c.getInt(c.getColumnIndex("serverid")));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    if (hasUnread)
                    {
                        // The update uses the same conditions as the select, so the rows counted
                        // above are the ones set to read.
                        db.execSQL("UPDATE [sl_message] SET [readed]=1 WHERE [uid]="
                            + ChatActivity.this.item.contact.info.userId + " AND [recvflag]=1 AND [readed]=0");

                        // The ids are joined with commas and no trailing comma: [101, 102, 105]
                        // gives "101,102,105".
                        String ids = "";
                        for (int i = 0; i < list.size(); i++)
                        {
                            ids += list.get(i);
                            if (i < list.size() - 1) ids += ",";
                        }

                        // One receipt covers every collected id, sent with this peer's id and the
                        // captured time.
                        ChatService.getInstance(ChatActivity.this.context).sendReadedMessage(
                            ChatActivity.this.item.contact.info.userId, time, ids);
                    }
                    c.close();
                    db.close();
                }
            }.start();
        }
        catch (Exception e)
        {
            // A failure while reading is logged and the thread is not started if it happened
            // first; the list may then be empty or partly filled.
            Log.i("tt", "读取数据库异常！！" + e);
            e.printStackTrace();
        }

        // The base refresh runs in every case, after the read and the thread start.
        super.refreshList();
    }

    /**
     * 加载更多的数据
     */
    @Override
    public boolean canLoadMore()
    {
        try
        {
            // The per-user database is opened per call and closed at the end when no exception
            // occurs.
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
            // Paging skips the newest rows already shown, so with 20 shown it reads rows 21 to 30
            // counted from the newest; messages sent, received or deleted since the chat opened
            // count too, so none is shown twice or skipped.
            Cursor cursor = db.rawQuery("SELECT * FROM [sl_message] WHERE [uid]="
                + this.item.contact.info.userId + " ORDER BY time DESC limit "
                + 10 + " OFFSET " + this.messages.size(), null);

            // n counts the rows added by this call and decides the return value.
            int n = 0;
            while (cursor.moveToNext())
            {
                ChatRecord message = new ChatRecord();
                // Unlike refreshList, serverid is not read here, so older records keep the version
                // value set by new ChatRecord.
                message.timestamp = cursor.getInt(cursor.getColumnIndex("id"));
                message.msgId = cursor.getInt(cursor.getColumnIndex("uid"));
                message.groupId = cursor.getInt(cursor.getColumnIndex("msgtype")); // 消息类型
                message.content = cursor.getString(cursor.getColumnIndex("content"));
                message.rank = cursor.getInt(cursor.getColumnIndex("time")); // 时间
                message.readable = (cursor.getInt(cursor.getColumnIndex("recvflag")) == 1) ? true : false;
                message.isRead = (cursor.getInt(cursor.getColumnIndex("readed")) == 1)
                    ? true : false;
                // 消息扩展标识
                message.extra.dealFlag = cursor.getInt(cursor.getColumnIndex("dealflag"));
                // 消息扩展内容【红包id】
                message.extra.dealId = cursor.getString(cursor.getColumnIndex("dealid"));
                // 消息扩展内容【红包地址】
                message.extra.dealUrl = cursor.getString(cursor.getColumnIndex("dealurl"));
                message.status = cursor.getInt(cursor.getColumnIndex("innermsg"));
                message.clientId = cursor.getInt(cursor.getColumnIndex("recvclientid"));
                message.offset = cursor.getInt(cursor.getColumnIndex("shouldwait"));
                message.remark = cursor.getString(cursor.getColumnIndex("localfile"));
                // Rows arrive newest first and each is inserted at index 0, so the page ends up
                // oldest first in front of the existing ones; a page with times 10 down to 1 ends
                // as 1 to 10.
                this.messages.add(0, message);
                n++;
            }
            cursor.close();
            db.close();

            // Returns true only when at least one row was added; an empty page or any exception
            // returns false.
            if (n > 0)
            {
                this.refreshAdapter();
                // Selecting index n - 1 puts the newest of the added rows at the top, so the view
                // stays near where the user was reading.
                this.chatList.setSelection(n - 1);
                return true;
            }
        }
        catch (Exception e)
        {
            Log.i("tt", "读取数据库异常！！" + e);
        }

        return false;
    }

    /**
     * 发送抢到红包的消息
     * 
     * @param packetId
     */
    protected void sendRedPacketOpenedMessage(String packetId)
    {
        // The local text names the peer by nickname, from the current user's point of view.
        String msgContent = "您领取了" + ChatActivity.this.item.contact.info.nickName + "的红包";

        ChatRecord msg = new ChatRecord();
        msg.rank = TimeUtils.currentTime();
        msg.content = msgContent;
        msg.msgId = this.item.contact.info.userId;
        msg.readable = false;
        msg.groupId = MessageType.RED_PACKET_OPENED_MSG.getCode();
        msg.isRead = false;
        msg.extra.dealId = packetId;
        msg.extra.dealFlag = TeamNotifyType.RPOPENED.getCode();
        // status is 1 here, while the other builders in this class use 0.
        msg.status = 1;

        int msgId = MessageStore.getInstance(this.context).insertContactMessage(msg); // 插入消息记录
        if (msgId > 0)
        {
            msg.timestamp = msgId;
            // A copy is sent, made after timestamp is set, with wording from the peer's side
            // naming the current user; the stored and broadcast record keeps the local wording.
            ChatRecord peerCopy = msg.copy();
            peerCopy.content = AppConfig.userSession.userName + "领取了您的红包";
            ChatService.getInstance(this.context).sendChatMessage(peerCopy); // 发送消息

            Intent intent = new Intent("com.obvovik.ttstorage.COMMON_OBJECT_ACTION");
            intent.putExtra("object", msg);
            this.context.sendBroadcast(intent);
        }
        // The record is appended whether or not the insert succeeded, and regardless of loading.
        this.messages.add(msg);
        this.refreshAdapter();
        this.chatList.setSelection(this.chatList.getCount() - 1);
    }

    /**
     * 标记一条消息为已抢状态
     */
    public void markRedPacketOpened(int position, String packetId)
    {
        // The in-memory record is found by position and the stored one by packet id; both are
        // updated so the adapter shows it opened now and a reload keeps it opened.
        this.messages.get(position).extra.dealFlag = TeamNotifyType.RPOPENED.getCode();
        MessageStore.getInstance(this.context).markRedPacketOpenedById(packetId);
    }

    @Override
    protected void onRedPacket(Object object)
    {
        // Only a red packet to this chat's peer is shown here; one sent to another contact is not.
        if (object instanceof ChatRecord
            && ((ChatRecord) object).msgId == this.item.contact.info.userId)
        {
            // The record is appended and redrawn without scrolling to the bottom.
            ChatRecord msg = (ChatRecord) object;
            this.messages.add(msg);
            this.refreshAdapter();
        }
    }

    @Override
    protected void onChatReceived(Object object)
    {
        // Only array payloads are handled. Only records from this peer are shown, scrolled to,
        // marked read and receipted (a receipt names this peer, so another sender's server id
        // has no place in it); the refresh broadcast runs for every record in the array.
        if (object.getClass().isArray())
        {
            for (Object obj : (Object[]) object)
            {
                if (obj instanceof ChatRecord)
                {
                    ChatRecord msg = (ChatRecord) obj;

                    if (msg.msgId == this.item.contact.info.userId)
                    // 对方用户id
                    {
                        // Each matching record is appended and the list is redrawn and scrolled to
                        // the bottom.
                        this.messages.add(msg);
                        this.refreshAdapter();

                        this.scrollToBottom(); // 滚动到底部

                        // For every matching record a database connection is opened and all unread
                        // received rows from this peer are marked read, not just this record.
                        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                            FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
                        // 将当前联系人发来的未读消息标记为已读。
                        db.execSQL("UPDATE [sl_message] SET [readed]=1 WHERE [uid]="
                            + this.item.contact.info.userId + " AND [recvflag]=1 AND [readed]=0");
                        db.close();
                        // 通知服务器消息已读
                        ChatService.getInstance(this.context).sendReadedMessage(
                            this.item.contact.info.userId, msg.rank, String.valueOf(msg.version));
                    }

                    // 通知刷新列表

                    Intent intent = new Intent("com.obvovik.ttstorage.COMMON_STRING_ACTION");
                    intent.putExtra("message", "refresh");
                    this.context.sendBroadcast(intent);
                }
            }
        }
    }

    @Override
    protected void onSendResult(Object object)
    {
        if (object instanceof ChatRecord)
        {
            // 网络反馈查看了消息体状态
            ChatRecord svrMsg = (ChatRecord) object;

            // The loop stops at the first match, so at most one local record changes per reply.
            for (ChatRecord locMsg : this.messages)
            {
                // The server reply is matched by local row id (timestamp) against its clientId.
                // Only a message that was sent and is not yet flagged gets isRead set, and only
                // the first match.
                if (locMsg.timestamp == svrMsg.clientId && !locMsg.readable
                    && !locMsg.isRead)
                {
                    locMsg.isRead = true;
                    break;
                }
            }

            // The adapter is refreshed even when no local record matched.
            this.refreshAdapter();
        }
    }

    @Override
    protected void onCommonObject(Object object)
    {
        // Contact updates apply only to contact chats, and only when the contact is this chat's
        // peer.
        if (object instanceof ContactItem && this.item.type == ChatType.CONTACT.getCode())
        {
            ContactItem contact = (ContactItem) object;
            if (contact.info.userId == this.item.contact.info.userId)
            {
                // The incoming contact takes on this screen's display name and avatar, replacing
                // the values it arrived with.
                contact.info.displayName = this.item.contact.info.displayName;
                contact.avatar = this.item.contact.avatar;

                if (contact.info == null)
                {
                    contact.info = this.item.contact.info;
                }

                // When the incoming company id is 0 or less, the current company is kept.
                if (contact.info.company.companyId <= 0)
                {
                    contact.info.company = this.item.contact.info.company;
                }

                // Later sends read userId from this object, so the replacement affects every
                // message built after it.
                this.item.contact = contact;
                this.refreshAdapter();
            }
        }
    }
}
