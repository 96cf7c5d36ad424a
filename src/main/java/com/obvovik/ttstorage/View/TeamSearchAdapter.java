/*
 * Binds search result maps into the same item_team_list layout that TeamAdapter uses, showing the
 * name with the team number, the member count and the sign. Each avatar starts as the default
 * drawable and is replaced by an ImageDownloadTask when the icon is a web address. Unlike
 * TeamAdapter, this adapter sets no click listener on its rows.
 */
package com.obvovik.ttstorage.View;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovik.ttstorage.R;
import com.obvovik.utils.Utils.ImageDownloadTask;

import java.util.List;
import java.util.Map;

/**
 * Rows of found or recommended teams. Each map holds name, icon (avatar URL), teamhao (team
 * number), num (member count) and sign (introduction).
 */
public class TeamSearchAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, String>> items;

	public TeamSearchAdapter(Context context, List<Map<String, String>> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be built before results arrive.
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
			convertView = LayoutInflater.from(context).inflate(R.layout.item_team_list, parent, false);
		}
		Map<String, String> team = items.get(position);
		ImageView avatarView = (ImageView) convertView.findViewById(R.id.iv_avatar);
		((TextView) convertView.findViewById(R.id.tv_name)).setText(team.get("name") + "(" + team.get("teamhao") + ")");
		((TextView) convertView.findViewById(R.id.tv_count)).setText("(" + team.get("num") + "人)");
		((TextView) convertView.findViewById(R.id.tv_sign)).setText(team.get("sign"));
		String icon = team.get("icon");
		// Reset on every bind, so a recycled row does not keep another team's picture while its
		// own loads, or when it has none.
		avatarView.setImageResource(R.drawable.default_group_avatar);
		// Only values that begin with http are fetched; null or other values keep the default.
		if (icon != null && icon.startsWith("http")) {
			new ImageDownloadTask(avatarView, R.drawable.default_group_avatar).execute(new String[] { icon });
		}
		return convertView;
	}
}
