/*
 * Shows the about screen: a title string and "版本 " followed by the version name, with a back
 * button that closes the activity.
 */
package com.obvovik.ttstorage.View;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obvovik.ttstorage.Base.BaseActivity;
import com.obvovik.ttstorage.R;

/**
 * 关于TT: the app's name and version.
 */
public class AboutTTActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_abouttt);
		((TextView) findViewById(R.id.tv_abouttitle)).setText(R.string.abouttt);
		((TextView) findViewById(R.id.tv_version)).setText("版本 " + MainActivity.getVersionName(this));
		// The back button only finishes this activity.
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
