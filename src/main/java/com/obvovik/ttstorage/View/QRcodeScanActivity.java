/*
 * Turns a scanned string into a navigation step or a message, using a static method that keeps no
 * state. Empty text only shows a toast. Text with the app's own URL prefix opens a screen. Any
 * other http or https text opens the in-app browser, and the rest is shown in a dialog.
 */
package com.obvovik.ttstorage.View;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.obvovik.ttstorage.Base.BaseActivity;
import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.Base.ContactItem;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ChatType;

/**
 * 二维码扫描结果处理.
 */
public class QRcodeScanActivity extends BaseActivity {

	/**
	 * The app's own codes (QRCodeUtil: qrCodeUrl + "?a=..&v=..") open the team's join screen
	 * (a=t, v=team id) or the user's profile (v=uid); another web address opens in the in-app
	 * browser; any other text is shown in a dialog.
	 */
	public static void showResult(String result, Context context) {
		if (TextUtils.isEmpty(result)) {
			Toast.makeText(context, "未识别到二维码", Toast.LENGTH_SHORT).show();
			return;
		}
		// Trimming first keeps surrounding whitespace from defeating the prefix checks below.
		String text = result.trim();
		// Requires "?" right after the prefix. For example, qrCodeUrl + "?a=t&v=15" opens the join
		// screen with teamid "15".
		if (text.startsWith(AppConfig.qrCodeUrl + "?")) {
			Uri uri = Uri.parse(text);
			String id = uri.getQueryParameter("v");
			// The team id is passed on as read, even when v is missing and it is null.
			if ("t".equals(uri.getQueryParameter("a"))) {
				context.startActivity(new Intent(context, ApplyforTeamQrActivity.class).putExtra("teamid", id));
				return;
			}
			// Only an all-digit v opens a profile. "12a" or a missing v falls through, so the same
			// text is then handled as a web address.
			if (id != null && id.matches("\\d+")) {
				ChatItem item = new ChatItem();
				item.type = ChatType.CONTACT.getCode();
				item.contact = new ContactItem();
				item.contact.info.userId = Integer.parseInt(id);
				context.startActivity(new Intent(context, ProfileActivity.class).putExtra("withitem", item));
				return;
			}
		}
		// Only the scheme is checked, not the host.
		if (text.startsWith("http://") || text.startsWith("https://")) {
			Intent intent = new Intent(context, MyWebBrowserActivity.class);
			intent.putExtra("url", text);
			intent.putExtra("title", "扫描结果");
			context.startActivity(intent);
		} else {
			new AlertDialog.Builder(context).setTitle("扫描结果").setMessage(text)
					.setPositiveButton("确定", null).show();
		}
	}
}
