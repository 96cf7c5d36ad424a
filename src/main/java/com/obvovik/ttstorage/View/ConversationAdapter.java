/*
 * Backs the conversation list with a list of ChatItem that callers replace wholesale through
 * setItems. Each row's fields are chosen by item.type. Team items read their settings, team
 * message and payload; official items read their state, latest contact entry and payload; any
 * other type is treated as a contact. timeOf supplies the key MainActivity sorts rows by, newest
 * first.
 */
package com.obvovik.ttstorage.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.constants.ChatType;
import com.obvovik.utils.Utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's conversation rows: avatar, name, latest message text and unread count of
 * each contact, team and official ChatItem.
 */
public class ConversationAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	/**
	 * Starts empty, so getCount is 0 before the first setItems.
	 */
	private List<ChatItem> items = new ArrayList<ChatItem>();

	public ConversationAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setItems(List<ChatItem> items) {
		// The list is kept by reference, not copied; notifyDataSetChanged makes the ListView
		// redraw from it.
		this.items = items;
		notifyDataSetChanged();
	}

	/** Time of the item's latest message in seconds, 0 when it has none. */
	public static long timeOf(ChatItem item) {
		if (item.type == ChatType.TEAM.getCode()) {
			// Each kind keeps its time in a different field; official rows divide milliseconds by
			// 1000 to reach seconds, e.g. 1,500,000,123 ms becomes 1,500,000.
			return item.latest.teamMessage == null ? 0 : item.latest.teamMessage.sequence;
		} else if (item.type == ChatType.OFFICAL.getCode()) {
			return item.latest.contact == null ? 0 : item.latest.contact.time.getTime() / 1000;
		}
		// Any type other than team or official falls through to the contact field.
		return item.latest.message == null ? 0 : item.latest.message.rank;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public ChatItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, and every view below is set on each call, so no text or image
		// from an earlier row stays behind.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_conversation, parent, false);
		}
		ChatItem item = items.get(position);
		String name, text = null;
		byte[] avatar;
		// Contact and official rows fall back to defaultAvatar; team rows switch to the group
		// default below.
		Bitmap defaultBitmap = MainActivity.defaultAvatar;
		if (item.type == ChatType.TEAM.getCode()) {
			name = item.team.settings.name;
			if (item.latest.teamMessage != null) text = item.latest.teamMessage.title;
			avatar = item.team.payload;
			defaultBitmap = MainActivity.defaultGroupAvatar;
		} else if (item.type == ChatType.OFFICAL.getCode()) {
			name = item.official.state.title;
			if (item.latest.contact != null) text = item.latest.contact.content;
			avatar = item.official.payload;
		} else {
			name = item.contact.info.nickName;
			if (item.latest.message != null) text = item.latest.message.content;
			avatar = item.contact.avatar;
		}
		// When the bytes give no bitmap, the row shows the chosen default instead.
		Bitmap bitmap = BitmapUtils.toBitmap(avatar);
		((ImageView) convertView.findViewById(R.id.conv_avatar)).setImageBitmap(bitmap != null ? bitmap : defaultBitmap);
		((TextView) convertView.findViewById(R.id.conv_name)).setText(name);
		((TextView) convertView.findViewById(R.id.conv_text)).setText(text);
		TextView unread = (TextView) convertView.findViewById(R.id.conv_unread);
		unread.setText(String.valueOf(item.unreadCount));
		// The badge is hidden at zero, so a count shows only when it is positive.
		unread.setVisibility(item.unreadCount > 0 ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
