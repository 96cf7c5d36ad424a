/*
 * Shows the sender and greeting from the intent at once, then starts RedPacketDetailThread with
 * the packet id and fills the rest when its result reaches handler. The handler reuses
 * UserRedPacketDetailsActivity's parser and RedpacketsPersendActivity's amount format, so the team
 * and personal detail screens read the same reply. Each record becomes a two-line row, and the
 * record whose key is the user's own id also fills the large amount line. Names come from
 * ContactDatabase and fall back to the raw key.
 */
package com.obvovik.ttstorage.View;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.obvovik.ttstorage.Base.BaseActivity;
import com.obvovik.ttstorage.Base.ContactItem;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.cache.ContactDatabase;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ChatRecord;
import com.obvovik.ttstorage.constants.RankedItem;
import com.obvovik.ttstorage.net.redpacket.RedPacketDetailThread;
import com.obvovik.utils.Utils.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 群红包详情: "info" is the red packet message (its packet id in extra.dealId), "friendlistitem"
 * the sender. Shows the sender, the greeting, the user's own share, and who got how much.
 */
public class TeamRedPacketDetailsActivity extends BaseActivity {
	/**
	 * Kept as fields because the handler fills them after the request returns.
	 */
	private TextView contentText, amountText, summaryText;
	private ListView recordList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redpacket_details_team);
		ChatRecord packetInfo = (ChatRecord) getIntent().getSerializableExtra("info");
		ContactItem sender = (ContactItem) getIntent().getSerializableExtra("friendlistitem");
		contentText = (TextView) findViewById(R.id.tv_content_rp);
		amountText = (TextView) findViewById(R.id.tv_num_rp);
		summaryText = (TextView) findViewById(R.id.tv_user_rp_remain_num);
		recordList = (ListView) findViewById(R.id.lv_redpacket_records);
		findViewById(R.id.image_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if (sender != null) {
			((TextView) findViewById(R.id.tv_name_user)).setText(sender.info.nickName + "的红包");
			Bitmap avatar = BitmapUtils.toBitmap(sender.avatar);
			if (avatar != null) {
				((ImageView) findViewById(R.id.image_redpacket_user)).setImageBitmap(avatar);
			}
		}
		if (packetInfo != null) {
			contentText.setText(packetInfo.content);
			// The request starts only when the message is present; without it the screen shows
			// just the sender.
			new RedPacketDetailThread(handler, packetInfo.extra.dealId).start();
		}
	}

	/**
	 * Created while the activity is built, so handleMessage runs on the UI thread, where the views
	 * may be changed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any other what value leaves the screen as it was first drawn.
			if (msg.what != 200) {
				return;
			}
			UserRedPacketDetailsActivity.RedPacketResult result = UserRedPacketDetailsActivity.parseRedPacketDetail(msg.obj.toString());
			if (result == null) {
				return;
			}
			// The title from the reply replaces the intent's greeting only when it is not empty.
			if (!TextUtils.isEmpty(result.title)) {
				contentText.setText(result.title);
			}
			// For example, openedCount 3 and count 5 give 已领取3/5个, followed by the total as
			// formatAmount prints it.
			summaryText.setText("已领取" + result.openedCount + "/" + result.count + "个，共" + RedpacketsPersendActivity.formatAmount(result.amount) + "元");
			ContactDatabase db = ContactDatabase.getInstance(TeamRedPacketDetailsActivity.this);
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			for (RankedItem record : result.records) {
				String name = record.key;
				// A key that is not a number skips both lookups and is shown as it came.
				try {
					int uid = Integer.parseInt(record.key);
					if (uid == AppConfig.userSession.userId) {
						amountText.setText("¥ " + RedpacketsPersendActivity.formatAmount(record.weight));
						name = AppConfig.userSession.nickName;
					} else if (!TextUtils.isEmpty(db.getDisplayName(uid))) {
						name = db.getDisplayName(uid);
					}
				} catch (NumberFormatException e) {
					// the id is shown as it came
				}
				Map<String, String> row = new HashMap<String, String>();
				// A record whose count is 1 gets the best-luck tag after its name.
				row.put("name", record.count == 1 ? name + "  手气最佳" : name);
				// A null label becomes an empty string, so the line still shows the amount.
				row.put("detail", (record.label == null ? "" : record.label) + "  ¥" + RedpacketsPersendActivity.formatAmount(record.weight));
				rows.add(row);
			}
			recordList.setAdapter(new SimpleAdapter(TeamRedPacketDetailsActivity.this, rows, android.R.layout.simple_list_item_2,
					new String[]{"name", "detail"}, new int[]{android.R.id.text1, android.R.id.text2}));
		}
	};
}
