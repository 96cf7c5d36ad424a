/*
 * Posts one message notification per sender under an id derived from the sender string, and tracks
 * a count per id in the static notifylist so repeated messages show a "[n]" prefix.
 * showMessageNotification builds the launch intent and the content. showMessageNotificationLocal
 * adds lights and auto-cancel, plus sound, vibration and a brief screen wake from 06:00 onward,
 * then posts. On Android 8 and later, getChannelId picks a loud or a quiet channel by hour.
 * clearNotification cancels everything and resets the counts, so counting starts again from 1.
 */
package com.obvovik.ttstorage.Utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.constants.Flags;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

/**
 * 通知栏Notification类
 */
public class NotificationHelper {


    /**
     * Each map holds "id" (the notification id as a string) and "nums" (the messages counted under
     * it). Entries are found by a linear scan and are only removed all at once, by
     * clearNotification.
     */
    public static List<Map<String, String>> notifylist = new ArrayList<Map<String, String>>();

    /**
     * 通知栏清除
     */
    public static void clearNotification(Context ctx) {
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The counts are cleared together with the notifications so they match what is on screen.
        notificationManager.cancelAll();
        notifylist.clear();

    }

    /**
     * 通知栏提示消息
     */
    public static void showMessageNotification(Context application, NotificationManager notificationManager, String username, String content) {

        Intent intent = new Intent();
        // The intent names MainActivity explicitly and passes the text in the "message" extra.
        // SINGLE_TOP lets a MainActivity already on top receive the intent instead of a new
        // instance starting.
        ComponentName cn = new ComponentName(application.getPackageName(), "com.obvovik.ttstorage.View.MainActivity");
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.putExtra("message", content);
        intent.setComponent(cn);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // From API 26 the builder needs a channel id. Below that, sound and vibration come from
        // the defaults set in showMessageNotificationLocal.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(application, getChannelId(notificationManager))
                : new Notification.Builder(application);
        builder.setSmallIcon(R.drawable.appicon48x48)
                .setLargeIcon(BitmapFactory.decodeResource(application.getResources(), R.drawable.appicon120x120))
                .setTicker(content)
                .setWhen(System.currentTimeMillis());


        // The same username always gives the same id, so a new message replaces that sender's
        // previous notification instead of adding another.
        int id = getNofiticationID(username);
        int nums = 1;
        boolean exist = false;
        // For example, a third message from one sender finds nums "2", stores "3" and shows
        // "[3]hello".
        for (Map<String, String> map : notifylist) {
            if (map.get("id").toString().equals(String.valueOf(id))) {
                exist = true;
                nums = Integer.parseInt(map.get("nums").toString()) + 1;
                map.put("nums", String.valueOf(nums));
                break;
            }
        }
        if (!exist) {
            Map<String, String> notifymsg = new HashMap<String, String>();
            notifymsg.put("id", String.valueOf(id));
            notifymsg.put("nums", String.valueOf(nums));
            notifylist.add(notifymsg);
        }

        builder.setContentTitle(username)
                .setContentText(nums > 1 ? "[" + nums + "]" + content : content)
                .setContentIntent(PendingIntent.getActivity(application, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        Notification notification = builder.build();


        showMessageNotificationLocal(application, notificationManager, notification, id);


    }

    //手机提醒
    private static void showMessageNotificationLocal(Context application, NotificationManager notificationManager, Notification notification, int id) {
        //通知栏类属性
        notification.ledARGB = Color.GREEN;
        notification.ledOnMS = 300; //闪光时间，毫秒
        notification.ledOffMS = 1000;
        // The LED fields only take effect with FLAG_SHOW_LIGHTS, and AUTO_CANCEL dismisses the
        // notification when tapped. From Android 8 the channel's settings govern lights and sound
        // instead.
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        boolean sound = false;
        boolean light = false;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        if (Flags.logEnabled) Log.i("tt", "Notify \u68c0\u67e5\u65f6\u95f4:" + hour);
        // HOUR_OF_DAY runs from 0 to 23, so this covers 06:00 to 23:59. At 05:30 the hour is 5, so
        // there is no wake, sound or vibration.
        if (hour >= 6 && hour <= 24) {

            PowerManager pm = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
            // With ACQUIRE_CAUSES_WAKEUP, acquiring and immediately releasing the lock turns the
            // screen on briefly.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "com.obvovik.tt");
            wl.acquire();
            wl.release();
            sound = true;
            light = true;

        }

        // sound and light are set together above, so either both defaults apply or none do.
        if (sound && light) {
            //声音和振动同时进行
            notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        } else if (sound) {
            //仅有声音
            notification.defaults = Notification.DEFAULT_SOUND;
        } else if (light) {
            //仅有振动
            notification.defaults = Notification.DEFAULT_VIBRATE;
        }

        //id的值名称用提示标题名称
        notificationManager.notify(id, notification);
    }


    /**
     * From Android 8 sound, vibration and light belong to a channel: "tt_message" has them, and
     * "tt_message_quiet" (used from 00:00 to 05:59, as in showMessageNotificationLocal) has none.
     */
    private static String getChannelId(NotificationManager notificationManager) {
        // The app cannot change a channel's sound or vibration after creating it, so two separate
        // ids are kept. Each is created once and reused on later calls.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        boolean quiet = hour < 6;
        String id = quiet ? "tt_message_quiet" : "tt_message";
        if (notificationManager.getNotificationChannel(id) == null) {
            NotificationChannel channel = new NotificationChannel(id, quiet ? "静音消息" : "消息",
                    quiet ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(!quiet);
            channel.setLightColor(Color.GREEN);
            channel.enableVibration(!quiet);
            if (quiet) channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
        return id;
    }

    //获取Notification id
    public static int getNofiticationID(String _key) {
        // Only the part before the first ":" is hashed, so "amy:phone" and "amy:pad" share one id.
        // A leading ":" (index 0) hashes the whole string, and an empty or null key gives 0.
        if (!TextUtils.isEmpty(_key)) {
            int index = _key.indexOf(":");
            String key = "";
            if (index > 0) {
                key = _key.substring(0, index);
            } else {
                key = _key;
            }

            Adler32 adler32 = new Adler32();
            adler32.update(key.getBytes());
            // Adler32 returns an unsigned 32-bit value in a long. The int cast keeps the low 32
            // bits, which can be negative, so abs folds the result to a positive id.
            int tmp = (int) adler32.getValue();
            if (tmp < 0) {
                tmp = Math.abs(tmp);
            }
            return tmp;
        }
        return 0;
    }

}
