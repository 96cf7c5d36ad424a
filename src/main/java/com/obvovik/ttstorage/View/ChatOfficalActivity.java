/*
 * Shows a group's system messages from the per-user SQLite database as a chat. refreshList loads
 * the latest rows into two parallel lists, marks unread rows read, starts a sync task, then hands
 * off to the base refresh. refreshAdapter binds a NewspaperChatAdapter to the base messages list
 * once and afterwards only notifies it. sendText runs the base send, then appends the typed text
 * and a fixed "not yet available" reply before redrawing.
 */
package com.obvovik.ttstorage.View;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.obvovik.ttstorage.Base.ChatActivity;
import com.obvovik.ttstorage.Base.ChatMessage;
import com.obvovik.ttstorage.View.chat.NewspaperChatAdapter;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ChatRecord;
import com.obvovik.ttstorage.service.task.ChatSyncTask;
import com.obvovik.utils.Utils.FileUtils;
import com.obvovik.utils.Utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Chat screen for a group's system messages. Each stored row is added both to systemMessages and to the
 * base class's messages list, which is what the adapter shows.
 */
public class ChatOfficalActivity extends ChatActivity{

	private NewspaperChatAdapter newspaperAdapter;
	private List<ChatMessage> systemMessages = new ArrayList<ChatMessage>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 初始化视图
	 * */
	@Override
	protected void initViews(){
		super.initViews();
	}

	@Override
	protected void refreshList(){
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(
				AppConfig.userSession.userName), null);
		// The inner query takes the ten newest rows in this group addressed to this user or to tid
		// 0, and the outer query re-sorts them oldest first. With times 1 to 15 stored, the inner
		// query picks 15 down to 6 and the list shows 6 up to 15.
		String sql = "SELECT * FROM (SELECT * FROM [sl_sysmessage] WHERE ([tid]="
				+ AppConfig.userSession.userId +
				" OR [tid]=0) AND [group]=" + item.official.state.oid +
				" ORDER BY time DESC limit 10) AS A ORDER BY time ASC";
		Cursor cur = db.rawQuery(sql, null);
		boolean notRead = false;
		while(cur.moveToNext()){
			ChatMessage sysMessage = new ChatMessage();
			sysMessage.id = cur.getInt(cur.getColumnIndex("id"));
			sysMessage.groupId = item.official.state.oid;
			sysMessage.toId = cur.getInt(cur.getColumnIndex("tid"));
			sysMessage.title = cur.getString(cur.getColumnIndex("title"));
			sysMessage.content = cur.getString(cur.getColumnIndex("content"));
			sysMessage.msgType = cur.getInt(cur.getColumnIndex("type"));
			// The time column holds seconds as text, so it is parsed and scaled to milliseconds:
			// "1500" becomes 1,500,000 ms.
			sysMessage.time = new Date(Long.parseLong(
					cur.getString(cur.getColumnIndex("time"))) * 1000);
			sysMessage.isRead = (cur.getInt(cur.getColumnIndex("isread")) == 1);
			sysMessage.msgId = cur.getInt(cur.getColumnIndex("msgid"));
			this.systemMessages.add(sysMessage);

			ChatRecord msg = new ChatRecord();
			msg.timestamp = sysMessage.id;
			msg.msgId = item.official.state.oid;
			msg.content = sysMessage.content;
			msg.rank = cur.getInt(cur.getColumnIndex("time"));
			msg.readable = true;
			msg.groupId = sysMessage.msgType;
			msg.isRead = sysMessage.isRead;
			msg.msgId = sysMessage.msgId;
			this.messages.add(msg);
			if(sysMessage.isRead == false){
				notRead = true;
			}
		}
		// If any row is unread, one update flags every unread row of this group as read. The
		// update runs only after the cursor loop has finished, and a sync task for the group is
		// then started.
		if(notRead == true){
			String updateSql = "UPDATE [sl_sysmessage] SET isread=1 WHERE [group]=" +
					item.official.state.oid + " AND isread=0";
			db.execSQL(updateSql);

			new ChatSyncTask(item.official.state.oid).start();
		}

		cur.close();
		db.close();

		super.refreshList();
	}

	/**
	 * 刷新消息展示
	 * */
	@Override
	protected void refreshAdapter(){
		if(newspaperAdapter != null){
			newspaperAdapter.notifyDataSetChanged();
		}
		else{
			// The adapter is created only on the first call and keeps the same messages list, so
			// later calls just notify it. chatAdapter is pointed at it too, so the base class
			// works with the same adapter.
			newspaperAdapter =
					new NewspaperChatAdapter(context, item,
							this.messages);
			chatList.setAdapter(newspaperAdapter);

			this.chatAdapter = newspaperAdapter;
		}
	}

	@Override
	public void sendText(String text){
		super.sendText(text);

		// 更新消息界面
		ChatMessage sysMessage = new ChatMessage();
		sysMessage.id = 0;
		sysMessage.groupId = AppConfig.userSession.userId;
		sysMessage.toId = item.official.state.oid;
		sysMessage.title = "功能尚未开放...";
		sysMessage.content = sysMessage.title;
		sysMessage.time = new Date();
		this.systemMessages.add(sysMessage);

		ChatRecord msg = new ChatRecord();
		msg.msgId = item.official.state.oid;
		msg.readable = false;
		msg.content = text;
		msg.rank = TimeUtils.currentTime();
		msg.isRead = true;
		this.messages.add(msg);

		msg = new ChatRecord();
		msg.msgId = item.official.state.oid;
		msg.readable = true;
		msg.content = "功能尚未开放...";
		msg.rank = TimeUtils.currentTime();
		msg.isRead = true;
		this.messages.add(msg);

		refreshAdapter();
	}

}
