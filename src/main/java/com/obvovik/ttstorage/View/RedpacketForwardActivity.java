/*
 * Lets the user send a shared red packet to a friend or a team. Either button starts its picker
 * under the one request code PICK. When a picker returns ACTION_FORWARD with a "friend"
 * ContactItem or a "team" TeamItem, the pick is wrapped in a ChatItem of the matching ChatType.
 * That item goes to JsBridgeHelper's callback and the screen closes. Any other result leaves the
 * screen open for another try.
 */
package com.obvovik.ttstorage.View;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obvovik.jsapi.webview.JsBridgeHelper;
import com.obvovik.ttstorage.Base.BaseActivity;
import com.obvovik.ttstorage.Base.TeamItem;
import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.Base.ContactItem;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.constants.ChatType;

/**
 * Picks where a shared red packet ("type", "message") goes: a friend (SelectContactActivity) or a
 * team (SelectTeamActivity). Both pickers answer with resultCode ACTION_FORWARD and the pick under
 * "friend" or "team"; the chosen chat goes back to the web page's share listener.
 */
public class RedpacketForwardActivity extends BaseActivity {
	/**
	 * Public so the pickers can return it as their resultCode.
	 */
	public static final int ACTION_FORWARD = 10;
	/**
	 * Both pickers share this request code. Which one answered is told apart by the extra it
	 * returned.
	 */
	private static final int PICK = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redpacket_forward);
		((TextView) findViewById(R.id.txtTitle)).setText("发送给");
		String message = getIntent().getStringExtra("message");
		((TextView) findViewById(R.id.tv_forward_message)).setText(message == null ? "" : message);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.tv_forward_contact).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both pickers get redirectflag 0.
				startActivityForResult(new Intent(RedpacketForwardActivity.this, SelectContactActivity.class).putExtra("redirectflag", 0), PICK);
			}
		});
		findViewById(R.id.tv_forward_team).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(RedpacketForwardActivity.this, SelectTeamActivity.class).putExtra("redirectflag", 0), PICK);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or one with another result code or no data, leaves this screen open.
		if (requestCode != PICK || resultCode != ACTION_FORWARD || data == null) {
			return;
		}
		ChatItem chatItem = new ChatItem();
		// "friend" is checked first, so if both extras are present the contact wins.
		if (data.getSerializableExtra("friend") instanceof ContactItem) {
			chatItem.type = ChatType.CONTACT.getCode();
			chatItem.contact = (ContactItem) data.getSerializableExtra("friend");
		} else if (data.getSerializableExtra("team") instanceof TeamItem) {
			chatItem.type = ChatType.TEAM.getCode();
			chatItem.team = (TeamItem) data.getSerializableExtra("team");
		} else {
			// Data with neither kind of pick is ignored, and no callback is made.
			return;
		}
		// The callback comes before finish(), while this activity is still a valid context for the
		// bridge.
		JsBridgeHelper.getInstance(this).callback(chatItem, "");
		finish();
	}
}
