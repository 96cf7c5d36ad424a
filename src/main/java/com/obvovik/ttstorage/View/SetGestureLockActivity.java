/*
 * Sets up a pattern view that needs at least MIN_POINTS points and reacts to its callbacks. The
 * first drawing asks for a second, a failed match shakes a red hint, and a confirmed match stores
 * the key, turns the lock on and moves on. The view itself compares the two drawings; this screen
 * only stores the result and updates tipText. The shake animation is built once and reused for
 * every failure.
 */
package com.obvovik.ttstorage.View;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.obvovik.ttstorage.Base.BaseActivity;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.utils.Utils.GestureLockView;
import com.obvovik.utils.Utils.PreferenceUtils;

/**
 * 设置手势密码: the pattern is drawn twice; when both match it becomes the key that
 * CheckoutGestureLockActivity checks (preference account + "gesture_key") and the lock is on.
 * Extra "next": the screen the lock guards (the wallet), opened once the pattern is set.
 */
public class SetGestureLockActivity extends BaseActivity {
	private static final int MIN_POINTS = 4;
	private TextView tipText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_gesturelock);
		tipText = (TextView) findViewById(R.id.gv_textview);
		tipText.setText("请绘制手势密码");
		// Slides the hint 20 px each way; at 50 ms per pass, with two repeats in REVERSE mode, it
		// swings three times in about 150 ms.
		final Animation shake = new TranslateAnimation(-20.0f, 20.0f, 0, 0);
		shake.setDuration(50);
		shake.setRepeatCount(2);
		shake.setRepeatMode(Animation.REVERSE);

		findViewById(R.id.ll_gestruebackbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		GestureLockView gestureLockView = (GestureLockView) findViewById(R.id.gestureLockView);
		// The same constant drives the failure message, so changing it keeps the view's limit and
		// the hint text in step.
		gestureLockView.setLimitNum(MIN_POINTS);
		gestureLockView.setOnGestureFinishListener(new GestureLockView.OnGestureFinishListener() {
			@Override
			public void onGestureFinish(boolean success, String key) {
				if (success) {
					// The user name is used as a prefix, so each signed-in account keeps its own
					// pattern.
					PreferenceUtils.putString(getApplicationContext(), AppConfig.userSession.userName + "gesture_key", key);
					// Settings may be absent; then the key is saved but the lock flag is not set.
					if (AppConfig.settings != null) {
						AppConfig.settings.gestureLock = true;
						AppConfig.settings.save();
					}
					Toast.makeText(SetGestureLockActivity.this, "手势密码设置成功", Toast.LENGTH_SHORT).show();
					Intent next = getIntent().getParcelableExtra("next");
					if (next != null) {
						startActivity(next);
					}
					finish();
				} else {
					// A key of at least MIN_POINTS means the second drawing differed from the
					// first; a shorter key means too few points, e.g. 3 points against MIN_POINTS
					// 4 gives the count message.
					tipText.setText(key.length() >= MIN_POINTS ? "绘制的密码与上次不一致！" : "绘制的个数不能低于" + MIN_POINTS + "个");
					tipText.setTextColor(Color.parseColor("#FF2525"));
					tipText.startAnimation(shake);
				}
			}

			@Override
			public void onFirstPattern() {
				tipText.setText("请再次绘制手势密码");
				// Resets the colour that a failed attempt turned red.
				tipText.setTextColor(Color.WHITE);
			}
		});
	}
}
