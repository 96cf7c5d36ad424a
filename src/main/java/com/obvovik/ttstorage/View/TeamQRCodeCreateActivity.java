/*
 * Reads the team id from the launching intent, shows the team's cached name when the store knows
 * it, and draws a QR code generated from that id. A missing id leaves the card blank, after the
 * title and back button are already set up.
 */
package com.obvovik.ttstorage.View;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.ttstorage.Base.BaseActivity;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.Utils.QRCodeUtil;
import com.obvovik.ttstorage.cache.TeamStore;
import com.obvovik.ttstorage.constants.TeamInfo;

/**
 * A team's QR card: its name and the QR code others scan to join. Extras: "qrteamid" (team id as a
 * string) and "qrteamact" (the ContactType code of a team).
 */
public class TeamQRCodeCreateActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_qrcode);
		((TextView) findViewById(R.id.txtTitle)).setText("群二维码名片");
		((LinearLayout) findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String teamId = getIntent().getStringExtra("qrteamid");
		// Returns only after the back button is wired, so the screen can still be closed.
		if (TextUtils.isEmpty(teamId)) return;
		// The id is trimmed first, so " 42 " parses as 42.
		int id = Integer.parseInt(teamId.trim());
		TeamInfo team = TeamStore.getInstance(this).findTeam(id);
		if (team != null) {
			((TextView) findViewById(R.id.tv_team_name)).setText(team.name);
		}
		// The code is built from the id alone, so it is drawn even when the team is not in the
		// local store.
		Bitmap qrCode = QRCodeUtil.createTeamQRCode(id);
		if (qrCode != null) {
			((ImageView) findViewById(R.id.iv_team_qrcode)).setImageBitmap(qrCode);
		}
	}
}
