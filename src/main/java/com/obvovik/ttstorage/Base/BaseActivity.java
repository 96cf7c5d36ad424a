package com.obvovik.ttstorage.Base;

import android.support.v4.app.FragmentActivity;
import android.content.Intent;
import android.os.Bundle;

import com.obvovik.ttstorage.ttapplication;
import com.obvovik.utils.Utils.ActivityHelper;
import com.obvovik.utils.Utils.CommonUtils;
import com.obvovik.utils.Utils.FileUtils;
import com.obvovik.utils.Utils.TimeUtils;

/**
 * Records whether an app screen is in the foreground. NotifyService reads this state every 10
 * seconds and requests a chat reconnect while it is 0 or below. A FragmentActivity, so that a
 * screen can hold support fragments (MainActivity's contacts and shop tabs).
 */
public class BaseActivity extends FragmentActivity {

	@Override
	protected void onPause() {
		super.onPause();
		CommonUtils.setAppState(0, FileUtils.stateFile);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CommonUtils.setAppState(1, FileUtils.stateFile);
		
		long curTime = TimeUtils.currentTime();
		if (ttapplication.startTime > 0) {
			long diff = curTime - ttapplication.startTime;
			// The check only runs while startTime is set, and it is cleared after sending, so the
			// timeout broadcast goes out once until startTime is set again.
			if (diff > 60) // 超时
            {
                Intent broadcastIntent = new Intent("com.obvovik.ttstorage.COMMON_STRING_ACTION");
                broadcastIntent.putExtra("message", "timeout");
                sendBroadcast(broadcastIntent);
                
                ttapplication.startTime = 0;
            }
		} 
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		ActivityHelper.addActivity(this);
	}
	
}
