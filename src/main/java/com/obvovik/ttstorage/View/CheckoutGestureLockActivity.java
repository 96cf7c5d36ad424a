/*
 * Unlocks with the gesture pattern stored in preferences under the user name plus "gesture_key". A
 * matching gesture opens the wallet page in MyWebBrowserActivity and closes this screen. Each
 * failed gesture raises errorCount, and from the fifth failure on, every failure opens the reset
 * dialog, which hashes the typed login password and compares it with the stored hash. On a match
 * the stored gesture key is emptied and SetGestureLockActivity starts; the forget button opens the
 * same dialog at any time.
 */
package com.obvovik.ttstorage.View;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.ttstorage.Base.BaseActivity;
import com.obvovik.ttstorage.Base.FXAlertDialog;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.chat.ChatService;
import com.obvovik.utils.Utils.GestureLockView;
import com.obvovik.utils.Utils.HashUtils;
import com.obvovik.utils.Utils.PreferenceUtils;

import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 验证手势密码
 * 
 */
public class CheckoutGestureLockActivity extends BaseActivity {

	private Context context;
	
	private Button forgetButton;// 重置手势密码

	private LinearLayout backLayout;
	private TextView dialogTitle;
	private GestureLockView gestureLockView;

	private TextView tipText;

	private Animation shakeAnimation;
	/**
	 * This is the number of failures before the reset dialog appears. errorCount is never lowered,
	 * so with 5 the fifth failure and every later one open the dialog.
	 */
	private int maxErrorCount = 5;
	private int errorCount;// 错误的次数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkout_gesturelock);
		context = this;

		initViews();

	}

	public void initViews() {
		gestureLockView = (GestureLockView) findViewById(R.id.gestureLockView);
		tipText = (TextView) findViewById(R.id.textview);
		tipText.setTextColor(Color.parseColor("#FFFFFF"));
		tipText.setVisibility(View.VISIBLE);
		tipText.setText("输入手势密码解锁");
		// The shake moves 20 px to each side over 50 ms, and two reverse repeats make three
		// passes, about 150 ms in all.
		shakeAnimation = new TranslateAnimation(-20.0f, 20.0f, 0, 0);
		shakeAnimation.setDuration(50);
		shakeAnimation.setRepeatCount(2);
		shakeAnimation.setRepeatMode(Animation.REVERSE);

		String key = PreferenceUtils.getString(this, AppConfig.userSession.userName
				+ "gesture_key");

		// With no stored key the screen closes, but finish() does not return from this method, so
		// the remaining views and listeners are still set up.
		if (TextUtils.isEmpty(key)) {
			finish();
		} else {
			gestureLockView.setKey(key);
		}

		backLayout = (LinearLayout) findViewById(R.id.ll_gestruebackbtn);
		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		forgetButton = (Button) findViewById(R.id.forget_gestrue);
		forgetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 弹出重置手势密码
				showResetDialog();

			}
		});
		gestureLockView
				.setOnGestureFinishListener(new GestureLockView.OnGestureFinishListener() {
					@Override
					public void onGestureFinish(boolean success, String key) {

						if (success) {
							tipText.setTextColor(Color.parseColor("#FFFFFF"));
							tipText.setVisibility(View.VISIBLE);
							tipText.setText("密码正确");
							tipText.startAnimation(shakeAnimation);

							Intent intent = new Intent(
									CheckoutGestureLockActivity.this,
									MyWebBrowserActivity.class);
							intent.putExtra("url", AppConfig.walletPagePath);
							intent.putExtra("title", "我的钱包");
							startActivity(intent);
							finish();

						} else {
							// 记错密码次数
							errorCount++;
							if (errorCount >= maxErrorCount) {
								// 错误次数达到上限，提示重置手势密码
								showResetDialog();
							}
							tipText.setTextColor(Color.parseColor("#FF2525"));
							tipText.setVisibility(View.VISIBLE);
							tipText.setText("密码错误" + errorCount + "次");
							tipText.startAnimation(shakeAnimation);
						}
					}
				});
	}

	private void showResetDialog() {
		final AlertDialog dlg = new AlertDialog.Builder(context).create();
		// setContentView is called after show(), since the dialog installs its own layout when
		// first shown and would replace one set earlier.
		dlg.show();
		final Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_input);
		dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM); // 显示软键盘所需

		Button okButton = (Button) window.findViewById(R.id.btn_ok);
		dialogTitle = (TextView) window.findViewById(R.id.tv_dialoginput_Title);
		dialogTitle.setText("输入登录密码,重新设置手势密码");
		LinearLayout cancelLayout = (LinearLayout) window
				.findViewById(R.id.ll_cancel);
		final EditText inputEdit = (EditText) window
				.findViewById(R.id.dialg_input_edit);
		// The keyboard is requested after a 100 ms delay on the timer's thread, which gives the
		// just-shown dialog time to put focus on the edit field.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) inputEdit
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(inputEdit, 0);

			}
		}, 100);

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The trimmed password is hashed and compared with the stored hash in lower case.
				// An empty hash returns at once and leaves the dialog open. Every other path,
				// including a missing hash algorithm, reaches the cancel at the end.
				String password = inputEdit.getText().toString().trim();
				try {
					String passwordMD5Hex = HashUtils
							.hash(password);
					String storedPasswordHash = ChatService
							.getInstance(context).getUserInfo().passwordHash
							.toLowerCase();
					if (TextUtils.isEmpty(passwordMD5Hex)) {
						return;
					}
					if (storedPasswordHash.equals(passwordMD5Hex)) {
						// The gesture key is cleared before the set screen opens. While it stays
						// empty, this screen closes itself on open, as in initViews.
						PreferenceUtils.putString(
								getApplicationContext(), AppConfig.userSession.userName + "gesture_key", "");
						Intent i = new Intent(CheckoutGestureLockActivity.this,
								SetGestureLockActivity.class);
						startActivity(i);
						finish();

					} else {
						context.startActivity(new Intent(context, 
								FXAlertDialog.class).putExtra(
								"msg", "您输入的登录密码错误"));
					}
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
				dlg.cancel();
			}
		});
		cancelLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});

	}
}
