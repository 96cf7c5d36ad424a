/*
 * Binds a list of contacts to rows that show an avatar, a name and a check box. Each row's views
 * are found once and kept in a ViewHolder set as the row's tag, so recycled rows are not searched
 * again. Checked states live in one static map keyed by row position, which every instance and
 * every caller of getCheckedStates share. Building an adapter clears that map. updateList leaves
 * the map alone, so its entries stay tied to positions rather than to items.
 */
package com.obvovik.ttstorage.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovik.ttstorage.Base.ContactItem;
import com.obvovik.ttstorage.R;
import com.obvovik.utils.Utils.BitmapUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of team members or friends: avatar, name and a check box. The checked states are kept by
 * list position in one shared map, which a new adapter starts empty.
 */
public class MemberAdapter extends BaseAdapter {
	/**
	 * Maps a row position to its checked state. A missing key counts as unchecked.
	 */
	private static Map<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();

	private Context context;
	private List<ContactItem> items;
	/** false hides the check boxes (plain member list) */
	public boolean checkable = true;

	public static class ViewHolder {
		public ImageView avatar;
		public TextView name;
		public CheckBox checkBox;
	}

	public MemberAdapter(Context context, List<ContactItem> items) {
		this.context = context;
		this.items = items;
		// Clearing here drops any selection left by an earlier list, even one another screen is
		// still showing.
		checkedStates.clear();
	}

	public static Map<Integer, Boolean> getCheckedStates() {
		return checkedStates;
	}

	public void updateList(List<ContactItem> list) {
		this.items = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view shows no rows.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** The nickname, else the account. */
	public static String displayName(ContactItem item) {
		// For example, nickName "" with userName "abc" gives "abc". A null item or null info gives
		// "".
		if (item == null || item.info == null) return "";
		return TextUtils.isEmpty(item.info.nickName) ? item.info.userName : item.info.nickName;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflation happens only for a fresh row. A recycled convertView already carries its
		// holder in the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_team_member, parent, false);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_member);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ContactItem item = items.get(position);
		holder.name.setText(displayName(item));
		Bitmap avatar = BitmapUtils.toBitmap(item.avatar);
		// Falls back to the shared default avatar when the bytes do not decode, and to the
		// drawable below when that is null too.
		if (avatar == null) avatar = MainActivity.defaultAvatar;
		if (avatar != null) {
			holder.avatar.setImageBitmap(avatar);
		} else {
			holder.avatar.setImageResource(R.drawable.default_avatar);
		}
		// GONE removes the box and the space it would take.
		holder.checkBox.setVisibility(checkable ? View.VISIBLE : View.GONE);
		Boolean checked = checkedStates.get(position);
		// The state is set on every bind because a recycled row still shows the check of the row
		// it last held.
		holder.checkBox.setChecked(checked != null && checked);
		return convertView;
	}
}
