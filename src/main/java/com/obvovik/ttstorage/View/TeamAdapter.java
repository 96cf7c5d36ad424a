/*
 * Binds TeamItem rows into item_team_list views, reusing recycled views, and makes each row
 * clickable to open ChatTeamActivity with a team ChatItem under "withitem". The list is held by
 * reference; setItems swaps it and asks the list view to redraw. Avatars are decoded from the
 * team's payload bytes. When that fails they fall back to the shared default bitmap in
 * MainActivity and then to a drawable resource.
 */
package com.obvovik.ttstorage.View;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovik.ttstorage.Base.TeamItem;
import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.constants.ChatType;
import com.obvovik.utils.Utils.BitmapUtils;

import java.util.List;

/**
 * Rows of the user's teams: avatar, name and member count. Tapping a row opens the team chat.
 */
public class TeamAdapter extends BaseAdapter {
	private Context context;
	private List<TeamItem> items;

	public TeamAdapter(Context context, List<TeamItem> items) {
		this.context = context;
		this.items = items;
	}

	public void setItems(List<TeamItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be built before any data arrives.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// Unlike getCount, this has no null guard; it is only reached for positions below
		// getCount.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, because rows carry no stable id here.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_team_list, parent, false);
		}
		final TeamItem team = items.get(position);
		ImageView avatarView = (ImageView) convertView.findViewById(R.id.iv_avatar);
		TextView nameView = (TextView) convertView.findViewById(R.id.tv_name);
		TextView countView = (TextView) convertView.findViewById(R.id.tv_count);
		TextView signView = (TextView) convertView.findViewById(R.id.tv_sign);

		nameView.setText(team.settings.name);
		countView.setText("(" + team.settings.memberCount + "人)");
		signView.setText(team.settings.sign);
		Bitmap avatar = BitmapUtils.toBitmap(team.payload);
		// Fallback order: the decoded payload, then MainActivity's shared bitmap, then the bundled
		// drawable when that bitmap is also unset.
		if (avatar == null) avatar = MainActivity.defaultGroupAvatar;
		if (avatar != null) {
			avatarView.setImageBitmap(avatar);
		} else {
			avatarView.setImageResource(R.drawable.default_group_avatar);
		}
		// The listener is set on every bind, so a recycled view opens the team it now shows and
		// not the one it held before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatItem item = new ChatItem();
				item.type = ChatType.TEAM.getCode();
				item.team = team;
				context.startActivity(new Intent(context, ChatTeamActivity.class).putExtra("withitem", item));
			}
		});
		return convertView;
	}
}
