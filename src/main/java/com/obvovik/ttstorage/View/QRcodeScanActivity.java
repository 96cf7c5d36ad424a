package com.obvovik.ttstorage.View;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.obvovik.ttstorage.Base.BaseActivity;

/**
 * 二维码扫描结果处理.
 */
public class QRcodeScanActivity extends BaseActivity {

	/**
	 * A web address opens in the in-app browser; any other text is shown in a dialog.
	 */
	public static void showResult(String result, Context context) {
		if (TextUtils.isEmpty(result)) {
			Toast.makeText(context, "未识别到二维码", Toast.LENGTH_SHORT).show();
			return;
		}
		String text = result.trim();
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
