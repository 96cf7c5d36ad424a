/*
 * Loads a team's members from the local store, fills each one with avatar bytes, and shows them
 * through MemberAdapter with checking turned off. The title shows the member count. With no teamId
 * extra the list stays empty and the title reads zero. A tap wraps the member in a contact
 * ChatItem and opens ProfileActivity. loadMembers is package-visible, so other screens in the
 * package can reuse the same lookup.
 */
package com.obvovik.ttstorage.View;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.ttstorage.Base.BaseActivity;
import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.Base.ContactItem;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.cache.TeamStore;
import com.obvovik.ttstorage.cache.AvatarLoader;
import com.obvovik.ttstorage.constants.ChatType;

import java.util.ArrayList;
import java.util.List;

/**
 * All members of a team (extra "teamId", a numeric string) as cached locally; tapping one opens
 * the member's profile.
 */
public class TeamMemberListActivity extends BaseActivity {
	/**
	 * Starts as an empty list rather than null, so the count in the title and the adapter both
	 * work when no team id is given.
	 */
	private List<ContactItem> members = new ArrayList<ContactItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_member_list);
		((LinearLayout) findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String teamId = getIntent().getStringExtra("teamId");
		if (!TextUtils.isEmpty(teamId)) {
			// Replaces the empty default with the store's list. The click handler reads this same
			// field, so its positions match the adapter's rows.
			members = loadMembers(this, Integer.parseInt(teamId));
		}
		((TextView) findViewById(R.id.txtTitle)).setText("群成员(" + members.size() + ")");
		MemberAdapter adapter = new MemberAdapter(this, members);
		// A browsing list: rows here are shown without check boxes to select.
		adapter.checkable = false;
		ListView listView = (ListView) findViewById(R.id.member_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ChatItem item = new ChatItem();
				item.type = ChatType.CONTACT.getCode();
				item.contact = members.get(position);
				startActivity(new Intent(TeamMemberListActivity.this, ProfileActivity.class).putExtra("withitem", item));
			}
		});
	}

	/** The team's cached members with their cached avatars. */
	static List<ContactItem> loadMembers(android.content.Context context, int teamId) {
		List<ContactItem> list = TeamStore.getInstance(context).getMembers(teamId);
		AvatarLoader loader = AvatarLoader.getInstance(context);
		for (ContactItem item : list) {
			// Members with an empty avatar URL keep whatever avatar they already had; the loader
			// looks bytes up by user name and URL.
			if (!TextUtils.isEmpty(item.info.avatarUrl)) {
				item.avatar = loader.loadAvatarBytes(item.info.userName, item.info.avatarUrl);
			}
		}
		return list;
	}
}
