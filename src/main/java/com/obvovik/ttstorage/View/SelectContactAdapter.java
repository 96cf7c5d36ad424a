/*
 * Lists friends as rows with a name and an avatar, each item's letter header shown only on the
 * first row of its letter. Sections are the character codes of the upper-cased first letter of
 * each holder's text. getView shows the header when getPositionForSection of a row's own section
 * returns that row. This only works if the list is already grouped by that letter. The row name is
 * the contact's nickName as is, with no fallback to the account name.
 */
package com.obvovik.ttstorage.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.obvovik.ttstorage.Base.ContactItem;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.constants.TextHolder;
import com.obvovik.utils.Utils.BitmapUtils;

import java.util.List;

/**
 * Friends to pick from, sorted by letter: each letter heads its group once. Sections are the
 * letters' character codes, as the side bar asks for them.
 */
public class SelectContactAdapter extends BaseAdapter implements SectionIndexer {
	private Context context;
	private List<TextHolder> contacts;

	public SelectContactAdapter(Context context, List<TextHolder> contacts) {
		this.context = context;
		this.contacts = contacts;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return contacts == null ? 0 : contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_select_contact, parent, false);
		}
		TextHolder holder = contacts.get(position);
		ContactItem contact = holder.contact;
		TextView catalog = (TextView) convertView.findViewById(R.id.catalog);
		// With texts "Li", "Lu", "Ma", row 1 is in section 76 ('L'), first found at 0, so no
		// header. Row 2 is in section 77, first found at 2, so it gets one.
		if (position == getPositionForSection(getSectionForPosition(position))) {
			catalog.setVisibility(View.VISIBLE);
			catalog.setText(holder.getText());
		} else {
			catalog.setVisibility(View.GONE);
		}
		((TextView) convertView.findViewById(R.id.tv_name)).setText(contact.info.nickName);
		Bitmap avatar = BitmapUtils.toBitmap(contact.avatar);
		if (avatar == null) {
			// The shared default avatar is used when the contact's bytes do not decode. The
			// drawable below is used only when that is null too.
			avatar = MainActivity.defaultAvatar;
		}
		ImageView avatarView = (ImageView) convertView.findViewById(R.id.iv_avatar);
		if (avatar != null) {
			avatarView.setImageBitmap(avatar);
		} else {
			avatarView.setImageResource(R.drawable.defaultface);
		}
		return convertView;
	}

	/** The first row filed under this letter's code, or -1. */
	@Override
	public int getPositionForSection(int section) {
		// Linear scan, run once for each row getView binds.
		for (int i = 0; i < getCount(); i++) {
			String text = contacts.get(i).getText();
			if (text.length() > 0 && text.toUpperCase().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		String text = contacts.get(position).getText();
		// An empty text gets '#', which matches only a row whose text starts with '#'. With no
		// such row its header stays hidden.
		return text.length() > 0 ? text.toUpperCase().charAt(0) : '#';
	}

	@Override
	public Object[] getSections() {
		return null;
	}
}
