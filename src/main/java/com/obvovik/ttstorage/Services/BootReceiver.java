/*
 * Restarts the watchdog alarm whenever a broadcast arrives. Both branches call
 * AlarmReceiver.scheduleAlarm, and only the log text tells BOOT_COMPLETED apart from any other
 * action the receiver gets. Because scheduleAlarm replaces its earlier alarm, repeated broadcasts
 * do not pile up extra alarms.
 */
package com.obvovik.ttstorage.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvovik.ttstorage.constants.Flags;
import com.obvovik.utils.Utils.LogUtils;

public class BootReceiver extends BroadcastReceiver {

    public static final String BOOT_COMPLETED_ACTION = "android.intent.action.BOOT_COMPLETED";
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	if(Flags.logEnabled)
    		LogUtils.e("TTBootReceiver", "[BootReceiver] 用户收到" + intent.getAction());
    	
        if (intent.getAction().equals(BOOT_COMPLETED_ACTION)) {
    		
            AlarmReceiver.scheduleAlarm(context);
            
            if(Flags.logEnabled)
        		LogUtils.e("tt", "[BootReceiver] 用户收到 BOOT_COMPLETED");
        } else {
            AlarmReceiver.scheduleAlarm(context);
        	
            if(Flags.logEnabled)
        		LogUtils.e("tt", "[BootReceiver] 用户收到 " + intent.getAction());
        }
    }
}
