/*
 * Keeps one TCP connection to the chat server for the logged-in user: it logs in, downloads and
 * stores pushed chat messages, sends chat and read receipts, and retries unacknowledged messages
 * and pending file uploads. startConnect starts a ChatReceiveThread, which connects and posts
 * connectedWhat to the handler; the handler then sends the login header and starts the 10 s
 * heartbeat timer and the 4 s resend timer. The reader splits incoming bytes into frames on byte 3
 * and posts each one to the handler, and handleServerData picks its branch from the shared state
 * field. The socket, state, sending, socketClosed and the counters are read and written by the
 * reader, the send threads, both timers and the handler thread. userInfo must be set, through
 * setUserInfo or loadUserInfo, before startConnect, because every packet header is built from it.
 */
package com.obvovik.ttstorage.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.obvovik.ttstorage.Base.ContactItem;
import com.obvovik.ttstorage.Services.TTReceiver;
import com.obvovik.ttstorage.Utils.LoginInfoHelper;
import com.obvovik.ttstorage.cache.ContactDatabase;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ChatRecord;
import com.obvovik.ttstorage.constants.CompositePacket;
import com.obvovik.ttstorage.constants.ExtendedInfo;
import com.obvovik.ttstorage.constants.ContactRelation;
import com.obvovik.ttstorage.constants.FixedHeader;
import com.obvovik.ttstorage.constants.Flags;
import com.obvovik.ttstorage.constants.MessageType;
import com.obvovik.ttstorage.constants.SyncOperation;
import com.obvovik.ttstorage.constants.TeamNotifyType;
import com.obvovik.ttstorage.constants.UserInfo;
import com.obvovik.ttstorage.ttapplication;
import com.obvovik.utils.Utils.ByteUtils;
import com.obvovik.utils.Utils.BitmapUtils;
import com.obvovik.utils.Utils.FileUtils;
import com.obvovik.utils.Utils.FileHelper;
import com.obvovik.utils.Utils.LogUtils;
import com.obvovik.utils.Utils.NetworkUtils;
import com.obvovik.utils.Utils.TimeUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天模块 public method: <br/>
 * <li>void reconnect() 聊天重连</li>
 * <li>void stopChat() 停止聊天</li>
 * <li>void startConnect() 初始化聊天模块</li>
 * <li>boolean sendChatMessage() 发送聊天消息</li>
 */
public class ChatService
{
    /**
     * Created on the first getInstance call and kept from then on.
     */
    private static ChatService instance = null;

    /**
     * Returns the shared instance; only the context passed on the first call is kept, and later
     * ctx arguments are ignored. The constructor is public, so instances built directly are
     * separate from this one.
     */
    public static ChatService getInstance(Context ctx)
    {
        if (instance == null)
            instance = new ChatService(ctx);
        return instance;
    }

    private Context       context        = null;
    private Socket        socket         = null;
    /**
     * The current reader thread; it also holds the output stream that send() writes to, so every
     * outgoing packet goes through it.
     */
    private ChatReceiveThread receiveThread = null;

    /**
     * Supplies name and passwordHash for every packet header, and version for the login header;
     * the heartbeat task reads it on each tick.
     */
    private UserInfo userInfo         = null;
    /**
     * Raised after each heartbeat is sent and set back to 0 by any echo and by a successful
     * connect; a value above 0 at the next tick means the previous heartbeat got no echo.
     */
    private int      heartbeatMissCount = 0;       // 心跳包发送，初始值为0
    /**
     * Set back to 0 by every successful connect.
     */
    public int      reconnectCount   =
            0;       // 断线时的重连次数，连接成功后恢复为0
    /**
     * Set around building and handing off each packet, and the heartbeat skips its tick while it
     * is true; the actual write happens later on a ChatSendThread, so the flag does not cover it.
     */
    public boolean sending        = false;     // 是否正在发送数据,避免同时间2条数据一起发送
    /**
     * Which answer is awaited: VERIFYUSERDATA after verifyUser or a stop, DOWNCHATDATA after the
     * download request or a msgok, SENDCHATDATA after sendChatMessage, SENDREADEDDATA after
     * sendReadedMessage; handleServerData branches on it.
     */
    public int      state          =
            MessageType.VERIFYUSERDATA.getCode(); // 通讯的状态，进行验证，下载，或是发送欲发送的数据
    /**
     * Cleared by startConnect and connect, and set by stopChat, closeSocket and the handler's
     * default branch.
     */
    public boolean  socketClosed   = true;        // socket:是否被关闭,等待重新连接
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    public void setUserInfo(UserInfo user)
    {
        this.userInfo = user;
    }

    public UserInfo getUserInfo()
    {
        return this.userInfo;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////

    private Timer heartbeatTimer = null;
    /**
     * Runs the 4 s resend and upload check; nulled on stop so the next connection schedules a new
     * one.
     */
    private Timer sendCheckTimer = null;
    /**
     * Partial wake lock taken when startConnect starts a reader; replaced by the next such start
     * and released by stopChat.
     */
    PowerManager.WakeLock wakeLock = null;

    /**
     * Only stores the context; nothing connects until startConnect.
     */
    public ChatService(Context ctx)
    {
        context = ctx;
    }

    /**
     * Socket.isConnected stays true once the socket has connected, also after close, so a socket
     * closed by closeSocket (which keeps the reference) still reports true; only stopChat and
     * connect null the field.
     */
    public boolean isSocketConnected()
    {
        if (socket != null)
        {
            return socket.isConnected();
        }
        return false;
    }

    /**
     * Does nothing while socketClosed is false; with no network (type 0 or -1) it only broadcasts
     * NETWORK_NOT_CONNECT and leaves socketClosed set, so a later call can try again.
     */
    public void reconnect()
    {
        if (socketClosed == true)
        {
            try
            {
                // 先要检查网络，0、-1 视为没有网络
                int netType = NetworkUtils.getNetworkType(context);
                if(netType == 0 || netType == -1){
                	Intent intent = new Intent("com.obvovik.ttstorage.NETWORK_NOT_CONNECT");
                    context.sendBroadcast(intent);
                    return;
                }
                if (Flags.logEnabled)
                	  LogUtils.e("tt", "重启聊天socket！" + socketClosed);
  
                // connect sets this back to 0 on success, so it counts tries since the last good
                // connection.
                reconnectCount++;
                // 立刻进行连接
                this.startConnect();
                
            }
            catch (Exception e)
            {
                Log.i("tt", "重启聊天socket失败！");
                e.printStackTrace();
            }
        }
        else
        {
            // socketClosed is false, so a connection is running or being set up and no new one is
            // started.
            Log.w("tt", "聊天socket没有关闭，正在正常运行中...");
        }
    }



    /**
     * Nulls the socket, so both the read loop (read returning -1) and the handler's default branch
     * see a null socket and do not reconnect. It also releases the wake lock taken in
     * startConnect.
     */
    public void stopChat()
    {
    	 if(Flags.logEnabled)LogUtils.e("tt", "开始停止聊天服务stopChat！！！");
        try
        {
            if (socket != null)
            {
                // Closing makes the reader's blocked read end; socket is nulled next, which the
                // reader and the handler's default branch read as a deliberate stop.
                socket.close();
                socket = null;
            }
        }
        catch (IOException e)
        {
            Log.e("tt", "关闭聊天socket失败！");
            e.printStackTrace();
        }

        try
        {
            if (heartbeatTimer != null)
            {
                // A cancelled Timer cannot schedule again, so the field is nulled and
                // startHeartbeat builds a fresh timer on the next connection.
                heartbeatTimer.cancel();
                heartbeatTimer = null;
            }
        }
        catch (Exception e)
        {
            Log.e("tt", "停止心跳Timer失败！");
            e.printStackTrace();
        }

        try
        {
            if (sendCheckTimer != null)
            {
                sendCheckTimer.cancel();
                sendCheckTimer = null;
            }
        }
        catch (Exception e)
        {
            Log.i("tt", "停止发送成功检测Timer失败！");
            e.printStackTrace();
        }

        // The reader ends on the socket closed above: wait for it, so that a reconnect right after
        // this (a log-in) starts a new reader instead of finding this one still alive.
        try
        {
            // The reader itself reaches stopChat when connect gives up; joining itself would only
            // wait out the timeout, so that case is skipped.
            if (receiveThread != null && receiveThread != Thread.currentThread())
            {
                receiveThread.join(1000);
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // The reader's null-socket branch sees this after its 2 s sleep and ends instead of
        // reconnecting.
        this.socketClosed = true;
        // Reset so the next connection starts by awaiting the login answer.
        this.state = MessageType.VERIFYUSERDATA.getCode();
        
        if(wakeLock != null){
        	wakeLock.release();
        	wakeLock = null;
        }
        

    }

    /**
     * Same teardown as stopChat, but the socket reference stays non-null and the wake lock is
     * kept, so the handler's default branch and the send methods still find a socket and reconnect
     * or send.
     */
    public void closeSocket()
    {
    	 if(Flags.logEnabled)LogUtils.e("tt", "开始停止聊天服务closeSocket！！！");
        try
        {
            if (socket != null)
            {
                socket.close();
            }
        }
        catch (IOException e)
        {
            Log.e("tt", "关闭聊天socket失败！");
            e.printStackTrace();
        }

        try
        {
            if (heartbeatTimer != null)
            {
                heartbeatTimer.cancel();
                heartbeatTimer = null;
            }
        }
        catch (Exception e)
        {
            Log.e("tt", "停止心跳Timer失败！");
            e.printStackTrace();
        }

        try
        {
            if (sendCheckTimer != null)
            {
                sendCheckTimer.cancel();
                sendCheckTimer = null;
            }
        }
        catch (Exception e)
        {
            Log.e("tt", "停止发送成功检测Timer失败！");
            e.printStackTrace();
        }

        // Set after the timers are cancelled; reconnect acts only while this is true.
        this.socketClosed = true;
        this.state = MessageType.VERIFYUSERDATA.getCode();

    }

    /**
     * Returns at once; the reader thread performs the blocking connect and then the read loop.
     */
    public void startConnect()
    {
        // 在接收线程中异步建立连接
        this.sending = false;
        // Cleared before the reader starts, so its null-socket branch keeps retrying rather than
        // ending.
        this.socketClosed = false;
        // A new receive thread, and with it a new wake lock in place of the old one, is started
        // only when no receive thread is alive, or when the receive thread itself asks for it as
        // it ends. Otherwise this call only resets sending and socketClosed.
        if(receiveThread==null || !receiveThread.isAlive() || receiveThread == Thread.currentThread()){
            receiveThread = new ChatReceiveThread();
            receiveThread.start();
            
            // The field is about to be overwritten, so the previous lock is released first.
            if(wakeLock != null){
                wakeLock.release();
            }
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE); 
    		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TTChatModule"); 
    		wakeLock.acquire();
        }
       

    }

    // 发送心跳包目的是：确定连接真的处于断线的情况下，调用connect()
    private void startHeartbeat()
    {
        // Scheduled once per connection; later connectedWhat messages while the timer exists do
        // not add a second schedule.
        if (heartbeatTimer == null)
        {
            heartbeatTimer = new Timer();
            scheduleHeartbeat();
        }
    }
    
    private void scheduleHeartbeat(){
        // First run at once, then every 10000 ms on the timer's own thread.
        heartbeatTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                try
                {
                    FixedHeader header = new FixedHeader();
                    // The heartbeat is a bare header with heartbeatPrefix. The receive loop uses
                    // the same prefix and the header length to spot the echo.
                    header.prefix = AppConfig.heartbeatPrefix;
                    // The server checks the same name and passwordHash fields on heartbeats as on
                    // other packets.
                    header.host = userInfo.name;
                    header.path = userInfo.passwordHash;
                    header.id =
                            MessageType.HEART_BEAT_MSG.getCode();

                    // While a packet is being built, the tick neither sends nor counts a miss.
                    if (!sending)
                    {
                        // One unanswered heartbeat is enough: the echo must come back within one
                        // 10 s period. reconnectCount limits how often startConnect is tried here
                        // to 5 times, and closeSocket runs in every case.
                        if (heartbeatMissCount > 0)
                        {
                            if(Flags.logEnabled) LogUtils.e("tt", "收到聊天心跳包回馈超时，掉线了。。startConnect()" + reconnectCount);
                            // Cleared so the new connection starts with no miss pending.
                            heartbeatMissCount = 0;
                            if (reconnectCount < 5)
                            { // 最多尝试5次重连
                                reconnectCount++;
                                startConnect();
                            }

                            // 终止当前的整个socket
                            closeSocket();
                            
                        }
                        else
                        {
                            if(Flags.logEnabled) LogUtils.e("tt", "发送聊天心跳包！");
                            // Handed to a new send thread; the miss count goes up now and only an
                            // echo from the reader brings it back to 0.
                            receiveThread.send(header.toBytes());
                            heartbeatMissCount++;
                        }
                    }
                    else
                    {
                        if(Flags.logEnabled) LogUtils.e("tt", "聊天正忙。。" + state);
                    }
                }
                catch (Exception e)
                {
                	if(Flags.logEnabled) LogUtils.e("tt", "聊天心跳模块出错。。");
                    e.printStackTrace();
                }
            }
        }, 0, 10000);
    }

    // 定时上传待发送的文件，并查询未确认的消息
    private void startSendCheck(){
        if (sendCheckTimer == null){
            sendCheckTimer = new Timer();
            scheduleSendCheck();
        }
    }
    
    /**
     * First run at once, then every 4000 ms: each tick uploads at most one pending file and
     * queries at most one unacknowledged message.
     */
    private void scheduleSendCheck(){
    	sendCheckTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // Starts an upload for the oldest pending file row, if any; the returned record is
                // not used here.
                queryUnsentFile();
                // The oldest text row that is unacknowledged, not waiting for a file, and between
                // 2 s and one day old.
                ChatRecord message = queryUnsentMessage();
                if(message != null){
                    // Query parameters from the row: tid is the uid column, type the msgtype, id
                    // the local row id and time the stored time. Row id 42, uid 7, msgtype 1, time
                    // 1000 gives "?tid=7&type=1&id=42&time=1000&ac=<userName>&sb=1".
                    String param = "?tid="+message.msgId+"&type="+message.groupId+"&id="+message.timestamp+"&time="+message.rank+"&ac="+AppConfig.userSession.userName+"&sb=1";
                    // The task gets the handler and the local row id of the message being checked.
                    new NetworkTasks.MessageQueryTask(handler, param, message.timestamp, false).start();
                }
            }

        }, 0, 4000);
    }

    /**
     * 处理接收到的数据（对方上线通知，下载的聊天数据....）
     * 
     * @param data 服务端数据
     */
    private void handleServerData(String data)
    {
        // 返回的处理逻辑，
        // While a send waits for its answer, a message pushed before the answer is handled below as
        // in the download state, not taken for the answer and dropped.
        if (state == MessageType.SENDCHATDATA.getCode()
                && (data.endsWith("</msgok>") || data.endsWith("</msgok>\r\n") || data.endsWith("</msgok>\n")))
        { // 接收信息的回馈，发送的数据返回了。提取此数据中的ID，UID，将本数据标识为已发送
            // Reached only while a chat send is pending and the frame ends with a msgok block,
            // with or without a trailing CRLF or LF.
            Log.i("tt", "content end with </msgok>");
            handleMsgOk(data);

            // 发送完成了，继续下载数据
            state = MessageType.DOWNCHATDATA.getCode();

        }
        else if (state == MessageType.VERIFYUSERDATA.getCode())
        { // 如果当状态是验证用户，正在接收服务器回馈的数据
            // An answer starting with OK means the login was accepted; sendDownloadRequest then
            // moves state to DOWNCHATDATA. Any other answer is dropped and state stays
            // VERIFYUSERDATA, so if the server then closes the link the reader does not reconnect.
            if (data == "OK" || data.startsWith("OK"))
            {
                sendDownloadRequest();
            }
        }
        else
        { // 进行下载数据的状态，接收服务器回馈的数据

        	// Every state other than the two above lands here, SENDREADEDDATA included, and so
        	// does SENDCHATDATA when the frame is not a msgok.
        	Log.i("tt", "聊天最后一位字符为："+(int) data.charAt(data.length() -1 ) );
            // A download or push is a messages block; the three endings accept a frame with no
            // newline, CRLF or LF after it.
            if (data.endsWith("</messages>") || data.endsWith("</messages>\r\n") || data.endsWith("</messages>\n"))
            {
                MessageStore.getInstance(context); // the parse marks opened red packets through the store's instance
                List<ChatRecord> messages = MessageStore.parseChatMessages(data,  "messages");
                // Collects only the records actually inserted; these are the ones broadcast at the
                // end.
                List<ChatRecord> storedMessages = new ArrayList<ChatRecord>();
                
                if (Flags.logEnabled) {
              	  Log.i("tt", "聊天消息列表：" + messages );
              }
                if (messages != null)
                {
                    if(Flags.logEnabled) Log.i("tt", "聊天消息条数：" + messages.size());
                    if (messages.size() > 0)
                    {
                        // msgId holds the sender's uid here and is used for contact lookups.
                        for (ChatRecord message : messages)
                        {
                            MessageStore mstore = MessageStore.getInstance(context);
                            // A positive id means the same message is already stored, so it is
                            // neither inserted, notified nor broadcast.
                            int duplicateId = mstore.findDuplicateContactMessage(message);
                            if (duplicateId > 0){
                            	// skip messages already stored
                            	continue;
                            }
                            // Messages from blacklisted senders are dropped before storage.
                            if(ContactDatabase.getInstance(context).getContactType(message.msgId) == ContactRelation.BLACKLIST.getCode()){
                            	//skip black list message
                            	continue;
                            }
                            // A negative contact type means the sender is not in the contact
                            // store; they are fetched after the message is stored.
                            boolean unknownSender = ContactDatabase.getInstance(context).getContactType(message.msgId) < 0;
                 
                            
                            // The insert's result, the local row id, goes into timestamp, the same
                            // field the send code uses for the local id.
                            message.timestamp = mstore.insertContactMessage(message);
                            storedMessages.add(message);
                            //handle message directly
                            if(message.groupId != MessageType.INNER_CHAT_MSG.getCode() && message.groupId != MessageType.RED_PACKET_OPENED_MSG.getCode()){
	                          	// Hand-built JSON: id is version, userid is msgId, message is the
	                          	// quoted content and posttime is rank. Version 5, msgId 7, content
	                          	// hi, rank 1000 gives
	                          	// {"id":"5","userid":"7","message":"hi","posttime":"1000"}. Only
	                          	// content goes through JSONObject.quote; the other values are put
	                          	// between quotes as they are.
	                          	String json = "{";
	                        	json += "\"id\":";
	                        	json += "\"" + message.version + "\",";
	                        	
	                        	json += "\"userid\":";
	                        	json += "\"" + message.msgId + "\",";
	                        	
	                        	json += "\"message\":";
	                        	// Red packet and forwarded red packet messages show a fixed text
	                        	// instead of their content.
	                        	if(message.groupId==MessageType.RED_PACKET_MSG.getCode() || message.groupId==MessageType.RED_PACKET_TRANSMIT_MSG.getCode()){
	                        		json += "\"您收到了一个消息\",";
	                        	}else{
	                        		json += JSONObject.quote(message.content) + ",";
	                        	}
	                        	
	                        	json += "\"posttime\":";
	                        	json += "\"" + message.rank + "\""; 
	                        	json += "}";
	                        	
	                        	Bundle extras = new Bundle();
	                        	extras.putString("MESSAGE_JSON", json);
	                        	// For an unknown sender the notification waits until fetchSender
	                        	// has stored them, so it can show their name.
	                        	if (unknownSender) fetchSender(message.msgId, extras);
	                        	else TTReceiver.processCustomMessage(context, extras);
	                        	if(Flags.logEnabled) LogUtils.e("dispatch_message",json+"dispatch_message in run");
                            } else if (unknownSender) {
                            	// No notification for these types, but an unknown sender is still
                            	// fetched so the conversation list can show them.
                            	fetchSender(message.msgId, null);
                            }
                            
                        }

                        // Sent whenever the parsed list is non-empty, even if every record was
                        // skipped; the extra is an Object[] of the stored records.
                        Intent intent = new Intent("com.obvovik.ttstorage.CHAT_RECEIVED_ACTION");
                        intent.putExtra("list", storedMessages.toArray());
                        context.sendBroadcast(intent);
                        
                        
                    }
                }

            }else if (data.indexOf("<online ") != -1){
            	Log.i("tt", "收到上下线通知："+data+", curUser id:"+AppConfig.userSession.userId);
            	//offline message from the other client
            	ContactItem statusUser = MessageStore.getInstance(context).parseUserStatusXml(data);
            	// Acts only on a notice about the logged-in user with a positive onlineStatus,
            	// taken as the account coming online on another device: cookies and settings are
            	// cleared, both chat sessions are stopped and online_somewhere is broadcast.
            	if (statusUser != null && statusUser.info.userId == AppConfig.userSession.userId && statusUser.info.onlineStatus > 0){
            		Log.i("tt", "收到上下线通知(自己)："+data);
                    //logout from the other phone
                    if (AppConfig.currentActivity != null){
                        AppConfig.currentActivity = null;
                    }
                    CookieSyncManager.createInstance(context.getApplicationContext());
                    CookieManager.getInstance().removeAllCookie();
                    
                    if(AppConfig.settings!=null){
                    	AppConfig.settings.enabled = false;
                		AppConfig.settings.clear();
                		AppConfig.settings = null;
                	}
                    if(AppConfig.chatSession!=null){
                		AppConfig.chatSession.stopChat();
                	}
                    if(AppConfig.teamChatSession!=null){
                		AppConfig.teamChatSession.stopChat();
                	}
    	
            		Intent intent  = new Intent("com.obvovik.ttstorage.COMMON_STRING_ACTION");
            	    intent.putExtra("message", "online_somewhere");
            	    context.sendBroadcast(intent);
             	}
            	
                
            }
        }
    }

    /**
     * 处理信息的返回码
     * 
     * @param data 服务端返回的msgok数据
     */
    /**
     * Fetches a sender who is not stored (USERDATA_GET stores them as a stranger and announces them,
     * which refreshes the conversation list), then shows the message's notification, if any, which
     * names them.
     */
    private void fetchSender(final int uid, final Bundle extras)
    {
        // Runs on its own thread so the handler thread is not held while exchange runs.
        new Thread()
        {
            @Override
            public void run()
            {
                RequestSender sender = new RequestSender(context);
                sender.setUserInfo(userInfo);
                ExtendedInfo stranger = new ExtendedInfo();
                stranger.userId = uid;
                sender.setUserData(stranger);
                try {
                    // A failed fetch is only logged; the notification below is still shown.
                    sender.exchange(SyncOperation.USERDATA_GET.getCode());
                } catch (Exception e) {
                    LogUtils.e("tt", "sender " + uid + " not fetched: " + e);
                }
                if (extras != null) TTReceiver.processCustomMessage(context, extras);
            }
        }.start();
    }

    /**
     * Matches each echoed record to its local row, marks that row acknowledged with the server's
     * time and id, and broadcasts the record.
     */
    private void handleMsgOk(String data) 
    {
        List<ChatRecord> messages = MessageStore.parseChatMessages(data, "msgok");
        // An empty or unparsable msgok returns before the database is opened.
        if (messages == null || messages.size() <= 0)
            return;

        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
        // One intent serves every record; putExtra replaces "object" each time, so each broadcast
        // carries the current record.
        Intent intent = new Intent("com.obvovik.ttstorage.CHAT_SEND_RESULT_RECEIVED_ACTION");
        for (ChatRecord message : messages)
        {
            // Picks the oldest unacknowledged row (recvflag=0, readed=0) whose uid, id and msgtype
            // match the echoed record; clientId is compared with [id].
            String sql =
                    "SELECT [id] FROM [sl_message] WHERE [uid]=" + message.msgId + " AND [id]=" + message.clientId + " AND [msgtype]=" + message.groupId + " AND [recvflag]=0 AND [readed]=0 ORDER BY [time] ASC limit 1";
            if(Flags.logEnabled) Log.i("tt", "msgok get msgid sql:" + sql);
            
            int msg_id = -1;
            // Values are placed straight into the SQL, so the matching depends on msgId, clientId
            // and groupId being ints.
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToNext())
            {
                msg_id = cursor.getInt(cursor.getColumnIndex("id"));
            }
            cursor.close();
            
            if(Flags.logEnabled) Log.i("tt", "msgok get msgid:" + msg_id);

            // 得到了消息服务器的ID,应该与安卓自己的ID不同
            if (msg_id > 0)
            {
                // 标识服务器收到,并更新本地数据库的站内ID和时间
                db.execSQL("UPDATE [sl_message] SET [readed]=1,[time]=" + message.rank + ", [serverid]=" + message.version + " WHERE [id]=" + msg_id);

                // 这个就是android id
                message.timestamp = msg_id;
                intent.putExtra("object", message);
                context.sendBroadcast(intent);
            }
        }

        // Closed after the loop; an exception inside the loop leaves the database open and
        // propagates to the handler thread.
        db.close();
    }

    /**
     * 发送已读的信息
     * 
     * @param uid 用户ID
     * @param time 时间
     * @param content 内容
     */
    public void sendReadedMessage(int uid, int time, String content){
        // Without a socket the call does nothing and sends nothing.
        if (socket != null)
        {
            this.sending = true;
            // The header id is the state code, so the server reads the packet as a read receipt;
            // uid, time and content go in the body.
            this.state = MessageType.SENDREADEDDATA.getCode();
            CompositePacket sendPacket = new CompositePacket();
            sendPacket.header.prefix = AppConfig.msgPrefix;
            sendPacket.header.host = userInfo.name;
            sendPacket.header.path = userInfo.passwordHash;
            sendPacket.header.id = state;
            sendPacket.body = new ChatRecord();
            sendPacket.body.msgId = uid;
            sendPacket.body.rank = time;
            sendPacket.body.content = content;
            
            try
            {
                Log.i("tt", "发送聊天已读消息");
                receiveThread.send(sendPacket.toBytes());
            }
            catch (IOException e)
            {
                Log.i("tt", "发送聊天已读消息失败了：" + uid);
                e.printStackTrace();
            }
            // Cleared as soon as the packet is handed to the send thread, not when it is written.
            this.sending = false;
        }
    }

    /**
     * 发送指定的消息
     * 
     * @param message 要发送的消息
     * @return socket存在并已发送时返回true
     */
    public boolean sendChatMessage(ChatRecord message)
    {
        // Returns true whenever a socket exists, even if the write later fails, because the write
        // happens on a separate send thread; the IOException here only covers building the bytes.
        if (socket != null)
        {
            this.sending = true;
            // Set before sending, so the next msgok frame is taken as this message's answer.
            this.state = MessageType.SENDCHATDATA.getCode();
            CompositePacket sendPacket = new CompositePacket();
            sendPacket.header.prefix = AppConfig.msgPrefix;
            sendPacket.header.host = userInfo.name;
            sendPacket.header.path = userInfo.passwordHash;
            sendPacket.header.id = state;
            sendPacket.body = message;
            try
            {
            	Log.i("tt", "发送聊天消息");
                receiveThread.send(sendPacket.toBytes());
            }
            catch (IOException e)
            {
            	if(Flags.logEnabled) LogUtils.e("tt", "发送聊天消息失败了："+e.toString()+ "=>"+message.content);
                e.printStackTrace();
            }
            this.sending = false;
            return true;
        }
        return false;
    }

    /**
     * 发送下载消息的请求。
     */
    private void sendDownloadRequest(){
        // A bare header whose id is DOWNCHATDATA; the server answers with a messages block.
        if (socket != null)
        {
            this.sending = true;

            this.state = MessageType.DOWNCHATDATA.getCode();
            CompositePacket sendPacket = new CompositePacket();
            sendPacket.header.prefix = AppConfig.msgPrefix;
            sendPacket.header.host = userInfo.name;
            sendPacket.header.path = userInfo.passwordHash;
            sendPacket.header.id = state;
            try
            {
            	Log.i("tt", "发送下载聊天数据请求");
                receiveThread.send(sendPacket.header.toBytes());
            }
            catch (Exception e)
            {
                Log.i("tt", "发送下载聊天数据请求失败了：");
                e.printStackTrace();
            }
            this.sending = false;
        }
    }

    /**
     * 发送个人配置信息(验证) 验证性的数据
     */
    private void verifyUser(){
        // Login packet: a bare header whose id is userInfo.version rather than a message type
        // code, with state set to VERIFYUSERDATA so an OK answer starts the download.
        if (socket != null)
        {
            this.sending = true;

            this.state = MessageType.VERIFYUSERDATA.getCode();
            CompositePacket sendPacket = new CompositePacket();
            sendPacket.header.prefix = AppConfig.msgPrefix;
            sendPacket.header.host = userInfo.name;
            sendPacket.header.path = userInfo.passwordHash;
            sendPacket.header.id = userInfo.version;
            if(Flags.logEnabled) LogUtils.e("tt", "verifyUser:"+sendPacket.header.host+","+sendPacket.header.path);
            if(Flags.logEnabled) LogUtils.e("tt", "verifyUser:"+ByteUtils.toHex(sendPacket.header.toBytes()));

            // Without a try block, an exception here propagates to the handler and stops the
            // timers from starting in the connectedWhat case.
            receiveThread.send(sendPacket.header.toBytes());
            this.sending = false;
        }
    }

    /**
     * 发送socket指令的独立线程
     */
    public class ChatSendThread extends Thread
    {
        /**
         * The encoded packet bytes, written in a single call.
         */
        private byte[]       data         = null;
        private OutputStream outputStream = null;

        /**
         * The stream is the one the reader held when send() was called, so the write goes to the
         * connection current at that moment.
         */
        public ChatSendThread(byte[] msg, OutputStream stream)
        {
            this.data = msg;
            this.outputStream = stream;
        }

        @Override
        public void run()
        {
        	if(Flags.logEnabled) LogUtils.e("tt", "start ChatSendThread");
            try
            {
                // Writes only while the socket field is set; otherwise it reconnects on this
                // thread, retrying every 2 s up to connect's limit, and these bytes are not sent.
                if (socket != null)
                {
                    outputStream.write(data);
                }
                else
                {
                    if(Flags.logEnabled) LogUtils.e("tt", "聊天服务连接不正确！ connect()");
                    receiveThread.connect();
                }
            }
            catch (Exception e)
            {
                // A failed write is only logged; a dead link is found later by the heartbeat or
                // the reader.
                Log.i("tt", "聊天服务数据发送失败！！" + state + e.toString());
                e.printStackTrace();
            }
            finally
            {
                Log.i("tt", "聊天服务数据发送完毕");
            }
        }

    }
    /**
     * 接收socket指令的独立线程
     */
    public class ChatReceiveThread extends Thread{
        /**
         * Wrapped around the current socket's input; replaced on every connect.
         */
        private BufferedInputStream inputStream = null;
        /**
         * Read by send() for each packet; replaced on every connect.
         */
        private OutputStream outputStream = null;
        /**
         * Raised by every connect call and cleared only by a whole-frame heartbeat echo; once
         * above 5, a failed connect calls stopChat instead of retrying.
         */
        private int connectAttempts = 0;
        
        /**
         * Replaces any existing socket with a new one, posts connectedWhat on success and retries
         * itself after 2 s on failure. It only broadcasts the network state and, unlike reconnect,
         * tries even with no network.
         */
        public void connect(){
            try
            {
                // 先要检查网络，0、-1 视为没有网络
                int netType = NetworkUtils.getNetworkType(context);
                if(netType == 0 || netType == -1){
                    Intent intent = new Intent("com.obvovik.ttstorage.NETWORK_NOT_CONNECT");
                    context.sendBroadcast(intent);
                }else{
                    Intent intent = new Intent("com.obvovik.ttstorage.MESSAGE_RRESHEN_CONNECT_START");
                    context.sendBroadcast(intent);
                }   
                
                if (socket != null)
                { // 关闭当前的连接
                    socket.close();
                    socket = null;
                }
                
                if (inputStream != null)
                { // 关闭当前的连接
                    inputStream.close();
                    inputStream = null;
                }
                
                connectAttempts++;

                // Blocks until the TCP connection is made or fails.
                socket = new Socket(AppConfig.imServerHost, AppConfig.chatServerPort);
                socket.setKeepAlive(true);
                // 30s读超时
                socket.setSoTimeout(30000);
                inputStream = new BufferedInputStream(new DataInputStream(socket.getInputStream()));
                outputStream = socket.getOutputStream();
                
                // Posting connectedWhat moves verifyUser and the timer start-up onto the handler's
                // thread instead of doing them on this socket thread.
                Message message = new Message();
                message.what = connectedWhat;
                message.obj="连接成功";
                handler.sendMessage(message);
                // Set after posting connectedWhat, so the handler may already be sending by the
                // time these are cleared.
                sending = false;
                // 已经连接成功，重置计数
                reconnectCount = 0;
                heartbeatMissCount = 0;
                socketClosed = false;
            }
            catch (UnknownHostException e)
            {
            	LogUtils.e("tt", "聊天连接错误UnknownHostException 重新获取:"+e.toString());
                try
                {
                    // Each failure waits 2 s and calls connect again on the same thread. This is
                    // the receive thread when called from run, or the send thread when called from
                    // ChatSendThread. connectAttempts is only cleared by a heartbeat echo, so
                    // there are at most 6 attempts (about 10 s of waiting) before stopChat.
                    if (connectAttempts > 5)
                    {
                        stopChat();
                    }
                    else
                    {
                        Thread.sleep(2000); // 等待2秒钟，然后尝试再次连接
                        connect();
                    }
                }
                catch (InterruptedException e1)
                {
                    e1.printStackTrace();
                }
            }
            catch (IOException e)
            {
            	LogUtils.e("tt", connectAttempts+"聊天连接服务器io错误" + e.toString());
 
                try
                {
                    // Same retry rule as for an unknown host: up to 6 nested attempts, then
                    // stopChat.
                    if (connectAttempts > 5)
                    {
                        stopChat();
                    }
                    else
                    {
                        Thread.sleep(2000); // 等待2秒钟，然后尝试再次连接
                        connect();
                    }
                }
                catch (InterruptedException e1)
                {
                    e1.printStackTrace();
                }
            }
            catch (Exception e){
            	LogUtils.e("tt", connectAttempts+"聊天连接服务器错误Exception" + e.toString());
                try
                {
                    // Any other failure, SecurityException included, follows the same retry rule.
                    if (connectAttempts > 5)
                    {
                        stopChat();
                    }
                    else
                    {
                        Thread.sleep(2000); // 等待2秒钟，然后尝试再次连接
                        connect();
                    }
                }
                catch (InterruptedException e1)
                {
                    e1.printStackTrace();
                }
            }
        }
        
        /**
         * Each call starts its own thread, so two quick sends are not guaranteed to be written in
         * call order.
         */
        public void send(byte[] data){
            new ChatSendThread(data, outputStream).start();
        }
        
        @Override
        public void run(){
            if(Flags.logEnabled)LogUtils.e("tt", "start thread --> connect()");
            // 使用conect()方法，可以进行循环接收数据
            this.connect();
            
            try{
                // Collects the bytes of one frame; cleared at the start of each pass.
                ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
                int size = 0;
                byte[] buffer = new byte[40960];
                
                // Set to false to end both loops and with them the thread.
                boolean renew = true;
                while (renew){
                    // 连接中的socket状态
                    bytestream.reset();
                    if (socket != null)
                    { // 当socket不为空时，开始接收数据
                        // 以0x03表示结束
                        while (renew)
                        {
                            // Blocks for up to 30 s; data, end of stream or an exception ends the
                            // wait.
                            size = inputStream.read(buffer);
                            if (size > -1)
                            {
                                // 有数据内容发回来了
                                if (buffer[size - 1] == 3)
                                { // 结束符号
                                    size = size - 1;
                                    bytestream.write(buffer, 0, size);
                                    if(Flags.logEnabled) LogUtils.e("tt", "聊天收到结束符号了！");
                                    break;
                                }else{
                                    bytestream.write(buffer, 0, size);
                                }
                            }
                            else
                            {
                                // The socket was nulled by stopChat, a deliberate stop, so no
                                // reconnect is made.
                                if (socket == null)
                                {// 主动断开，不需要再进行重连
                                    
                                    if(Flags.logEnabled) LogUtils.e("tt", "聊天连接主动断开！返回的是：" + size);
                                }
                                else
                                {
                                    if(Flags.logEnabled) LogUtils.e("tt", "startConnect() 聊天远程服务器连接跳出！返回的是：" + size);
                                    reconnectCount++;
                                    // Read before closeSocket, which resets state to
                                    // VERIFYUSERDATA and would otherwise hide whether the login
                                    // had already gone through.
                                    boolean verified = state != MessageType.VERIFYUSERDATA.getCode();
                                    closeSocket();
                                    if (verified)
                                    { // a link the server refused at log-in stays down
                                        startConnect();
                                    }
                                }
                                // This reader ends; startConnect called from this thread counts as
                                // no live reader and starts a new one.
                                renew = false;
                                continue;
                            }
                        }

                        // The server's text is decoded as GB2312.
                        String msg = new String(bytestream.toByteArray(), "GB2312");
                        if(Flags.logEnabled) LogUtils.e("tt", "收到的聊天服务端内容-1:" + msg + "\r\n" + ByteUtils.toHex(bytestream.toByteArray()));
                        // A frame exactly as long as a FixedHeader and starting with
                        // heartbeatPrefix is taken as the heartbeat echo (startHeartbeat sends
                        // this shape). Only this whole-frame path also clears connectAttempts; an
                        // echo found by the split below clears only heartbeatMissCount.
                        if (bytestream.size() == FixedHeader.getByteLength() && msg.startsWith(AppConfig.heartbeatPrefix))
                        {
                            if(Flags.logEnabled) LogUtils.e("tt", "收到聊天心跳包确认，谢天谢地，我还活着。。");
                            heartbeatMissCount = 0;
                            connectAttempts = 0; // 正常心跳后清0
                            // A heartbeat echo goes no further; the next frame is read.
                            continue;
                        }
                        else
                        {
                            // Splits on every byte 3 except one preceded by -25 (0xE7) at i>1,
                            // skips a single 0 after a terminator and keeps trailing bytes as a
                            // last part. [A,B,3,0,C] gives [A,B] and [C]; [A,0xE7,3] gives one
                            // part with the 3 kept.
                            byte[] byte_buffer = bytestream.toByteArray();
                            ByteArrayOutputStream temp_stream = new ByteArrayOutputStream();
                            List<byte[]> listdata = new ArrayList<byte[]>();
                            for (int i = 0; i < byte_buffer.length; i++)
                            {
                                if (byte_buffer[i] == 3)
                                { // 结束符号,拆分粘包
                                    if (i > 1 && byte_buffer[i - 1] == -25){
                                        // 前一字节为-25[0xE7]时按普通数据写入
                                        temp_stream.write(byte_buffer[i]);
                                        continue;
                                    }
                                    listdata.add(temp_stream.toByteArray());
                                    temp_stream.reset();

                                    if (i < byte_buffer.length - 1 && byte_buffer[i + 1] == 0)
                                    { // 跳过结束符号后面的0
                                        i = i + 1;
                                    }
                                }
                                else
                                {
                                    temp_stream.write(byte_buffer[i]);
                                }
                                if (i == byte_buffer.length - 1)
                                { // 结束，保留剩余的数据
                                    if (temp_stream.size() > 0)
                                    {
                                        listdata.add(temp_stream.toByteArray());
                                    }

                                }
                            }
                            for (byte[] content : listdata){
                                String msgStr = new String(content, "GB2312");
                                if(Flags.logEnabled) LogUtils.e("tt", "收到的聊天服务端内容:"+ByteUtils.toHex(content));
                                if(Flags.logEnabled) LogUtils.e("tt", "处理粘包后得到的内容："+content.length+","+FixedHeader.getByteLength()+":"+msgStr);
                                // An echo found inside a split frame clears only the miss count.
                                if (content.length == FixedHeader.getByteLength() && msgStr.startsWith(AppConfig.heartbeatPrefix))
                                {
                                    if(Flags.logEnabled) LogUtils.e("tt", "收到聊天心跳包确认，谢天谢地，我还活着。。");
                                    heartbeatMissCount = 0;
                                }
                                else
                                {  
                                	
                                	if(Flags.logEnabled) LogUtils.e("tt", "收到非心跳聊天数据：[" + state + "]"+ msgStr);
                                    // Each part is posted in order to the handler and handled one
                                    // at a time on its thread.
                                    Message message = new Message();
                                    message.what = messageWhat;
                                    message.obj = msgStr;
                                    handler.sendMessage(message);

                                }
                            }
                        }
                    }
                    else
                    {
                    	// Reached after stopChat nulled the socket, for example when connect gave
                    	// up after its attempts.
                    	if(Flags.logEnabled) LogUtils.e("tt", "msock is null connect()");
 
                        try
                        {
                            Thread.sleep(2000); // 等待2秒钟，然后尝试再次连接，
                            if (socketClosed)
                            { // stopChat ran (connect gave up, or the chat was stopped): stay down
                                renew = false;
                                continue;
                            }
                            // A nested connect that fails keeps retrying until its attempt limit
                            // calls stopChat, which the check above then sees.
                            connect(); // 尝试连接服务器
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    
                }
                
            }catch(UnknownHostException e){
            	LogUtils.e("tt", "连接错误UnknownHostException");
            	// Every failure that escapes the loop posts errorWhat; the handler's default
            	// branch marks the socket closed and reconnects if the socket is still non-null.
            	Message message = new Message();
                message.what = errorWhat;
                message.obj="Socket未知的服务器主机！";
                handler.sendMessage(message);

            }catch (SocketException e){
            	LogUtils.e("tt", "Socket异常，返回的是：" + String.valueOf(socket)+",MSG:"+e.toString());
            	Message message = new Message();
                message.what = errorWhat;
                message.obj="网络套字节错误";
                handler.sendMessage(message);
         
            }catch (IOException e){
            	LogUtils.e("tt", "网络/IO错误");
            	Message message = new Message();
                message.what = errorWhat;
                message.obj="网络/IO错误";
                handler.sendMessage(message);

            }catch(Exception e){
            	LogUtils.e("tt", "Socket未知错误");
            	Message message = new Message();
                message.what = errorWhat;
                message.obj="Socket未知错误";
                handler.sendMessage(message);
            }
 
        }
        


    }
    
    // 处理相应的操作
    public final int errorWhat          = -999;
    public final int connectFailWhat        = -100;
    public final int connectedWhat        = 100;
    public final int messageWhat        = 200;
    /**
     * Built with the no-argument Handler constructor during construction, so it runs on the Looper
     * of the thread that created the service. Every message must carry a non-null obj, because it
     * is turned into a string before the switch.
     */
    private Handler  handler  =
            new Handler()
            {
                @Override
                public void handleMessage(Message msg){
                	String str_msg = msg.obj.toString();
                    switch (msg.what)
                    {
                    	// obj holds a local row id. A row more than 10 s old is resent: row time
                    	// 985 with now 1000 gives 15 > 10, so its time becomes 1000 and resendnums
                    	// goes up, and a repeat within 10 s is skipped.
                    	case -2:
                    		int msgid = 0;
                            try{
                                msgid = Integer.parseInt(msg.obj.toString());
                            }catch (Exception e){
                    
                            }
                    		// A non-numeric or non-positive obj leaves msgid at 0 and nothing
                    		// happens.
                    		if (msgid > 0)
                    		{
                    			int now = TimeUtils.currentTime();
                    			ChatRecord data = queryMessage(msgid, true);
                    			if (data != null && (now - data.rank) > 10)
                    			{

                    				SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
                    				db.execSQL("UPDATE [sl_message] SET [time]=" + now + ",[resendnums]=[resendnums]+1 WHERE [id]=" + msgid);

                    				db.close();

                    				// The resent record has the opened red packet text in place of
                    				// its content when that applies.
                    				sendChatMessage(data);

                    			}

                    		}
                            break;
                        // Marks row id as acknowledged (readed=1). The broadcast object carries
                        // its local id in both timestamp and clientId.
                        case 0:
                        {
                            int id = 0;
                            try{
                            	id = Integer.parseInt(msg.obj.toString());
                            }catch(Exception e){
                            }

                            // A non-numeric id leaves 0, and no row is touched.
                            if (id > 0)
                            {
                                SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
                                db.execSQL("UPDATE [sl_message] SET [readed]=1,[time]=" + TimeUtils.currentTime() + " WHERE [id]=" + id);
                                db.close();

                                // Read after the update, so the broadcast record carries the new
                                // time.
                                ChatRecord message = queryMessage(id, false);
                                if (message == null)
                                { // the row was deleted meanwhile
                                    break;
                                }
                                message.clientId = message.timestamp;
                                Intent intent = new Intent("com.obvovik.ttstorage.CHAT_SEND_RESULT_RECEIVED_ACTION");
                                intent.putExtra("object", message);
                                context.sendBroadcast(intent);
                            }
                            break;
                        }
                        // verifyUser runs before the timers, so the login header is handed off
                        // before the first heartbeat, which the heartbeat timer sends at once.
                        case connectedWhat:{
	                        	//连接成功
                            if(Flags.logEnabled) LogUtils.e("tt", "聊天服务端连接成功："+str_msg);
	                        verifyUser();
	                        startHeartbeat();
	                        startSendCheck();
	                        new NetworkTasks.ContactsSyncTask().start();

                            break;
                        }
                        // Every server frame is followed by MESSAGE_RRESHEN_CONNECT_END, the end
                        // of the START broadcast that connect sends.
                        case messageWhat:{
                        	//收到服务端推送来的消息
                            handleServerData(str_msg);
                            
                            Intent intent = new Intent("com.obvovik.ttstorage.MESSAGE_RRESHEN_CONNECT_END");
                            context.sendBroadcast(intent);
                           
                            break;
                        }
                        // The same frame handling without the END broadcast.
                        case 7000:{
                            handleServerData(str_msg);
                            break;
                        }
                        // Handles errorWhat and any other unlisted code.
                        default:{
                        	//socket exception or normal exit
                        	if(Flags.logEnabled) {
                        		LogUtils.e("tt", "聊天服务端连接异常,或是正常主动退出！Sock："+String.valueOf(socket));
                        	}
                            socketClosed = true;
                            // A socket nulled by stopChat means a deliberate stop, so no
                            // reconnect; otherwise reconnect passes its socketClosed check, just
                            // set, and retries.
                            if (socket != null){
                            
                                reconnect();
                              
                            }
                            break;
                        }
                    }
                }
            };
 
    /**
     * localId is matched against the local [id]. Returns null when there is no such
     * row or the query fails. When withRedPacketText is true, an opened red packet's content is
     * replaced by getRedPacketText.
     */
    private ChatRecord queryMessage(int localId, boolean withRedPacketText)
    {
        ChatRecord record = null;
        try
        {
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
            // localId goes straight into the SQL.
            Cursor cursor = db.rawQuery("SELECT * FROM [sl_message] WHERE id=" + localId, null);
            if (cursor.moveToNext()){
                record = new ChatRecord();
                record.timestamp = cursor.getInt(cursor.getColumnIndex("id"));
                record.msgId = cursor.getInt(cursor.getColumnIndex("uid"));
                record.content = cursor.getString(cursor.getColumnIndex("content"));
                record.rank = cursor.getInt(cursor.getColumnIndex("time"));
                record.groupId = cursor.getInt(cursor.getColumnIndex("msgtype"));
                record.readable = false;
                // clientId comes from the recvclientid column, not from [id].
                record.clientId = cursor.getInt(cursor.getColumnIndex("recvclientid"));
                if(withRedPacketText){
                    String redPacketText = getRedPacketText(record);
                    if(!TextUtils.isEmpty(redPacketText))
                        record.content = redPacketText;
                }
            }
            cursor.close();
            db.close();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return record;
    }
    
    /**
     * Gives an empty string except for an opened red packet whose dealFlag is RPOPENED; for that
     * message type data.extra must be set.
     */
    private String getRedPacketText(ChatRecord data){
        String title = "";
        if (data.groupId == MessageType.RED_PACKET_OPENED_MSG.getCode() && data.extra.dealFlag == TeamNotifyType.RPOPENED.getCode())
        {
            title = AppConfig.userSession.nickName + "领取了您的红包";
        }
        return title;
    }
 

    /**
     * Finds the oldest text row (shouldwait=0) that is unacknowledged and whose time lies in
     * [now-86400, now-2). now=100000 gives the window 13600 up to 99997. Returns null when there
     * is none or the query fails.
     */
    private ChatRecord queryUnsentMessage()
    {
        ChatRecord result = null;
        try
        {
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
            int now = TimeUtils.currentTime();
            Cursor cursor =
                    db.rawQuery("SELECT * FROM [sl_message] WHERE [recvflag]=0 AND [readed]=0 AND [shouldwait]=0 AND [time]>=" + (now - 86400) + " AND [time]<"
                            + (now - 2) + " ORDER BY time ASC limit 1", null);
            if (cursor.moveToNext())
            {
                result = new ChatRecord();
                result.timestamp = cursor.getInt(cursor.getColumnIndex("id"));
                result.msgId = cursor.getInt(cursor.getColumnIndex("uid"));
                result.content = cursor.getString(cursor.getColumnIndex("content"));
                result.rank = cursor.getInt(cursor.getColumnIndex("time"));
                result.groupId = cursor.getInt(cursor.getColumnIndex("msgtype"));
                result.readable = false;
            }
            cursor.close();
            db.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }
    /**
     * Finds the oldest unacknowledged row waiting for a file upload (shouldwait=1) within the same
     * one-day window, and starts its upload when the local file exists.
     */
    private ChatRecord queryUnsentFile()
    {
        ChatRecord result = null;
        try
        {
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
            int now = TimeUtils.currentTime();
            Cursor cursor =
                    db.rawQuery("SELECT * FROM [sl_message] WHERE [recvflag]=0 AND [readed]=0 AND [shouldwait]=1 AND [time]>=" + (now - 86400) + " AND [time]<"
                            + (now - 2) + " ORDER BY time ASC limit 1", null);
            if (cursor.moveToNext())
            {
            	 //select shouldwait=1 
            	 result = new ChatRecord();
                 result.timestamp = cursor.getInt(cursor.getColumnIndex("id"));
                 result.msgId = cursor.getInt(cursor.getColumnIndex("uid"));
                 result.content = cursor.getString(cursor.getColumnIndex("content"));
                 result.rank = cursor.getInt(cursor.getColumnIndex("time"));
                 result.groupId = cursor.getInt(cursor.getColumnIndex("msgtype"));
                 result.readable = false;
                 // offset 1 marks the record as waiting for its file; remark holds the local file
                 // name from the localfile column.
                 result.offset = 1;
                 result.remark = cursor.getString(cursor.getColumnIndex("localfile"));

            }
            cursor.close();
            db.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if(result!=null){
        // Everything below runs only when a row was found.
        String authToken = ttapplication.buildAuthToken(context);
        String fileName = result.remark;
        // For photo messages remark is used as the path itself; other file messages are resolved
        // under the current user's folder.
        if(result.groupId != MessageType.PHOTO_CHAT_MSG.getCode()){
        	//bypass photo message
        	 fileName = FileUtils.resolveFilePath(result.remark, AppConfig.userSession.userName);
        }
        final ChatRecord record = result;
        // A missing file starts no upload, and the row is chosen again on later ticks while it
        // still matches the query.
        if(FileHelper.exists(fileName)){
           final File uploadFile = new File(fileName);
           String uploadname = uploadFile.getName();
           // The whole file is read into memory before the upload starts.
           byte[] fileData = BitmapUtils.readBytes(uploadFile);
           final long fileSize = uploadFile.length();
           

           NetworkTasks.UploadCallback callback = new NetworkTasks.UploadCallback() {
                @Override
                public void onSuccess(int statusCode, String content) {
                    try {
                        JSONObject jsonobj = new JSONObject(content);
                        String remoteName = jsonobj.optString("ResponseData");
                        
                        JSONObject jsFile = new JSONObject();
                        jsFile.put("filename", record.remark);
                        jsFile.put("filesize", fileSize);
                        jsFile.put("url", remoteName);
                        
                        record.content = jsFile.toString();
                        record.offset = 0; //recover to normal
                        MessageStore.getInstance(context).updateContactMessage(record);
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }                    

                 
                }
                
                @Override
                public void onFailure(int errorCode, String errorMessage){
                }

            };
            
            NetworkTasks.UploadTask uploadTask = new NetworkTasks.UploadTask(callback, authToken, uploadname, fileData);
            uploadTask.start();
           
        }
        }
        return result;
    }
    
    /**
     * Copies the user from AppConfig.chatSession when it exists, otherwise loads the stored login
     * by user name; the detail request runs only when a user was found.
     */
    public void loadUserInfo()
    {
        if (AppConfig.chatSession != null)
        {
            userInfo = AppConfig.chatSession.getUserInfo();
        }
        else
        {
            userInfo = LoginInfoHelper.getUserByName(context, AppConfig.userSession.userName);
        }
        if (userInfo != null)
        {
            new NetworkTasks.UserDetailTask(handler, userInfo.passwordHash, null).start();
        }
    }
}
