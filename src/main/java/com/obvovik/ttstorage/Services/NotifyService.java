/*
 * Second half of the service watchdog, and the chat reconnect loop. onStartCommand starts
 * checkThread, which schedules a 10-second timer task that restarts CoreService if it is not
 * running. When the stored app state is 0 or less, the task also posts RESTART_CHAT. The handler
 * calls restartChat only when NetworkUtils.getNetworkType returns neither 0 nor -1, and
 * restartChat rebuilds both sessions for the last stored account and reconnects them if autoLogin
 * is set. onCreate builds or reconnects the sessions once, and onDestroy cancels the timer.
 */
package com.obvovik.ttstorage.Services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.obvovik.ttstorage.Utils.LoginInfoHelper;
import com.obvovik.ttstorage.chat.ChatService;
import com.obvovik.ttstorage.chat.TeamChatService;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ExtendedInfo;
import com.obvovik.ttstorage.constants.Flags;
import com.obvovik.ttstorage.constants.Settings;
import com.obvovik.ttstorage.constants.UserInfo;
import com.obvovik.utils.Utils.CommonUtils;
import com.obvovik.utils.Utils.FileUtils;
import com.obvovik.utils.Utils.LogUtils;
import com.obvovik.utils.Utils.NetworkUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NotifyService extends Service {
    public static final String CLASS_NAME = "com.obvovik.ttstorage.Services.NotifyService";

    public static final int RESTART_CHAT = 1;

	/**
	 * Null whenever no wake lock is held; acquireWakeLock and releaseWakeLock keep it that way.
	 */
	private PowerManager.WakeLock wakeLock = null;

	// 检查定时器，服务销毁时取消.
	private Timer timer = new Timer();
	
	/**
	 * Runs on the thread that created the service, so restartChat runs there and not on the Timer
	 * thread that posts the message.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case RESTART_CHAT:
                	Log.i("tt", "NotifyService RESTART_CHAT:"+AppConfig.chatSession);
                	int curNetwork = NetworkUtils.getNetworkType(NotifyService.this.getApplicationContext());
                	// Any network type other than 0 or -1 lets the reconnect go ahead. Otherwise
                	// the request is dropped, and a later tick may ask again.
                	if (curNetwork != 0 && curNetwork != -1) {
                		restartChat();
                	}
                    
                    break;
                default:
                	break;
            }
        };
    };
	
	public NotifyService() {
		super();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Starting this thread only schedules the timer task and then ends; the shared timer field is
	 * what onDestroy cancels.
	 */
	Thread checkThread = new Thread(new Runnable() {
		@Override
		public void run() {
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (Flags.logEnabled) LogUtils.e("NotifyService","NotifyService in run");
					// check CoreService
					boolean served = CommonUtils.isServiceRunning(
							NotifyService.this,
							"com.obvovik.ttstorage.Services.CoreService");
					if (!served) {
						if (Flags.logEnabled) LogUtils.e("NotifyService","CoreService is die");
						Intent i = new Intent(NotifyService.this,
								CoreService.class);
						NotifyService.this.startService(i);
					}

					// check the stored app state
					int appState = CommonUtils.getAppState(FileUtils.stateFile);
					// BaseActivity writes 1 on resume and 0 on pause, so a reconnect is requested
					// every 10 seconds while no screen is in front.
					if (appState <= 0) {
						Message msg = new Message();
						msg.what = RESTART_CHAT;
						handler.sendMessage(msg);
					}
				}

			}, 0, 10*1000);

		}
	});

    @Override
    public void onCreate() {
        super.onCreate();
        
        if (Build.VERSION.SDK_INT < 18) {
            startForeground(-1213, new Notification());//Android 4.3以下 
        } 
        
        Log.i("tt", "NotifyService onCreate");

        // A fresh process with no chat sessions builds them. Otherwise the existing ones are
        // reconnected (during a log-in only the 1:1 session exists yet).
        if(AppConfig.chatSession == null && AppConfig.teamChatSession == null){
        	restartChat();
        }else{
        	Log.i("tt", "NotifyService onCreate restartChat"+AppConfig.chatSession+"=="+"restartteamChat=="+AppConfig.teamChatSession);
        	if (AppConfig.chatSession != null) AppConfig.chatSession.reconnect();
        	if (AppConfig.teamChatSession != null) AppConfig.teamChatSession.reconnect();
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling ends the timer thread and every check it schedules; a cancelled Timer cannot
        // take new tasks.
        timer.cancel();
    }
    
    /**
     * Same account choice as CoreService.restartChat, but it reloads settings and reconnects only
     * when autoLogin is set (log-out turns it off). A failed settings load skips the reconnect.
     */
    private void restartChat() {
		// Does nothing when LoginInfoHelper returns null or no accounts. Otherwise it uses the
		// last entry, for example index 1 of two.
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
	        
	        try {
	        	AppConfig.settings = Settings.getInstance().loadFromFile();
		        if (AppConfig.settings.autoLogin) {
		        	if(Flags.logEnabled) LogUtils.e("tt", "NotifyService restartChat" + AppConfig.chatSession+"=="+AppConfig.teamChatSession);
		        	AppConfig.chatSession.reconnect();
				    AppConfig.teamChatSession.reconnect();
		        }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * 唤醒锁
	 */
	void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// PARTIAL_WAKE_LOCK keeps the CPU running while the screen may be off. A lock is made
			// only while the field is null, so repeated calls do not stack locks.
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "com.obvovik.ttstorage.Module.ChatModule");

			if (wakeLock != null) {
				wakeLock.acquire();
			}
		}
	}

	private void releaseWakeLock() {
		if (wakeLock != null) {
			// Clearing the field after release lets a later acquireWakeLock create and acquire a
			// new lock.
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Any exception from start is only printed, and the service still returns START_STICKY, so
		// it is recreated after being killed.
		if (!checkThread.isAlive()) {
			try {
				checkThread.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 

		return START_STICKY;
	}
}
