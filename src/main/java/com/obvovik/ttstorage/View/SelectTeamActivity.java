/*
 * Builds a list of the user's cached teams and acts on the tapped row, then closes. The names list
 * is filled in the same order as teams, so a row position indexes straight into teams, and the
 * click handler relies on that match. The extra is read once in onCreate and decides whether the
 * choice leaves through JsBridgeHelper or as an activity result.
 */
package com.obvovik.ttstorage.View;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.jsapi.webview.JsBridgeHelper;
import com.obvovik.ttstorage.Base.BaseActivity;
import com.obvovik.ttstorage.Base.TeamItem;
import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.cache.TeamStore;
import com.obvovik.ttstorage.constants.ChatType;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks one of the user's teams. With "redirectflag" above 0 (the default) the team chat goes to
 * the web page's share listener; otherwise it is returned under "team" with
 * RedpacketForwardActivity.ACTION_FORWARD.
 */
public class SelectTeamActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_list);
		((TextView) findViewById(R.id.txtTitle)).setText("请选择群聊");
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Declared final so the click listener can capture it; a missing extra gives 1, so only a
		// caller passing 0 or less gets the activity result.
		final int redirectFlag = getIntent().getIntExtra("redirectflag", 1);
		final List<TeamItem> teams = TeamStore.getInstance(this).getTeams();
		List<String> names = new ArrayList<String>();
		for (TeamItem team : teams) {
			// A team named A with 12 members shows as A(12); only names go to the adapter, while
			// the TeamItem objects stay in teams.
			names.add(team.settings.name + "(" + team.settings.memberCount + ")");
		}
		ListView list = (ListView) findViewById(R.id.simple_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position maps straight into teams because names was built from it in the
				// same order.
				TeamItem team = teams.get(position);
				if (redirectFlag > 0) {
					ChatItem chatItem = new ChatItem();
					chatItem.type = ChatType.TEAM.getCode();
					chatItem.team = team;
					JsBridgeHelper.getInstance(SelectTeamActivity.this).callback(chatItem, "");
				} else {
					setResult(RedpacketForwardActivity.ACTION_FORWARD, new Intent().putExtra("team", team));
				}
				// Both branches end here, so the picker never stays open after a tap.
				finish();
			}
		});
	}
}
