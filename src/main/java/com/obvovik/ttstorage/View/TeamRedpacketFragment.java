/*
 * Collects count, amount and greeting, and enables the send button only while the entry is valid.
 * On send it opens MyWebBrowserActivity at the red packet send path, with the values in the query.
 * Subclasses choose the type, which also decides whether the amount field holds one share or the
 * total. onResult is the entry point from the hosting activity: a ChatItem must arrive before
 * sending does anything, and a later NamedValue stores the message, sends it and closes the
 * activity.
 */
package com.obvovik.ttstorage.View;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.Base.DataCallback;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.chat.MessageStore;
import com.obvovik.ttstorage.chat.TeamChatService;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.GroupRecord;
import com.obvovik.ttstorage.constants.MessageType;
import com.obvovik.ttstorage.constants.NamedValue;
import com.obvovik.ttstorage.constants.SendType;
import com.obvovik.ttstorage.constants.TeamNotifyType;
import com.obvovik.utils.Utils.TimeUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * One tab of RedpacketsTeamsendActivity: count, amount and greeting of a team red packet, paid on
 * the red packet page. The activity hands in the team chat (a ChatItem) when the tab attaches, and
 * the page's success (a NamedValue whose key is the packet id), which puts the red packet message
 * into the team chat.
 */
public abstract class TeamRedpacketFragment extends Fragment implements DataCallback {
	/** No single share above this amount. */
	private static final double MAX_SHARE = 200.00;
	/**
	 * Null until the activity hands in the team chat; both sending and the result path do nothing
	 * while it is null.
	 */
	private ChatItem teamChat;
	/**
	 * Set when sending and read back in onResult, so the stored message carries the greeting that
	 * went into the URL.
	 */
	private String title;
	private EditText countEdit, amountEdit, greetingEdit;
	private TextView totalText;
	private Button sendButton;

	/** SEND_TYP_LUCK or SEND_TYP_AVERAGE. */
	protected abstract SendType sendType();

	/** Average packets are entered per share, luck packets as the total. */
	private boolean perShare() {
		return sendType() == SendType.SEND_TYP_AVERAGE;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_redpacket_team, container, false);
		countEdit = (EditText) view.findViewById(R.id.et_redpacket_count);
		amountEdit = (EditText) view.findViewById(R.id.et_redpacket_amount);
		greetingEdit = (EditText) view.findViewById(R.id.et_redpacket_greeting);
		totalText = (TextView) view.findViewById(R.id.tv_redpacket_total);
		sendButton = (Button) view.findViewById(R.id.btn_redpacket_send);
		((TextView) view.findViewById(R.id.tv_redpacket_amount_label)).setText(perShare() ? "单个金额" : "总金额");
		TextWatcher watcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				int count = count();
				double amount = amount();
				totalText.setText("¥" + RedpacketsPersendActivity.formatAmount(total()));
				// Each share must be positive and at most MAX_SHARE. A luck total of 500 over 2
				// shares gives 250 each and stays disabled, while 500 over 3 gives about 166.67
				// and is allowed. Count 0 fails the first test, so the division is never reached
				// with it.
				sendButton.setEnabled(count > 0 && amount > 0 && (perShare() ? amount : amount / count) <= MAX_SHARE);
			}
		};
		countEdit.addTextChangedListener(watcher);
		amountEdit.addTextChangedListener(watcher);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (teamChat == null) {
					return;
				}
				// An empty or blank greeting falls back to the same default that onResult uses.
				title = greetingEdit.getText().toString().trim();
				if (TextUtils.isEmpty(title)) {
					title = "大吉大利 财源滚滚";
				}
				try {
					Intent intent = new Intent(getActivity(), MyWebBrowserActivity.class);
					// The title is URL-encoded because it may hold spaces and Chinese text. amt is
					// always the total, so an average packet of 5 per share with count 4 sends amt
					// as 20.
					intent.putExtra("url", AppConfig.redPacketSendPath + "?typ=" + sendType().getCode()
							+ "&title=" + URLEncoder.encode(title, "UTF-8")
							+ "&amt=" + RedpacketsPersendActivity.formatAmount(total())
							+ "&touserid=" + teamChat.team.settings.id + "&count=" + count());
					startActivity(intent);
				} catch (UnsupportedEncodingException e) {
					// UTF-8 is always there
				}
			}
		});
		return view;
	}

	/**
	 * Blank or non-numeric input counts as 0, which keeps the send button disabled.
	 */
	private int count() {
		try {
			return Integer.parseInt(countEdit.getText().toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private double amount() {
		try {
			return Double.parseDouble(amountEdit.getText().toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** What the packet holds in all. */
	private double total() {
		// Average: 5 per share with count 4 gives 20. Luck: the entered amount already is the
		// total.
		return perShare() ? amount() * count() : amount();
	}

	@Override
	public void onResult(Object object) {
		if (object instanceof ChatItem) {
			teamChat = (ChatItem) object;
		} else if (object instanceof NamedValue && teamChat != null) {
			GroupRecord record = new GroupRecord();
			// The team id goes into type and the packet id from the page goes into note.
			record.type = teamChat.team.settings.id;
			record.uid = AppConfig.userSession.userId;
			record.sequence = TimeUtils.currentTime();
			record.visible = false;
			record.enabled = false;
			record.flag = MessageType.RED_PACKET_MSG.getCode();
			// Marks the red packet as not yet opened in the stored message.
			record.count = TeamNotifyType.RPUNOPENED.getCode();
			record.title = title == null ? "大吉大利 财源滚滚" : title;
			record.note = ((NamedValue) object).key;
			// Stored first, so the new row id can be put in level before the message is sent and
			// broadcast.
			int id = MessageStore.getInstance(getActivity()).insertTeamMessage(record);
			// If the insert fails, nothing is sent or broadcast, but the activity still closes.
			if (id > 0) {
				record.level = id;
				TeamChatService.getInstance(getActivity()).sendTeamMessage(record);
				// Two broadcasts carry the same record, one under a general object action and one
				// under a red-packet action.
				getActivity().sendBroadcast(new Intent("com.obvovik.ttstorage.COMMON_OBJECT_ACTION").putExtra("object", record));
				getActivity().sendBroadcast(new Intent("com.obvovik.ttstorage.CHAT_REDPACKET_RECEIVED").putExtra("object", record));
			}
			getActivity().finish();
		}
	}
}
