/*
 * Watchdog alarm for the two background services. scheduleAlarm sets a repeating wake-up alarm
 * that broadcasts ALARM_ACTION here every 10 seconds. onReceive starts CoreService and then
 * NotifyService if either is not running. BootReceiver and CoreService call scheduleAlarm, so the
 * checks resume after a boot or after CoreService kills its process.
 */
package com.obvovik.ttstorage.Services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.obvovik.ttstorage.constants.Flags;
import com.obvovik.utils.Utils.CommonUtils;
import com.obvovik.utils.Utils.LogUtils;

public class AlarmReceiver extends BroadcastReceiver {
    public static final String ALARM_ACTION = "com.obvovik.ttstorage.alarm.action";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("tt", "onReceive"+context+"/"+intent.getAction());
        // Broadcasts with any other action are ignored.
        if (ALARM_ACTION.equals(intent.getAction())) {

            // Services are looked up by fully qualified class name, so these strings must follow
            // any rename of the classes.
            boolean served = CommonUtils.isServiceRunning(context, "com.obvovik.ttstorage.Services.CoreService");

            if (!served) {
                if (Flags.logEnabled) {
                    LogUtils.e("tt", "AlarmReceiver:CoreService未启动");
                }

                Intent i = new Intent(context, CoreService.class);
                context.startService(i);
            }

            served = CommonUtils.isServiceRunning(context, "com.obvovik.ttstorage.Services.NotifyService");

            if (!served) {
                if (Flags.logEnabled) {
                    LogUtils.e("tt", "AlarmReceiver:NotifyService未启动");
                }

                Intent i = new Intent(context, NotifyService.class);
                context.startService(i);
            }
        }
    }

    public static void scheduleAlarm(Context context) {//设置定时器闹钟
        // The same intent and request code 0 give the same PendingIntent on every call, so
        // AlarmManager replaces any earlier alarm instead of adding a second one.
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(ALARM_ACTION);

        // 定义一个PendingIntent，当某个事件发生时，发送该Intent
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long firstime = SystemClock.elapsedRealtime();
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Elapsed-realtime wake-up alarm that fires first right away and then every 10,000 ms,
        // even while the device sleeps.
        alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, 10 * 1000, pendingIntent);
    }

}
