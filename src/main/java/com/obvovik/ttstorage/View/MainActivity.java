package com.obvovik.ttstorage.View;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.TextView;

import com.obvovik.ttstorage.Base.BaseActivity;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.cache.AvatarLoader;
import com.obvovik.ttstorage.chat.MessageStore;
import com.obvovik.ttstorage.constants.AppConfig;

/**
 * The screen reached after log-in. While it is open (AppConfig.currentActivity), the message
 * store polls the server and the avatar loader downloads what is queued.
 */
public class MainActivity extends BaseActivity {
    public static Bitmap defaultAvatar = null;
    public static Bitmap defaultGroupAvatar = null;
    /** The last message a web page broadcast, so that a page is not told the same one twice. */
    public static String lastMessage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        defaultAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar);
        defaultGroupAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.default_group_avatar);
        ((TextView) findViewById(R.id.main_title)).setText(AppConfig.userSession.userName);

        AppConfig.currentActivity = this;
        MessageStore.getInstance(getApplicationContext()).startTimer();
        AvatarLoader.getInstance(getApplicationContext()).startWorker();
    }

    /** Called by the web layer's version check after it has brought this screen to the front; [main] fills it. */
    public void openHdbExperience() {
    }

    public void closeActivity() {
        finish();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
