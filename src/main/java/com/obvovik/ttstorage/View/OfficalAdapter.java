/*
 * Shows official accounts as rows with a title and an icon, taken from each item's profile. A
 * letter header appears only on the first row of its letter. getSectionForPosition turns a row
 * into the character code of its name's upper-cased first letter. getPositionForSection scans for
 * the first row with that code. getView shows the header when the two agree, so the list must
 * already be grouped by letter.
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

import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.constants.NameHolder;
import com.obvovik.utils.Utils.BitmapUtils;

import java.util.List;

/**
 * Official accounts sorted by letter: icon and title, each letter heading its group once. Sections
 * are the letters' character codes, as the side bar asks for them.
 */
public class OfficalAdapter extends BaseAdapter implements SectionIndexer {
	private Context context;
	private List<NameHolder> items;

	public OfficalAdapter(Context context, List<NameHolder> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_select_contact, parent, false);
		}
		NameHolder item = items.get(position);
		TextView catalog = (TextView) convertView.findViewById(R.id.catalog);
		// With names "Apple", "Art", "Bee", row 1 maps to section 65 ('A'), whose first row is 0,
		// so its header is hidden. Row 2 maps to 66, first found at 2, so "Bee" gets a header.
		if (position == getPositionForSection(getSectionForPosition(position))) {
			catalog.setVisibility(View.VISIBLE);
			catalog.setText(item.getName());
		} else {
			catalog.setVisibility(View.GONE);
		}
		((TextView) convertView.findViewById(R.id.tv_name)).setText(item.profile.state.title);
		byte[] icon = item.profile.payload;
		Bitmap bitmap = BitmapUtils.toBitmap(icon);
		ImageView iconView = (ImageView) convertView.findViewById(R.id.iv_avatar);
		if (bitmap != null) {
			iconView.setImageBitmap(bitmap);
		} else {
			// Used when the payload is missing or does not decode.
			iconView.setImageResource(R.drawable.defaultface);
		}
		return convertView;
	}

	/** The first row filed under this letter's code, or -1. */
	@Override
	public int getPositionForSection(int section) {
		// Linear scan on every call. getView runs it once per bound row.
		for (int i = 0; i < getCount(); i++) {
			String name = items.get(i).getName();
			if (name.length() > 0 && name.toUpperCase().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		String name = items.get(position).getName();
		// The char is widened to int. An empty name gets '#', which matches only a row whose name
		// starts with '#'. With no such row the lookup returns -1 and that row shows no header.
		return name.length() > 0 ? name.toUpperCase().charAt(0) : '#';
	}

	@Override
	public Object[] getSections() {
		return null;
	}
}
