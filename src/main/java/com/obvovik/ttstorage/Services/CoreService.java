/*
 * Background service that works with NotifyService and AlarmReceiver to keep the chat services
 * alive. onStartCommand starts NotifyWatchThread, whose Timer restarts NotifyService every 10
 * seconds when it is not running. Destroying or unbinding this service schedules the AlarmReceiver
 * alarm and then kills the whole process, leaving that alarm to start both services again.
 * restartChat rebuilds both chat sessions for the last stored account.
 */
package com.obvovik.ttstorage.Services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.obvovik.ttstorage.Utils.LoginInfoHelper;
import com.obvovik.ttstorage.chat.ChatService;
import com.obvovik.ttstorage.chat.TeamChatService;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ExtendedInfo;
import com.obvovik.ttstorage.constants.Flags;
import com.obvovik.ttstorage.constants.UserInfo;
import com.obvovik.utils.Utils.CommonUtils;
import com.obvovik.utils.Utils.LogUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CoreService extends Service {

    public static final int RESTART_CHAT = 1;
	
	public static final String CLASS_NAME = "com.obvovik.ttstorage.Services.CoreService";
	
	/**
	 * Created once per service instance. Its run only schedules a Timer and returns, so the
	 * Timer's thread, not this one, does the repeated checks.
	 */
	private Thread pollingThread = new NotifyWatchThread();
	
	/**
	 * Bound to the thread that creates the service, so restartChat runs there when a RESTART_CHAT
	 * message arrives.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case RESTART_CHAT:
                	Log.i("tt", "CoreService RESTART_CHAT:"+AppConfig.chatSession);
                    restartChat();
                  
                    break;
                default:
                	break;
            }
        };
    };
	
	public CoreService() {
		super();
	}
	
	/**
	 * The alarm is set before killProcess because no code runs after that call.
	 */
	public void restartService(){
		try {
			AlarmReceiver.scheduleAlarm(getApplicationContext());
			Toast.makeText(getApplicationContext(), "重启服务!!", Toast.LENGTH_SHORT).show();
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("tt", "CoreService onDestroy!");
        
        restartService();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        if (Build.VERSION.SDK_INT < 18) {
            startForeground(-1213, new Notification());//Android 4.3以下 
        } 
    }

	/**
	 * Takes the last account LoginInfoHelper returns, for example index 2 of three stored
	 * accounts, and gives it to both chat sessions and to userSession. Unlike
	 * NotifyService.restartChat, it reconnects without checking autoLogin. A null or empty account
	 * list leaves every session untouched.
	 */
	private void restartChat() {
		List<UserInfo> accounts = LoginInfoHelper.get(this);
		if (accounts != null && accounts.size() > 0) {
			UserInfo user = accounts.get(accounts.size() - 1);

			AppConfig.chatSession = ChatService.getInstance(getApplicationContext());
			AppConfig.chatSession.setUserInfo(user);

			AppConfig.teamChatSession = TeamChatService.getInstance(getApplicationContext());
			AppConfig.teamChatSession.setCurrentUser(user);

	        if (AppConfig.userSession == null)
	        	AppConfig.userSession = new ExtendedInfo();
	        
	        AppConfig.userSession.userName = user.name;
	        
	        Log.i("tt", "CoreService restartChat"+AppConfig.chatSession);
	        
	        AppConfig.chatSession.reconnect();
			AppConfig.teamChatSession.reconnect();
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!pollingThread.isAlive()) {
			try {
				pollingThread.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 

		// START_STICKY asks the system to recreate the service after it has been killed.
		return START_STICKY;
	}

	@Override
	public void onRebind(Intent intent) {
		if (Flags.logEnabled) LogUtils.e("CoreService", "onRebind~~~ threadID:" + Thread.currentThread());
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if (Flags.logEnabled) LogUtils.e("CoreService", "onUnbind~~~ threadID:" + Thread.currentThread());
		// Unbinding also ends the process through restartService, leaving the alarm to restart the
		// services.
		restartService();
	    return super.onUnbind(intent);
	}
	
	public final void restartProcess() {
		if (Flags.logEnabled) LogUtils.e("CoreService", "restartProcess");
		restartService();
	}
	
	class NotifyWatchThread extends Thread {
	
		public NotifyWatchThread() {
		}
	
		@Override
		public void run() {
			// The first check runs at once and then every 10,000 ms on the Timer's own thread;
			// NotifyService runs the mirror check on CoreService.
			new Timer().schedule(new TimerTask() {
	
				@Override
				public void run() {
					if (Flags.logEnabled) LogUtils.e("CoreService", "CoreService in run");

					// check NotifyService
					boolean served = CommonUtils.isServiceRunning(CoreService.this, "com.obvovik.ttstorage.Services.NotifyService");
					if (!served) {
						if (Flags.logEnabled) LogUtils.e("CoreService", "NotifyService is die");

						Intent i = new Intent(CoreService.this, NotifyService.class);
						CoreService.this.startService(i);
					}
				}
			}, 0, 10 * 1000);
		}
	}
}
