/*
 * Keeps a group chat connection open and moves its messages between the server, the per-user
 * SQLite table sl_teammessage and the UI. A SocketThread holds a TCP link, splits what it reads
 * into 0x03-terminated frames and posts them to a Handler, which saves new messages and broadcasts
 * them. Outgoing messages and read receipts go out as single UDP datagrams on a SendThread, whose
 * reply is posted as MSG_SEND_RESULT. Once connected, a 10-second heartbeat timer watches the link
 * and a 4-second resend timer uploads pending attachments and re-queries unsent rows. The fields
 * busy, closed, reconnectCount and missedHeartbeats are written from the timer, reader and handler
 * threads alike.
 */
package com.obvovik.ttstorage.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.obvovik.ttstorage.Services.TTReceiver;
import com.obvovik.ttstorage.Utils.LoginInfoHelper;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.CombinedRecord;
import com.obvovik.ttstorage.constants.FixedHeader;
import com.obvovik.ttstorage.constants.Flags;
import com.obvovik.ttstorage.constants.GroupRecord;
import com.obvovik.ttstorage.constants.MessageType;
import com.obvovik.ttstorage.constants.TeamInfo;
import com.obvovik.ttstorage.constants.TeamNotifyType;
import com.obvovik.ttstorage.constants.UserInfo;
import com.obvovik.ttstorage.cache.TeamStore;
import com.obvovik.ttstorage.cache.ContactDatabase;
import com.obvovik.ttstorage.ttapplication;
import com.obvovik.utils.Utils.BitmapUtils;
import com.obvovik.utils.Utils.CommonUtils;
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
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * getInstance builds the object on its first call only; every later call returns that object and
 * ignores the context it is given.
 */
public class TeamChatService {
	private static TeamChatService instance = null;
	private Context context = null;
	private Socket socket = null;
	private SocketThread socketThread = null;
	
	/**
	 * Counts heartbeats sent since the last ack. Each tick sends one and adds 1, an ack read by
	 * the SocketThread sets it back to 0, and a tick that finds it above 0 treats the link as
	 * dead.
	 */
	private int missedHeartbeats = 0;
	
	/**
	 * Both timers are null while stopped. The start methods return early when a timer exists, so
	 * repeated connects never stack a second timer.
	 */
	private Timer heartbeatTimer = null;
	private Timer resendTimer = null;
	/**
	 * Filled lazily from AppConfig.chatSession by the send methods and the heartbeat. Its name and
	 * passwordHash go into the header of every packet.
	 */
	private UserInfo currentUser = null;
	
	
	public TeamChatService(Context ctx){
		this.context = ctx;
	}
	public void setCurrentUser(UserInfo user){
		this.currentUser = user;
	}
	
	public static TeamChatService getInstance(Context ctx){
		if(instance==null){
			instance = new TeamChatService(ctx);
		}
		return instance;
	}
	//消息发送失败重发
	private void startResendTimer(){
		if(resendTimer!=null){
			return;
		}
		resendTimer = new Timer();
		scheduleResendTask();
	}
	private void scheduleResendTask(){
		// Runs at once and then every 4000 ms on the Timer's own thread. Each run handles at most
		// one waiting row and one unsent row, so a backlog drains one row per run.
		this.resendTimer.schedule(new TimerTask(){
			public void run(){
				//读取待发消息
				queryWaitingMessage();
				//读取未发消息
				GroupRecord message = queryUnsentMessage();
				if(message!=null){
					// The row's fields go into the query as stored: teamid from type, id from
					// level (the local row id), type from flag (msgtype) and time from sequence.
					// The task gets the handler and the row id; handler cases 0 and -2 both parse
					// a row id from msg.obj.
					String query = "?teamid=" + message.type + "&id="+ message.level + "&type=" + message.flag + "&time=" + message.sequence + "&ac=" + AppConfig.userSession.userName + "&sb=1";
					new NetworkTasks.MessageQueryTask(handler, query, message.level,true).start();
				}		
			}			
		}, 0, 4000L); 
	}
	/**
	 * Picks the oldest row not yet confirmed (recvflag=0, readed=0) that is not waiting on an
	 * upload (shouldwait=0), with time in [now-86400, now-2). For now=100000 that is time 13600 to
	 * 99997, so rows older than a day are never picked and rows written in the last 2 seconds are
	 * skipped. Returns null when nothing matches or an exception occurs.
	 */
	private GroupRecord queryUnsentMessage(){
		SQLiteDatabase db = null;
		GroupRecord message = null;
		try{
			db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
			int startTime = TimeUtils.currentTime();
			Cursor cursor = db.rawQuery("SELECT * FROM [sl_teammessage] WHERE [recvflag]=0 AND [readed]=0 AND [shouldwait]=0 AND [time]>=" + (startTime - 86400) + " AND [time]<"+(startTime-2)+" ORDER BY time ASC limit 1", null);
			if(cursor.moveToNext()){
				message = new GroupRecord();
				// The column mapping used throughout this class: level=id, uid=uid, type=teamid,
				// title=content, sequence=time, visible=recvflag, enabled=readed,
				// startTime=innermsg, flag=msgtype, count=action, note=actvalue,
				// clientId=recvclientid, width=serverid.
				message.level = cursor.getInt(cursor.getColumnIndex("id"));
				message.uid = cursor.getInt(cursor.getColumnIndex("uid"));
				message.type = cursor.getInt(cursor.getColumnIndex("teamid"));
				message.title = cursor.getString(cursor.getColumnIndex("content"));
				message.sequence = cursor.getInt(cursor.getColumnIndex("time"));
				message.visible = cursor.getInt(cursor.getColumnIndex("recvflag"))==1;
				message.enabled = cursor.getInt(cursor.getColumnIndex("readed"))==1;
				message.startTime = cursor.getInt(cursor.getColumnIndex("innermsg"));
				//扩展的字段
				message.title = CommonUtils.decodeDbText(message.title);
				message.flag = cursor.getInt(cursor.getColumnIndex("msgtype"));
				message.count = cursor.getInt(cursor.getColumnIndex("action"));
				message.note = cursor.getString(cursor.getColumnIndex("actvalue"));
				message.clientId = cursor.getInt(cursor.getColumnIndex("recvclientid"));
				message.width = cursor.getInt(cursor.getColumnIndex("serverid"));
			}
			cursor.close();
			db.close();
		}
		catch(Exception ex){ex.printStackTrace();}
		return message;
	}
	
	/**
	 * Same time window as queryUnsentMessage, but it picks rows with shouldwait=1 and also reads
	 * localfile. If the file exists it is uploaded, and the row is rewritten so that a later
	 * queryUnsentMessage run resends it. The caller ignores the return value.
	 */
	private GroupRecord queryWaitingMessage(){
		SQLiteDatabase db = null;
		GroupRecord message = null;
		try{
			db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
			int startTime = TimeUtils.currentTime();
			Cursor cursor = db.rawQuery("SELECT * FROM [sl_teammessage] WHERE [recvflag]=0 AND [readed]=0 AND [shouldwait]=1 AND [time]>=" + (startTime - 86400) + " AND [time]<"+(startTime-2)+" ORDER BY time ASC limit 1", null);
			if(cursor.moveToNext()){
				message = new GroupRecord();
				message.level = cursor.getInt(cursor.getColumnIndex("id"));
				message.uid = cursor.getInt(cursor.getColumnIndex("uid"));
				message.type = cursor.getInt(cursor.getColumnIndex("teamid"));
				message.title = cursor.getString(cursor.getColumnIndex("content"));
				message.sequence = cursor.getInt(cursor.getColumnIndex("time"));
				message.visible = cursor.getInt(cursor.getColumnIndex("recvflag"))==1;
				message.enabled = cursor.getInt(cursor.getColumnIndex("readed"))==1;
				message.startTime = cursor.getInt(cursor.getColumnIndex("innermsg"));
				//扩展的字段
				message.title = CommonUtils.decodeDbText(message.title);
				message.flag = cursor.getInt(cursor.getColumnIndex("msgtype"));
				message.count = cursor.getInt(cursor.getColumnIndex("action"));
				message.note = cursor.getString(cursor.getColumnIndex("actvalue"));
				message.clientId = cursor.getInt(cursor.getColumnIndex("recvclientid"));
				message.width = cursor.getInt(cursor.getColumnIndex("serverid"));
				message.localFile = cursor.getString(cursor.getColumnIndex("localfile"));
				// shouldWait=1 marks the record as still waiting for its upload; it is cleared to 0
				// when the upload succeeds.
				message.shouldWait = 1;//注意：仅仅作为标记使用
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(message!=null){
			//上传文件，获取URL，最终重新发送
			String authHeader = ttapplication.buildAuthToken(context);
			final GroupRecord target = message;
			String filepath = target.localFile;
			// Photo messages use localFile as the path directly. Every other type passes it
			// through FileUtils.resolveFilePath together with the user name first.
			if(target.flag!=MessageType.PHOTO_CHAT_MSG.getCode()){
				filepath = FileUtils.resolveFilePath(target.localFile, AppConfig.userSession.userName);
			}
			// If the file is missing, nothing changes: the row keeps shouldwait=1, and as the
			// oldest match it is picked again on the next run until it falls out of the one-day
			// window.
			if(FileHelper.exists(filepath)){
				final File file = new File(filepath);
		        final String filename = file.getName();
                // The whole file is read into memory and handed to the upload as one byte array.
                final byte[] bytes = BitmapUtils.readBytes(file);
                final long size = file.length();
                NetworkTasks.UploadTask task = new NetworkTasks.UploadTask(new NetworkTasks.UploadCallback() {
					@Override
					public void onSuccess(int statusCode, String result) {
						//将位置附加好，在重新发送
		                try {
		                	String url = new JSONObject(result).optString("ResponseData");
		                	String oldcontent = target.localFile;
		                	JSONObject jsonObj = new JSONObject();
		                	jsonObj.put("filename", oldcontent);
							jsonObj.put("filesize", size);
							jsonObj.put("url",url);//上传返回的URL
							
							// The stored content becomes a JSON object holding the original
							// localFile as filename, the byte size and the returned URL. Clearing
							// shouldWait then moves the row into queryUnsentMessage's set, so the
							// normal resend path sends it on a later run.
							target.title = jsonObj.toString();
							target.shouldWait = 0;
							//然后更新到数据库并等待下一次自动重新发送
							MessageStore.getInstance(context).updateTeamMessage(target);
						} catch (JSONException e) {
							e.printStackTrace();
						} 
					}
					@Override
					public void onFailure(int statusCode, String error) {
						//什么都不用干，因为已经设置了重新发送标记
					}         	
                }, authHeader, filename, bytes);
                task.start();
			}
		}
		return message;
	}
	//重连次数
	public int reconnectCount = 0;
	
	/**
	 * While true, heartbeat ticks skip both sending and the timeout check. This class only ever
	 * sets it to false, in startConnect and in a successful connect.
	 */
	public boolean busy = false;
	public int heartBeatType = MessageType.HEART_BEAT_MSG.getCode();
	
	/**
	 * reconnect acts only while this is true. startConnect and a successful connect set it to
	 * false; closeSocket, stopChat, a socket error and a connect that gives up set it to true.
	 */
	public boolean closed = true;
	/**
	 * These are the msg.what codes posted by SocketThread and SendThread. The handler also acts on
	 * the raw codes 7000, 0 and -2, which are not among these constants.
	 */
	public final int MSG_SOCKET_ERROR = -999;
	public final int MSG_UNKNOWN_ERROR = -100;
	public final int MSG_CONNECTED = 100;
	public final int MSG_RECEIVE_CHAT = 200;
	public final int MSG_SEND_RESULT = 300;
	
	//Socket连接消息处理函数
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg){
			switch(msg.what){
			case MSG_SOCKET_ERROR:
				if(Flags.logEnabled){LogUtils.logDebug("tt", "群组聊天服务端连接异常,或是正常主动退出！Sock："+ String.valueOf(socket));}
				closed = true;
				//当连接中断时立即进行尝试重启
				if(null!=socket){
					reconnect();
				}
				break;
			case MSG_CONNECTED:
				//启动心跳Timer
				startHeartbeatTimer();
				fetchTeamList();
				//重新发送功能
				startResendTimer();
				break;
			case MSG_RECEIVE_CHAT:
				// Any frame that is not a heartbeat ack arrives here as GB2312 text, is parsed as
				// a list of team messages and goes through the same save-and-broadcast path as
				// offline messages.
				List<GroupRecord> messages = MessageStore.parseTeamMessagesJson(msg.obj.toString());
				dispatchMessages(messages);
				break;
			case MSG_SEND_RESULT:
				GroupRecord message = MessageStore.parseTeamMessageJson(msg.obj.toString());
				// level>0 marks a valid echo. Example: an echo with level 42 and width 9001 sets
				// row 42 to readed=1, serverid=9001 and time=now, and the parsed echo is broadcast
				// to the UI.
				if(message!=null && message.level>0){
					//更新数据库中的标识（id），并将返回结果告知界面处理
					SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
					db.execSQL("UPDATE [sl_teammessage] SET [readed]=1,[time]=" + TimeUtils.currentTime() + ",[serverid]=" + message.width + " WHERE [id]=" + message.level);
					db.close();				
					//通过广播形式告诉界面处理
					android.content.Intent intent = new Intent("com.obvovik.ttstorage.CHAT_SEND_RESULT_RECEIVED_ACTION"); 
					intent.putExtra("object", message);
					context.sendBroadcast(intent);
				}
				break;
			// Takes the same path as MSG_RECEIVE_CHAT, with the text carried in msg.obj.
			case 7000:
				//离线消息文件下载后本地解析&处理
				if(Flags.logEnabled){Log.i("tt", "下载未读消息的内容是"+msg.obj.toString());}
				List<GroupRecord> offlineMessages = MessageStore.parseTeamMessagesJson(msg.obj.toString());
				dispatchMessages(offlineMessages);
				break;
			case 0:
				//消息重新发送的结果返回OK，更新本地消息的状态
				int confirmedId = 0; 
				// Text that does not parse leaves the id at 0, and the case does nothing.
				try{confirmedId = Integer.parseInt(msg.obj.toString());}catch(Exception ex){}
				if(Flags.logEnabled){Log.i("tt", "消息重新发送的结果返回OK=="+confirmedId);}
				if(confirmedId>0){
					//更新数据库中的标识（已发成功），并重新读取该条
					SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
					// readed=1 takes the row out of the resend query, and resetting time to now
					// records when it was confirmed.
					db.execSQL("UPDATE [sl_teammessage] SET [readed]=1,[time]=" + TimeUtils.currentTime() + " WHERE [id]=" + confirmedId);
					db.close();			
					
					GroupRecord sentMessage = loadMessageById(confirmedId,false);
					if(sentMessage==null){//the row was deleted meanwhile
						break;
					}
					// clientId gets the local id so receivers can match this result the same way
					// they match a server echo.
					sentMessage.clientId = sentMessage.level;//消息ID赋值给为了应对返回的消息ID
					
					//通过广播形式告诉界面处理
					android.content.Intent intent = new Intent("com.obvovik.ttstorage.CHAT_SEND_RESULT_RECEIVED_ACTION"); 
					intent.putExtra("object", sentMessage);
					context.sendBroadcast(intent);
				}
				break;
			case -2:
				int missingId = 0; 
				try{missingId = Integer.parseInt(msg.obj.toString());}catch(Exception ex){}
				if(Flags.logEnabled){Log.i("tt", "消息重新发送的结果返回NG=="+missingId);}
				if(missingId>0){
					//重新读取该条，保证消息不会一直卡在那
					int now = TimeUtils.currentTime();
					// withSystemText=true means that, for system notices, the resent payload carries
					// the generated display text instead of the stored content.
					GroupRecord resendMessage = loadMessageById(missingId,true);
					// The row's stored time gates the resend: it must be more than 10 seconds old.
					// With time=1000 and now=1015 (15>10) the row is resent and its time becomes
					// 1015. A second result of this kind at 1020 (5≤10) is ignored. resendMessage
					// was read before this update, so the resent payload keeps the old sequence.
					if(resendMessage!=null && (now-resendMessage.sequence)>10){
						SQLiteDatabase db = null;
						try{
							db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
							db.execSQL("UPDATE [sl_teammessage] SET [time]="+now+",[resendnums]=[resendnums]+1 WHERE [id]="+missingId);
							db.close();
						}
						catch(Exception ex){
							Log.i("tt", "UPDATE [sl_teammessage] 已发成功标识出错！"+ex.toString());
						}
						//重读
						if(Flags.logEnabled){Log.i("tt", "重新读取本地消息内容是=="+"本地--ClientID="+resendMessage.level+"--action="+resendMessage.count+"--type="+resendMessage.flag+"--time="+resendMessage.sequence+"--userid="+resendMessage.uid+"--teamId="+resendMessage.type+"--value="+resendMessage.note);}
						// Goes out as a fresh UDP datagram; the reply comes back through
						// MSG_SEND_RESULT like a first send.
						sendTeamMessageQuiet(resendMessage);//发送传过来的序列化消息
					}				
				}
				break;
			default:
				break;
			}
	  }
	};
	//重启
	public void reconnect(){
		if(closed){
			try{
				int netType = NetworkUtils.getNetworkType(context);
				if(netType==0 || netType==-1){
					android.content.Intent intent = new android.content.Intent("com.obvovik.ttstorage.NETWORK_NOT_CONNECT"); 
					context.sendBroadcast(intent);
					return;
				}				
				if(Flags.logEnabled){LogUtils.logDebug("tt", "重启群组聊天socket！"+closed);}
				++this.reconnectCount;
				startConnect();
			}
			catch(Exception ex){
				Log.i("tt", "重启群组聊天socket失败！");
				ex.printStackTrace();
			}	
		}
		else{
			Log.w("tt", "群组聊天socket没有关闭，正在正常运行中...");
		}		
	}
	//停止服务
	public void stopChat() {
		if(Flags.logEnabled){LogUtils.logDebug("tt", "开始停止群组聊天服务stopChat！！！");}
		try{
			if (this.socket != null){
				this.socket.close();
				this.socket = null;
			}
		}
		catch(IOException ex){
			Log.e("tt", "关闭群组聊天socket失败！");
			ex.printStackTrace();
		}
		try{
			if(heartbeatTimer!=null){
				heartbeatTimer.cancel();
				heartbeatTimer = null;
			}
		}
		catch(Exception ex){
			Log.e("tt", "停止群组心跳Timer失败！");
			ex.printStackTrace();
		}
		//重新发送检测定时器停止
		try{
			if(resendTimer!=null){
				resendTimer.cancel();
				resendTimer = null;
			}
		}
		catch(Exception ex){
			Log.i("tt", "停止群组发送成功检测Timer失败！");
			ex.printStackTrace();
		}		
		// The reader ends on the socket closed above: wait for it, so that a reconnect right after
		// this (a log-in) starts a new reader instead of finding this one still alive.
		try{
			// The join is skipped when stopChat runs on the reader itself, where waiting for its
			// own end would only run out the one-second timeout.
			if (socketThread != null && socketThread != Thread.currentThread()){
				socketThread.join(1000);
			}
		}
		catch(InterruptedException ex){
			ex.printStackTrace();
		}
		this.closed = true;
		this.heartBeatType = MessageType.HEART_BEAT_MSG.getCode();
	}
	//关闭Socket
	public void closeSocket() {
		if(Flags.logEnabled){LogUtils.logDebug("tt", "开始停止群组聊天服务closeSocket！！！");}
		try{
			if (this.socket != null){
				this.socket.close();
			}
		}
		catch(IOException ex){
			Log.e("tt", "关闭群组聊天socket失败！");
			ex.printStackTrace();
		}
		try{
			if(heartbeatTimer!=null){
				heartbeatTimer.cancel();
				heartbeatTimer = null;
			}
		}
		catch(Exception ex){
			Log.e("tt", "停止群组心跳Timer失败！");
			ex.printStackTrace();
		}
		//重新发送检测定时器停止
		try{
			if(resendTimer!=null){
				resendTimer.cancel();
				resendTimer = null;
			}
		}
		catch(Exception ex){
			Log.e("tt", "停止群组发送成功检测Timer失败！");
			ex.printStackTrace();
		}			
		this.closed = true;
		this.heartBeatType = MessageType.HEART_BEAT_MSG.getCode();
	}
	/**
	 * Starts a new SocketThread only when none is alive, or when the SocketThread itself asks for
	 * one as it ends. A live thread is left alone otherwise, so a call made while it is still
	 * reading starts nothing.
	 */
	public void startConnect(){
		// Clears both flags before any thread exists, so a heartbeat tick or a reconnect that runs
		// in between sees the service as running.
		busy = false;
		closed = false;
		if(socketThread==null || !socketThread.isAlive() || socketThread == Thread.currentThread()){
			socketThread = new SocketThread();
			socketThread.start();
		}
	}
	
	private void startHeartbeatTimer(){
		if(heartbeatTimer!=null){
			return;
		}
		heartbeatTimer = new Timer();
		scheduleHeartbeat();
	}
	
	private void scheduleHeartbeat(){
		// Fires at once and then every 10000 ms. A tick sends and sets missedHeartbeats to 1; if
		// no ack arrives before the next tick 10 s later, that tick finds 1 and reconnects, so a
		// silent link is noticed within 10 to 20 s.
		this.heartbeatTimer.schedule(new TimerTask(){
			public void run(){
				try{
					if(currentUser==null){
						currentUser = AppConfig.chatSession.getUserInfo();
					}

					FixedHeader heartbeat = new FixedHeader();
					heartbeat.prefix = AppConfig.heartbeatPrefix;//约定连接上后的包头 
					// If currentUser is still null here, the resulting exception is caught below
					// and the tick simply repeats 10 s later.
					heartbeat.host = TeamChatService.this.currentUser.name;//ID
					heartbeat.path = currentUser.passwordHash;//标题
					heartbeat.id = MessageType.HEART_BEAT_MSG.getCode();

					if(!busy){
						if(missedHeartbeats > 0){
							if(Flags.logEnabled){LogUtils.logDebug("tt", "收到群组聊天心跳包回馈超时，掉线了。。startConnect()" + reconnectCount);}
							TeamChatService.this.missedHeartbeats = 0;
							// After 5 reconnect attempts without a successful connect (which
							// resets reconnectCount), only the socket is closed. closeSocket also
							// sets closed=true after startConnect has set it false.
							if(reconnectCount < 5){
								reconnectCount++;
								startConnect();
							}
							// When a connect was started just above, the current reader is usually
							// still alive, so startConnect starts nothing; closing the socket then
							// makes that reader's read fail, and the reconnect comes through
							// MSG_SOCKET_ERROR.
							closeSocket();
						}
						else{
							if(Flags.logEnabled){LogUtils.logDebug("tt", "发送群组聊天心跳包！");}
							// Runs on the timer thread. If socket is null, write connects on this
							// thread instead of sending.
							TeamChatService.this.socketThread.write(heartbeat.toBytes());
							++TeamChatService.this.missedHeartbeats;
						}
					}
					else{
						if(Flags.logEnabled){LogUtils.logDebug("tt", "群组聊天正忙。。" + TeamChatService.this.heartBeatType);}
					}
				}
				catch (Exception e){
					if(Flags.logEnabled){LogUtils.logDebug("tt", "群组聊天心跳模块出错。。");}
					e.printStackTrace();
				}
			}
		}, 0, 10000L); 		
		
	}
	//开启发送线程
	public class SendThread extends Thread{
		private CombinedRecord request = null;
		public SendThread(CombinedRecord request){
			this.request = request;
		}
		public SendThread(CombinedRecord request,boolean isAsyn){
			this.request = request;
		}
		public void run(){
			try{
				DatagramSocket socket = new DatagramSocket(0);//0表示系统自动分配一个随机的空闲的端口进行绑定
				InetAddress serverAddress = InetAddress.getByName(AppConfig.fileServerHost);
				
				// request.toBytes serializes the header and payload into the datagram body, which
				// goes to AppConfig.fileServerHost on AppConfig.portF.
				byte[] total = request.toBytes();
				DatagramPacket packet = new DatagramPacket(total,total.length,serverAddress,AppConfig.portF); 
				socket.send(packet);  //发送包
				
				byte buffer[] = new byte[4096];//注意：群组聊天返回的内容是已发送成功的消息体
				DatagramPacket replyPacket = new DatagramPacket(buffer, buffer.length);  //接收包
				socket.receive(replyPacket); 
				
				// The whole 4096-byte buffer is decoded, not just replyPacket.getLength() bytes. The reply
				// is the echoed, sent message and goes to MSG_SEND_RESULT.
				final String returnString = new String(buffer, "GB2312");//字符集转换
				if(!TextUtils.isEmpty(returnString)){
					if(Flags.logEnabled){Log.i("tt","收到群消息发送回馈："+returnString);}
					android.os.Message msg = new android.os.Message();
					msg.what = MSG_SEND_RESULT;//群组聊天发送结果接收
					msg.obj = returnString;				
					handler.sendMessage(msg);								
				}	
				
				socket.close();				
			}
			catch (SocketException se){
				Log.i("tt", "SocketException");
				se.printStackTrace();
			}
			catch (UnknownHostException ue){
				Log.i("tt", "UnknownHostException");
				ue.printStackTrace();
			}
			catch (IOException ie){
				Log.i("tt", "IOException");
				ie.printStackTrace();
			}
			catch (Exception ex){
				Log.i("tt", "Exception");
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns true as soon as the thread starts. The real outcome arrives later as
	 * MSG_SEND_RESULT, which updates the row and broadcasts it.
	 */
	public boolean sendTeamMessage(GroupRecord message)
	{
		if(currentUser==null){
			currentUser = AppConfig.chatSession.getUserInfo();
		}
		CombinedRecord request = new CombinedRecord();
		request.header.prefix = AppConfig.teamMsgPrefix;
		request.header.host = this.currentUser.name;//ID
		request.header.path = currentUser.passwordHash;//标题
		request.header.id = MessageType.SENDTEAMCHATDATA.getCode();
		request.payload = message;
		
		new SendThread(request).start();		
        return true;
	}
	
	/**
	 * Builds the same packet as sendTeamMessage; the handler's -2 case uses it to resend a stored
	 * row.
	 */
	private boolean sendTeamMessageQuiet(GroupRecord message)
	{
		if(currentUser==null){
			currentUser = AppConfig.chatSession.getUserInfo();
		}
		CombinedRecord request = new CombinedRecord();
		request.header.prefix = AppConfig.teamMsgPrefix;
		request.header.host = this.currentUser.name;//ID
		request.header.path = currentUser.passwordHash;//标题
		request.header.id = MessageType.SENDTEAMCHATDATA.getCode();
		request.payload = message;
		
		new SendThread(request,true).start();
        return true;
	}	
	/**
	 * The payload carries teamId in type, the sequence, SENDTEAMREADEDDATA in flag and the sender
	 * in title. Unlike the two send methods it does not fill currentUser, so a call that sets it
	 * must come first.
	 */
	public boolean sendReadReceipt(int teamId, int sequence, String fromUser)
	{
		CombinedRecord request = new CombinedRecord();
		request.header.prefix = AppConfig.teamMsgPrefix;
		request.header.host = currentUser.name;
		request.header.path = currentUser.passwordHash;
		request.header.id = MessageType.SENDTEAMREADEDDATA.getCode();
		request.payload = new GroupRecord();
		request.payload.type = teamId;
		request.payload.sequence = sequence;
		request.payload.flag = MessageType.SENDTEAMREADEDDATA.getCode();
		request.payload.title = fromUser;
		new SendThread(request).start();
		
        return true;
	}
	//读取群组列表
	public void fetchTeamList() {
		if(currentUser==null){
			if(AppConfig.chatSession!=null){
				currentUser = AppConfig.chatSession.getUserInfo();
			}
			else{
				currentUser = LoginInfoHelper.getUserByName(context, AppConfig.userSession.userName);
			}			
		}
		if(currentUser!=null){
			new NetworkTasks.TeamFetchTask(handler, currentUser.passwordHash, "team").start();
		}

	}
	/**
	 * One instance owns the TCP link for its whole life: it connects, loops on reads and ends on a
	 * -1 read or an exception. startConnect replaces it with a new instance.
	 */
	public class SocketThread extends Thread{
		private BufferedInputStream input = null;
		private OutputStream output = null;
		/**
		 * Counts connect attempts on this instance. A heartbeat ack resets it; a successful
		 * connect does not.
		 */
		private int retryCount = 0;
		public void connect(){
			try {
				// The previous socket and input are closed first, so each call begins from a fresh
				// socket.
				if (socket != null){
					socket.close();
					socket = null;
				}
				if(input!=null){
					input.close();
					input = null;
				}
				++retryCount;
				
				socket = new Socket(AppConfig.fileServerHost, AppConfig.portE);
		        socket.setKeepAlive(true);
		        // A read that sees no data for 30 s throws SocketTimeoutException, an IOException,
		        // which ends run with MSG_SOCKET_ERROR. Heartbeat acks every 10 s normally keep
		        // data arriving.
		        socket.setSoTimeout(30 * 1000);
				input = new BufferedInputStream(new DataInputStream(socket.getInputStream()));
				output = socket.getOutputStream();
				
				android.os.Message msg = new android.os.Message();
				msg.what = MSG_CONNECTED;
				msg.obj = "连接成功";
				// The handler runs this later on its own thread, so the fields below are reset
				// before MSG_CONNECTED is handled there.
				handler.sendMessage(msg);
				
				busy = false;
				reconnectCount = 0;
				missedHeartbeats = 0;
				closed = false;
			}
			catch (UnknownHostException e) {
				Log.i("tt", "群组聊天连接错误UnknownHostException 重新获取");
				try{
					// A fresh thread gets up to six attempts, two seconds apart: after the sixth
					// failure retryCount is 6>5, closed becomes true and connect returns with
					// socket null.
					if(retryCount>5){
						closed = true;
					}
					else{
						Thread.sleep(2000);
						connect();
					}
				}
				catch(InterruptedException ex){
					ex.printStackTrace();
				}
			}
			catch (IOException ex) {
				Log.i("tt", "群组聊天连接服务器io错误");
				try{
					if(retryCount>5){
						closed = true;
					}
					else{
						Thread.sleep(2000);
						connect();
					}
				}
				catch(InterruptedException ie){
					ie.printStackTrace();
				}
			}
			catch (Exception ex) {
				Log.i("tt", "群组聊天连接服务器错误Exception"+ex.toString());
				try{
					if(retryCount>5){
						closed = true;
					}
					else{
						Thread.sleep(2000);
						connect();
					}
				}
				catch(InterruptedException ie){
					ie.printStackTrace();
				}
			}
		}
		/**
		 * When socket is null the buffer is dropped and a connect is made instead. Write errors
		 * are only logged.
		 */
		public void write(byte[] buffer) {
			try{
				if(socket!=null){
					output.write(buffer);
				}
				else{
					if(Flags.logEnabled){LogUtils.logDebug("tt","群组聊天服务连接不正确！ connect()");}
					connect();
				}
			}
			catch (Exception ex) {
				Log.i("tt", "群组聊天服务数据发送失败！！"+heartBeatType);
				ex.printStackTrace();
			}
			finally{
				Log.i("tt", "群组聊天服务数据发送完毕");
			}
		}
		public void run(){
			if(Flags.logEnabled){LogUtils.logDebug("tt","start teamchat thread --> connect()");}
			
			connect();
			try{
				int size;
				boolean looping = true;
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				// Bytes are read in chunks of up to 40960 and collected in buffer until a chunk
				// ends with 0x03.
				byte[] byteBuffer = new byte[40960];
				while(looping){
					buffer.reset();
					if(socket!=null){
						while(looping){
							size = input.read(byteBuffer);
							// A read of -1 means the peer closed the stream. A null socket means
							// stopChat ran, so the thread simply exits. Otherwise the socket is
							// closed and a new thread reconnects. The loop ends either way.
							if(size <= -1){
								if(socket==null){
									if(Flags.logEnabled){LogUtils.logDebug("tt","群组聊天连接主动断开！返回的是：" + size);}
								}
								else{
									if(Flags.logEnabled){LogUtils.logDebug("tt","startConnect() 群组聊天远程服务器连接跳出！返回的是：" + size);}
									++reconnectCount;
									closeSocket();
									startConnect();
								}

								looping = false;
								break;
							}
							else{
								//以3作为一条数据的结束符
								if(byteBuffer[size - 1] == 3){
									--size;
									buffer.write(byteBuffer, 0, size);
									if(Flags.logEnabled){LogUtils.logDebug("tt","群组聊天收到结束符号了！");}
									break;
								}
								buffer.write(byteBuffer, 0, size);
							}
						}
						
						// One read can end several records, or an ack and a record, each with a 0x03:
						// each is handled alone. A 0x03 after 0xE7 is data (the heartbeat's id, 999).
						byte[] frames = buffer.toByteArray();
						// Trace for "A\3B": at to=1 the frame is "A" and from becomes 2; at to=3
						// (the end) the frame is "B". Two 3s in a row give an empty frame, which
						// is skipped.
						for(int from = 0, to = 0; to <= frames.length; to++){
							if(to < frames.length && (frames[to] != (byte)3 || (to > 0 && frames[to - 1] == (byte)0xE7))){
								continue;
							}
							byte[] frame = java.util.Arrays.copyOfRange(frames, from, to);
							from = to + 1;
							if(frame.length == 0){
								continue;
							}
							// Each frame is decoded on its own as GB2312, so a multi-byte
							// character is never cut at a frame boundary.
							final String string = new String(frame, "GB2312");
							// A heartbeat ack is exactly FixedHeader.getByteLength() bytes long and
							// starts with heartbeatPrefix. Anything else is treated as chat data.
							if(frame.length == FixedHeader.getByteLength() && string.startsWith(AppConfig.heartbeatPrefix)){
								if(Flags.logEnabled){LogUtils.logDebug("tt","收到群组聊天心跳包确认，谢天谢地，我还活着。。");}
								missedHeartbeats = 0;
								// Resetting retryCount here gives a later connect on this thread
								// its full six attempts again.
								retryCount = 0;
							}
							else{
								if(Flags.logEnabled){LogUtils.logDebug("tt","收到非心跳聊天数据：[" + heartBeatType + "]" + string);}
								android.os.Message msg = new android.os.Message();
								msg.what =  MSG_RECEIVE_CHAT;
								msg.obj = string;						
								handler.sendMessage(msg);	
							}
						}
					}
					else{
						// After connect gives up, socket is null and this branch retries every 2
						// s. retryCount is already above 5, so each retry is a single attempt that
						// ends with closed=true when it fails.
						if(Flags.logEnabled){LogUtils.logDebug("tt","team msock is null connect()");}
						
						try{
							Thread.sleep(2000);
							connect();
						}
						catch(InterruptedException ie){
							ie.printStackTrace();
						}	
					}

				}
			}
			catch (UnknownHostException e) {
				// Any exception ends the thread and posts MSG_SOCKET_ERROR; the handler reconnects
				// only if socket is still set.
				Log.e("tt", "连接错误UnknownHostException");
				android.os.Message msg = new android.os.Message();
				msg.what = MSG_SOCKET_ERROR;
				msg.obj = "Socket未知的服务器主机！";
				handler.sendMessage(msg);
			}
			catch(SocketException ex){
				Log.e("tt", "Socket异常，返回的是：" + String.valueOf(socket)+",MSG:"+ex.toString());
				android.os.Message msg = new android.os.Message();
				msg.what = MSG_SOCKET_ERROR;
				msg.obj = "网络套字节错误";
				handler.sendMessage(msg);		
			}
			catch (IOException ex) {
				Log.e("tt", "网络/IO错误");
				android.os.Message msg = new android.os.Message();
				msg.what = MSG_SOCKET_ERROR;
				msg.obj = "网络/IO错误";
				handler.sendMessage(msg);
			}
			catch (Exception ex) {
				Log.e("tt", "Socket未知错误");
				android.os.Message msg = new android.os.Message();
				msg.what = MSG_SOCKET_ERROR;
				msg.obj = "Socket未知错误";
				handler.sendMessage(msg);
			}
		}
	}
	//消息派发
	public void dispatchMessages(List<GroupRecord> messages){
		//保存到本地，并通过广播形式告诉界面
		List<GroupRecord> savedList = new ArrayList<GroupRecord>();
		if(messages!=null && messages.size()>0){
			Iterator<GroupRecord> iter = messages.iterator();
			while (iter.hasNext()) {
				GroupRecord message = iter.next();
				TeamInfo team = new TeamInfo();
				TeamStore avatarStore = TeamStore.getInstance(context);
				// A message whose team has notifications turned off is marked read, so it
				// raises no notification.
				if(avatarStore.getNoDisturbState(message.type).noDisturb){
					message.enabled = true;
				}
				
				MessageStore store = MessageStore.getInstance(context);

				//没有存在的消息记录才应该插入
				int duplicate = store.findDuplicateTeamMessage(message);
				if(duplicate<=0){
					store.insertTeamMessage(message);
					savedList.add(message);
					
					//未读消息则通知系统消息栏
					if(!message.enabled && message.flag!=MessageType.INNER_CHAT_MSG.getCode() && message.flag != MessageType.RED_PACKET_OPENED_MSG.getCode())
					{
						// Every value is written as a JSON string: id from width, userid from uid,
						// teamid from type, message from title (a fixed text for both red packet
						// types) and posttime from sequence.
						StringBuilder builder = new StringBuilder();
						builder.append("{");
						builder.append("\"id\":");
						builder.append("\"" + message.width + "\",");
						builder.append("\"userid\":");
						builder.append("\"" + message.uid + "\",");
						builder.append("\"teamid\":");
						builder.append("\"" + message.type + "\",");
						builder.append("\"message\":");
						if (message.flag == MessageType.RED_PACKET_MSG.getCode() || message.flag == MessageType.RED_PACKET_TRANSMIT_MSG.getCode())
						{
							builder.append("\"您收到了一个消息\",");
						} else
						{
							builder.append("\"" + message.title + "\",");
						}
						builder.append("\"posttime\":");
						builder.append("\"" + message.sequence + "\"");
						builder.append("}");

						//把JSONString换成Bundle，如果要修改信息格式，要同步在进行修改
						Bundle bundle = new Bundle();
						bundle.putString("MESSAGE_JSON", builder.toString());
						
						TTReceiver.processCustomMessage(context, bundle);
						if(Flags.logEnabled){LogUtils.logDebug("dispatch_message", builder.toString() + "dispatch_message in run teamChat");}
					}					
				}
			}
			android.content.Intent intent = new android.content.Intent("com.obvovik.ttstorage.CHAT_TEAM_RECEIVED_ACTION"); 
			// The extra holds an Object[] of the GroupRecord instances that were just inserted.
			intent.putExtra("list", savedList.toArray());
			context.sendBroadcast(intent);
		}		
	}
	//通过Id读取消息记录
	private GroupRecord loadMessageById(int id,boolean withSystemText){
		SQLiteDatabase db = null;
		GroupRecord message = null;
		try{
			db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
			Cursor cursor = db.rawQuery("SELECT * FROM [sl_teammessage] WHERE id="+id, null);
			if(cursor.moveToNext()){
				message = new GroupRecord();
				message.level = cursor.getInt(cursor.getColumnIndex("id"));
				message.uid = cursor.getInt(cursor.getColumnIndex("uid"));
				message.type = cursor.getInt(cursor.getColumnIndex("teamid"));
				message.title = cursor.getString(cursor.getColumnIndex("content"));
				message.sequence = cursor.getInt(cursor.getColumnIndex("time"));
				message.visible = cursor.getInt(cursor.getColumnIndex("recvflag"))==1;
				message.enabled = cursor.getInt(cursor.getColumnIndex("readed"))==1;
				message.startTime = cursor.getInt(cursor.getColumnIndex("innermsg"));
				//扩展的字段
				message.title = CommonUtils.decodeDbText(message.title);
				message.flag = cursor.getInt(cursor.getColumnIndex("msgtype"));
				message.count = cursor.getInt(cursor.getColumnIndex("action"));
				message.note = cursor.getString(cursor.getColumnIndex("actvalue"));
				message.clientId = cursor.getInt(cursor.getColumnIndex("recvclientid"));
				//特殊情况（直接转换为系统提示文字显示给客户端）
				if(withSystemText){
					String message_text = buildSystemText(message);
					if(!TextUtils.isEmpty(message_text)){
						message.title = message_text;
					}				
				}
			}
			cursor.close();
			db.close();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return message;
	}
	//为系统消息构建文字提示
	private  String buildSystemText(GroupRecord message){
		String message_text = "";	
		ContactDatabase contacts = ContactDatabase.getInstance(context);	
		if(message.flag==MessageType.INNER_CHAT_MSG.getCode() || message.flag == MessageType.RED_PACKET_OPENED_MSG.getCode()){
			if(message.count == TeamNotifyType.INVITE_SOMEONE.getCode()){
				//判断是否是某人自己加入群聊
				try{
					// One numeric id equal to the sender's uid means the sender joined alone. A
					// list such as "12,34" fails to parse and falls through to the multi-user text
					// below.
					int uid = Integer.parseInt(message.note);
					if(message.uid==uid){
						message_text = AppConfig.userSession.nickName+"加入了群聊";
					}
					else{
						message_text = AppConfig.userSession.nickName+"邀请您加入了群聊";
					}	
				}
				catch(Exception e){
					//可能是多人邀请
					message_text = AppConfig.userSession.nickName+"邀请了" + getUserNames(message.note) + "加入了群聊";
				}
			}
			else if(message.count == TeamNotifyType.USER_QUIT.getCode()){
				message_text = AppConfig.userSession.nickName + "退出了群聊";

			}
			else if(message.count == TeamNotifyType.RPOPENED.getCode()){
				message_text = AppConfig.userSession.nickName + "领取了您的红包";
			}
			else if(message.count == TeamNotifyType.NEW_TEAM_CREATED.getCode()){
				message_text = AppConfig.userSession.nickName + "邀请您加入了群聊";
			}
			else if(message.count == TeamNotifyType.REMOVE_SOMEONE.getCode()){
				try
				{
					message_text = AppConfig.userSession.nickName + "将" + contacts.getUserName(Integer.parseInt(message.note)) + "移除了群聊";
				} catch (Exception e)
				{
					message_text = AppConfig.userSession.nickName + "将" + getUserNames(message.note) + "移除了群聊";
				}
			}
			else if(message.count == TeamNotifyType.TRANSFER_ADMIN.getCode()) {
				// A note that is not a number throws here uncaught. The exception reaches
				// loadMessageById's catch, which returns the row with its stored content.
				message_text = AppConfig.userSession.nickName + "把群聊转让给了" + contacts.getUserName(Integer.parseInt(message.note));
			}
			else if(message.count == TeamNotifyType.TEAM_DISSOLVED.getCode()) {
				message_text = AppConfig.userSession.nickName + "将群聊解散了";
			}
		}
		return message_text;
	}
	//如果是多用户ID的话，这里转义成名称（提示用）
	private String getUserNames(String note)
	{
		String names = "";
		String[] ids = note.split(",");
		try
		{
			for (int i = 0; i < ids.length; i++)
			{
				if (i+1 == ids.length)
				{
					names += ContactDatabase.getInstance(context).getUserName(Integer.parseInt(ids[i]));
				} else
				{
					names += ContactDatabase.getInstance(context).getUserName(Integer.parseInt(ids[i])) + "、";
				}
			}
		}
		catch (Exception ignored)
		{

		}
		return names;
	}
}
