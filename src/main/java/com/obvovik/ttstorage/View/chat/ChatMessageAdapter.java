/*
 * Drives a chat list whose rows may come from several contacts. On top of the rows the base
 * ChatAdapter builds, it picks each row's holder by message type and the readable flag, fills the
 * sender's avatar and nickname from contactItems, and makes avatar taps open ProfileActivity. Taps
 * on red packets, transmitted packets and media arrive through the overridden callbacks, and each
 * one records selectedPosition first so getPosition reports the row being acted on. Red packet
 * grabs run on GrabRedPacketThread with the shared handler. Opened and played states are written
 * both to the in-memory items and to MessageStore before the list is redrawn.
 */
package com.obvovik.ttstorage.View.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.obvovik.jsapi.webview.WebBrowserActivity;
import com.obvovik.ttstorage.View.MainActivity;
import com.obvovik.ttstorage.View.ProfileActivity;
import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.Base.ContactItem;
import com.obvovik.ttstorage.chat.MessageStore;
import com.obvovik.ttstorage.chat.task.GrabRedPacketThread;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ChatRecord;
import com.obvovik.ttstorage.constants.ChatType;
import com.obvovik.ttstorage.constants.GroupRecord;
import com.obvovik.ttstorage.constants.MessageType;
import com.obvovik.ttstorage.constants.TeamNotifyType;
import com.obvovik.utils.Utils.BitmapUtils;
import com.obvovik.utils.Utils.FileUtils;

import java.io.File;
import java.util.List;

public class ChatMessageAdapter extends ChatAdapter{
	/**
	 * Searched in full by findContact on every getView call, so each row bound costs one scan of
	 * this list.
	 */
	public List<ContactItem> contactItems;
	/**
	 * Handed to every GrabRedPacketThread started by onRedPacketClick.
	 */
	public Handler handler;

	/**
	 * ChatMessageAdapter的构造函数
	 * @param context 上下文
	 * @param chatItem 聊天
	 * @param chatRecords 聊天记录
	 * @param contactItems 联系人
	 * @param handler handler
	 */
	public ChatMessageAdapter(Context context, ChatItem chatItem, List<ChatRecord> chatRecords, List<ContactItem> contactItems, Handler handler) {
		super(context, chatItem, chatRecords);
		this.contactItems = contactItems;
		this.handler = handler;
	}

	/**
	 * 获取数量
	 * @return 数量
	 */
	@Override
	public int getCount() {
		return super.getCount();
	}

	/**
	 * 获取当前的Item
	 * @param position 位置
	 * @return 当前Item
	 */
	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}

	/**
	 * 获取当前Item的Id
	 * @param position 位置
	 * @return 当前Item的Id
	 */
	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	/**
	 * get view
	 * @param position position
	 * @param rowView rowView
	 * @param parent parent
	 * @return View
	 */
	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		ChatViewHolder viewHolder = null;
		// The base class builds or recycles the row and stores a holder as its tag; each cast
		// below assumes that holder matches this groupId and readable flag, and a mismatch throws
		// ClassCastException.
		View row = super.getView(position, rowView, parent);
		final ChatRecord chatRecord = items.get(position);
		final ContactItem contactItem = findContact(chatRecord);

		// Readable records use the Left holder classes and all others the Right ones; any groupId
		// not tested here falls through to the text holders.
		if (chatRecord.groupId == MessageType.RED_PACKET_MSG.getCode() || chatRecord.groupId == MessageType.RED_PACKET_TRANSMIT_MSG.getCode()) {
			if(chatRecord.readable){
				viewHolder = (RedPacketLeftHolder) row.getTag();
			}else{
				viewHolder = (RedPacketRightHolder) row.getTag();
			}
		} else if (chatRecord.groupId == MessageType.PHOTO_CHAT_MSG.getCode()) { //图片
			if(chatRecord.readable){
				viewHolder = (PhotoLeftHolder) row.getTag();
			}else {
				viewHolder = (PhotoRightHolder) row.getTag();
			}
		} else if (chatRecord.groupId == MessageType.VOICE_CHAT_MSG.getCode()) { // 语音
			if(chatRecord.readable) {
				viewHolder = (VoiceLeftHolder) row.getTag();
			}else {
				viewHolder = (VoiceRightHolder) row.getTag();
			}
		} else if (chatRecord.groupId == MessageType.FILE_CHAT_MSG.getCode()
				|| chatRecord.groupId == MessageType.VIDEO_CHAT_MSG.getCode()) { // 文件; a video is shown as a file
			if(chatRecord.readable) {
				viewHolder = (FileLeftHolder) row.getTag();
			}else {
				viewHolder = (FileRightHolder) row.getTag();
			}
		} else  {
			if(chatRecord.readable){
				viewHolder = (TextLeftHolder) row.getTag();
			}else{
				viewHolder = (TextRightHolder) row.getTag();
			}
		}

		// findContact returns an empty ContactItem rather than null when no contact matches, so
		// this block is entered for every row.
		if (contactItem != null) {
			// Only readable rows get the contact's avatar and a visible nickname; for the other
			// rows the holder keeps what the base drew.
			if(chatRecord.readable){
				if (contactItem.avatar != null) {
					// If the stored avatar bytes can't be decoded into a bitmap, the shared
					// default avatar is shown instead.
					final Bitmap avatar = BitmapUtils.toBitmap(contactItem.avatar);
					if (avatar != null)
						viewHolder.avatar.setImageBitmap(avatar);
					else
						viewHolder.avatar.setImageBitmap(MainActivity.defaultAvatar);
				} else {
					viewHolder.avatar.setImageBitmap(MainActivity.defaultAvatar);
				}
				viewHolder.nameView.setVisibility(View.VISIBLE);
				viewHolder.nameView.setText(contactItem.info.nickName);
			}

			// A new listener is set on every bind, replacing the one left over from a recycled
			// row.
			viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(chatRecord.readable){
						ChatItem chatItem = new ChatItem();
						chatItem.type = ChatType.CONTACT.getCode();
						chatItem.contact = contactItem;

						Intent profileIntent = new Intent(context, ProfileActivity.class);
						profileIntent.putExtra("withitem", chatItem);
						context.startActivity(profileIntent);
					}else{
						// For a non-readable row the profile opened is the current user's, built
						// from AppConfig.userSession plus the avatar file saved under the user
						// name when that file exists.
						ChatItem chatItem = new ChatItem();
						chatItem.type = ChatType.CONTACT.getCode();
						chatItem.contact.info = AppConfig.userSession;
						final String avatarPath = FileUtils.getFilePath(FileUtils.avatarDir, AppConfig.userSession.userName);
						if (new File(avatarPath).exists()) {
							final File avatarFile = new File(avatarPath);
							chatItem.contact.avatar = BitmapUtils.readBytes(avatarFile);
						}

						Intent profileIntent = new Intent(context, ProfileActivity.class);
						profileIntent.putExtra("withitem", chatItem);
						context.startActivity(profileIntent);
					}
				}
			});
		}

		return row;
	}

	/**
	 * 显示消息弹出菜单
	 * @param view 视图
	 * @param position 位置
	 */
	@Override
	public void onMessageLongPress(View view, int position) {
		// The position is stored before the menu appears so getPosition matches the row the menu
		// acts on; each MenuTouchListener also keeps its own copy of it.
		selectedPosition = position;
		showContextMenu(inflater);
		showMenuAt(view);

		copyView.setOnTouchListener(new MenuTouchListener(context, selectedPosition));
		deleteView.setOnTouchListener(new MenuTouchListener(context, selectedPosition));
	}

	/**
	 * 领取红包
	 * @param view 视图
	 * @param position 位置
	 */
	@Override
	public void onRedPacketClick(View view, int position) {
		final ChatRecord chatRecord = items.get(position);
		// A packet can be grabbed only if it is readable or already marked read; otherwise a toast
		// reports that it was not sent successfully and can't be claimed yet.
		if (chatRecord.isRead || chatRecord.readable) {
			selectedPosition = position;
			// The grab runs on its own thread with the shared handler; the packet is identified by
			// extra.dealId and the claimant by the session's userName.
			new GrabRedPacketThread(context, handler, items.get(position).extra.dealId, AppConfig.userSession.userName).start();
		} else {
			Toast.makeText(context, "红包未发送成功，还不能领取！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 打开红包
	 * @param view 视图
	 * @param position 位置
	 */
	@Override
	public void onTransmitClick(View view, int position) {
		selectedPosition = position;
		com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD progressHud = new com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD(context);
		// The progress HUD is shown and dismissed within this same call, so it only flashes, even
		// when the URL is empty and nothing else happens.
		progressHud.show();
		final ChatRecord chatRecord = items.get(position);
		final String targetUrl = chatRecord.extra.dealUrl;

		if (!TextUtils.isEmpty(targetUrl)) {
			String redPacketId = chatRecord.extra.dealId;
			// The opened state is stored in MessageStore by dealId and also set on the in-memory
			// record; notifyDataSetChanged then redraws the row before the browser opens on
			// dealUrl.
			MessageStore.getInstance(context).markTeamRedPacketOpened(redPacketId);
			items.get(position).extra.dealFlag = TeamNotifyType.RPOPENED.getCode();
			notifyDataSetChanged();
			Intent intent = new Intent(context, WebBrowserActivity.class);
			intent.putExtra("url", targetUrl);
			intent.putExtra("title", "转赠红包");
			context.startActivity(intent);
		}
		progressHud.dismiss();
	}

	/**
	 * 更新Item状态
	 * @param position 位置
	 */
	@Override
	public void onMediaOpened(int position) {
		selectedPosition = position;
		final ChatRecord chatRecord = items.get(position);
		if (chatRecord != null) {
			if(chatRecord.readable){
				if (chatRecord.groupId == MessageType.FILE_CHAT_MSG.getCode()
						|| chatRecord.groupId == MessageType.VOICE_CHAT_MSG.getCode() && chatRecord.offset == 0) {
					items.get(position).offset = 1;
				}
			}

			// The fresh GroupRecord carries only the record's timestamp, offset and content, in
			// level, shouldWait and title. The update also runs for non-readable rows, with their
			// offset unchanged.
			final GroupRecord groupRecord = new GroupRecord();
			groupRecord.level = chatRecord.timestamp;
			groupRecord.shouldWait = chatRecord.offset;
			groupRecord.title = chatRecord.content;
			MessageStore.getInstance(context).updateTeamMessage(groupRecord);
			notifyDataSetChanged();
		}
	}

	/**
	 * 查找联系人
	 * @param chatRecord ChatRecord
	 * @return 联系人
	 */
	private ContactItem findContact(ChatRecord chatRecord) {
		// Starts from an empty ContactItem so an unmatched record still yields a non-null result.
		// The loop does not stop at a match, so if several contacts share a userId the last one
		// wins.
		ContactItem contactItem= new ContactItem();
		for (int i = 0; i < contactItems.size(); i++) {
			if (contactItems.get(i).info.userId == chatRecord.msgId) {
				contactItem = contactItems.get(i);
			}
		}

		return contactItem;
	}

	/**
	 * 获取位置
	 * @return 位置
	 */
	public int getPosition() {
		// Returns the row stored by the most recent long press, red packet, transmit or media
		// callback.
		return selectedPosition;
	}
}
