/*
 * Application class for the app, built on DaemonApplication. It holds shared broadcast action
 * names and intent extra keys, static screen scaling state, and a helper that builds an auth
 * token. On startup it sets up the crash reporting, social sharing and web kernel SDKs. It also
 * gives the daemon library two process configurations, each pairing a service with a receiver. The
 * screen scale fields keep their 480x800 defaults until computeScreenScale is called with an
 * Activity.
 */
package com.obvovik.ttstorage;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.marswin89.marsdaemon.DaemonApplication;
import com.marswin89.marsdaemon.DaemonConfigurations;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.sdk.TbsDownloader;
import com.umeng.socialize.PlatformConfig;
import com.obvovik.jsapi.webview.JsCallback;
import com.obvovik.ttstorage.Services.AlarmReceiver;
import com.obvovik.ttstorage.Services.BluetoothReceiver;
import com.obvovik.ttstorage.Services.CoreService;
import com.obvovik.ttstorage.Services.DeamonService;
import com.obvovik.ttstorage.chat.ChatService;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.Flags;
import com.obvovik.ttstorage.constants.UserInfo;
import com.obvovik.utils.Utils.HashUtils;
import com.obvovik.utils.Utils.LogUtils;
import com.obvovik.utils.Utils.TimeUtils;

import java.security.NoSuchAlgorithmException;

public class ttapplication extends DaemonApplication {
    /**
     * Action prefixes differ: some use com.obvovik. and others com.obvovik.ttstorage. Senders and
     * receivers must share these constants so the strings match exactly.
     */
    public final static String ACTION_TEAM_USER_ICON_DOWN_OK = "com.obvovik.TEAM_USER_ICON_DOWN_OK";
    public final static String ACTION_USER_COMPANY_NEED_DISPLAY = "com.obvovik.USER_COMPANY_NEED_DISPLAY";
    public final static String ACTION_CHAT_BACK_UPDATE_ITEM = "com.obvovik.CHAT_BACK_UPDATE_ITEM";

    public final static String ACTION_TEAM_DELETED = "com.obvovik.ttstorage.TEAM_DELETED";
    /**
     * The string value differs from the field name, so receivers must use this constant rather
     * than build the string from the name.
     */
    public final static String ACTION_TEAM_DISSOLVED_TEAM_REMOVEME = "com.obvovik.ttstorage.TEAM_DISSOLVEDTEAM_REMOVEME_ACTION";
    public final static String ACTION_QRCODE_SCAN_ADD_FRIENDS = "com.obvovik.ttstorage.QRCODE_SCAN_ADD_FRIENDS";
    public final static String ACTION_CHAT_RECEIVED = "com.obvovik.ttstorage.CHAT_RECEIVED_ACTION";
    public final static String ACTION_CHAT_SEND_RESULT_RECEIVED = "com.obvovik.ttstorage.CHAT_SEND_RESULT_RECEIVED_ACTION";
    public final static String ACTION_CHAT_TEAM_RECEIVED = "com.obvovik.ttstorage.CHAT_TEAM_RECEIVED_ACTION";
    public final static String ACTION_TEAM_DISSOLVED_RECEIVED = "com.obvovik.ttstorage.TEAM_DISSOLVED_RECEIVED_ACTION";
    public final static String ACTION_SYSTEM_MESSAGE_RECEIVED = "com.obvovik.ttstorage.SYSTEM_MESSAGE_RECEIVED_ACTION";
    public final static String ACTION_OFFICAL_DATA_READY = "com.obvovik.ttstorage.OFFICAL_DATA_READY";
    public final static String ACTION_REQUEST_LOCAL_FRIEND_DATA = "com.obvovik.ttstorage.REQUEST_LOCAL_FRIEND_DATA";
    public final static String ACTION_DELETE_LOCAL_FRIEND_DATA = "com.obvovik.ttstorage.DELETE_LOCAL_FRIEND_DATA";
    public final static String ACTION_REQUEST_LOCAL_OFFICAL_DATA = "com.obvovik.ttstorage.REQUEST_LOCAL_OFFICAL_DATA";
    public final static String ACTION_REQUEST_LOCAL_TEAM_DATA = "com.obvovik.ttstorage.REQUEST_LOCAL_TEAM_DATA";
    public final static String ACTION_PUSH_MESSAGE_RECEIVED = "com.obvovik.ttstorage.PUSH_MESSAGE_RECEIVED_ACTION";
    public final static String ACTION_PUSH_REGISTRATION_ID = "com.obvovik.ttstorage.PUSH_REGISTRATION_ID_ACTION";
    public final static String ACTION_PUSH_MESSAGE_OPENED = "com.obvovik.ttstorage.PUSH_MESSAGE_OPENED_ACTION";
    public final static String ACTION_HYBIRD_MESSAGE_RECEIVED = "com.obvovik.ttstorage.HYBIRD_MESSAGE_RECEIVED";
    public final static String ACTION_HYBIRD_MESSAGE_MODIFY = "com.obvovik.ttstorage.HYBIRD_MESSAGE_MODIFY";
    public final static String ACTION_CHAT_REDPACKET_RECEIVED = "com.obvovik.ttstorage.CHAT_REDPACKET_RECEIVED";
    public final static String ACTION_FIRST_USERSETTING_GUIDENCE = "com.obvovik.ttstorage.FIRST_USERSETTING_GUIDENCE";
    public final static String ACTION_TEAM_DISSOLVED_NOTICE_FINISH = "com.obvovik.ttstorage.TEAM_DISSOLVED_NOTICE_FINISH";

    /**
     * Extra keys are plain names with no package prefix, so the same key can mean different things
     * under different actions.
     */
    public final static String EXTRA_TITLE = "title";
    public final static String EXTRA_MESSAGE = "message";
    public final static String EXTRA_EXTRAS = "extras";
    public final static String EXTRA_OBJECT = "object";
    public final static String EXTRA_LIST = "list";

    //推送相关

    public final static String EXTRA_REGISTRATION_ID = "REGISTRATIONID";
    /**
     * Key for a push message delivered as a JSON string.
     */
    public final static String EXTRA_MESSAGE_JSON = "MESSAGE_JSON";

    public final static String EXTRA_MODULE = "module";
    public final static String EXTRA_EVT = "evt";
    public final static String EXTRA_OBJ = "obj";
    public final static String EXTRA_USER = "user";
    public final static String EXTRA_PASS = "pass";
    public final static String EXTRA_MODIFY_INFO = "modifyinfo";
    /**
     * Extra key names only. What each value holds is decided by the sender and receiver of each
     * action.
     */
    public final static String EXTRA_CALLBACK = "callback";

    public final static String ACTION_DROPBOX_SEND_LOGIN_DELEACCOUNT = "com.obvovik.ttstorage.DROPBOX_SEND_LOGIN_DELEACCOUNT";

    // 最后一条聊天消息已删除
    public final static String ACTION_CHAT_LASTMESSAGE_MESSAGE_DELETED = "com.obvovik.ttstorage.CHAT_LASTMESSAGE_MESSAGE_DELETED";

    // 删除团队成员，发送setting
    public final static String ACTION_DELETE_TEAMMEMBER_SEND_SETTING = "com.obvovik.ttstorage.DELETE_TEAMMEMBER_SEND_SETTING";

    //删除团队并退出，发送chatbase
    public final static String ACTION_DELETE_EXIT_TEAM_SEND_CHATBASE = "com.obvovik.ttstorage.DELETE_EXIT_TEAM_SEND_CHATBASE";

    //团队信息更新
    public final static String ACTION_TEAM_UPDATE_ITEM = "com.obvovik.ttstorage.TEAM_UPDATE_ITEM";

    //团队列表下载完成
    public final static String ACTION_TEAM_LIST_DOWN_LOAD_OK = "com.obvovik.ttstorage.TEAM_LIST_DOWN_LOAD_OK";

    //官方信息更新
    public final static String ACTION_OFFICAL_UPDATE_ITEM = "com.obvovik.ttstorage.OFFICAL_UPDATE_ITEM";

    //内部消息，发送到团队聊天
    public final static String ACTION_INTERNAL_MESSAGE_SEND_TEAMCHAT = "com.obvovik.ttstorage.INTERNAL_MESSAGE_SEND_TEAMCHAT";

    //退出登录 关闭设置页面
    public final static String ACTION_CLOSE_SETTING_WHEN_LOGOUT = "com.obvovik.ttstorage.CLOSE_SETTING_WHEN_LOGOUT";

    //消息服务重连开始 / 结束
    public final static String ACTION_MESSAGE_RRESHEN_CONNECT_START = "com.obvovik.ttstorage.MESSAGE_RRESHEN_CONNECT_START";
    public final static String ACTION_MESSAGE_RRESHEN_CONNECT_END = "com.obvovik.ttstorage.MESSAGE_RRESHEN_CONNECT_END";

    //网络未连接
    public final static String ACTION_NETWORK_NOT_CONNECT = "com.obvovik.ttstorage.NETWORK_NOT_CONNECT";

    public final static String EXTRA_GESTURE_KEY = "gesture_key";

    public final static String ACTION_COMMON_STRING = "com.obvovik.ttstorage.COMMON_STRING_ACTION";
    public final static String ACTION_COMMON_OBJECT = "com.obvovik.ttstorage.COMMON_OBJECT_ACTION";

    // 添加了好友
    public final static String ACTION_USER_ADDED = "com.obvovik.ttstorage.USER_ADDED";
    // 删除了好友
    public final static String ACTION_USER_DELETED = "com.obvovik.ttstorage.USER_DELETED";
    // 编辑了好友
    public final static String ACTION_USER_EDITED = "com.obvovik.ttstorage.USER_EDITED";
    // 好友数据加载完成
    public final static String ACTION_FRIEND_DATA_READY = "com.obvovik.ttstorage.FRIEND_DATA_READY";
    // 新好友数据加载完成
    public final static String ACTION_NEW_FRIEND_DATA_READY = "com.obvovik.ttstorage.NEW_FRIEND_DATA_READY";
    // 团队数据加载完成
    public final static String ACTION_TEAM_DATA_READY = "com.obvovik.ttstorage.TEAM_DATA_READY";
    // 用户头像修改了
    public final static String ACTION_USER_AVATAR_UPDATE = "com.obvovik.USER_AVATAR_UPDATE";
    // 团队头像修改了
    public final static String ACTION_TEAM_AVATAR_UPDATE = "com.obvovik.TEAM_AVATAR_UPDATE";
    // 用户昵称修改了
    public final static String ACTION_USER_NICKNAME_UPDATE = "com.obvovik.USER_NICKNAME_UPDATE";
    // 用户签名修改了
    public final static String ACTION_USER_SIGN_UPDATE = "com.obvovik.USER_SIGN_UPDATE";


    public static boolean initialized = false;
    /**
     * The reference layout size. widthScale and heightScale are the device size divided by these
     * values.
     */
    public static float DESIGN_WIDTH = 480, DESIGN_HEIGHT = 800; //设计稿的尺寸
    /**
     * The reference density. A device density of 3.0 gives densityScale = 3.0 / 1.5 = 2.0.
     */
    public static float BASE_DENSITY = 1.5f; //基准密度
    /**
     * These start equal to the design size, so every scale is 1 until computeScreenScale runs.
     */
    public static float screenWidth = 480, screenHeight = 800;
    /**
     * Static and shared by the whole process. Each computeScreenScale call overwrites all of them.
     */
    public static float screenScale = 1, widthScale = 1, heightScale = 1, densityScale = 1;

    /**
     * Statics exist once per process, so any daemon process the app runs in has its own copies of
     * these values.
     */
    public static JsCallback jsApiHandler = null;
    public static long startTime = 0;
    public static boolean isForeground = false;

    //计算屏幕缩放比例
    public static float computeScreenScale(Context context) {
        // The context must be an Activity. An application or service context makes the cast throw
        // ClassCastException.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // This is stored only in the static field and does not affect the return value.
        densityScale = metrics.density / BASE_DENSITY;
        screenWidth = (float) metrics.widthPixels;
        screenHeight = (float) metrics.heightPixels;
        widthScale = screenWidth / DESIGN_WIDTH;
        heightScale = screenHeight / DESIGN_HEIGHT;
        // Example: on 1080x1920, widthScale = 2.25 and heightScale = 2.4, so screenScale = 2.325
        // and the method returns 2.25.
        screenScale = (widthScale + heightScale) / 2;

        if(Flags.logEnabled) Log.i("tt", "系统参数："+screenWidth + "x" + screenHeight+",dpi:"+metrics.densityDpi);
        // The smaller factor makes a design scaled by it fit in both dimensions.
        return Math.min(widthScale,heightScale);//取宽高缩放比例中较小者
    }

    @Override
    public void onCreate() {
        // super.onCreate runs first so the daemon base class sets up before the SDKs start.
        super.onCreate();

        // The final false is Bugly's isDebug flag, so the crash reporter runs in non-debug mode.
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        // Registers WeChat credentials with the Umeng social SDK so sharing and login can use
        // WeChat.
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");

        //QQ分配的appid
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");

        //内核初始化
        TbsDownloader.needDownload(getApplicationContext(), false);

    }

    /**
     * The token has the form name|hash(name + passwordHash + apiKey + timestamp). The timestamp is
     * not part of the returned string. Without user info, an empty UserInfo is used. If the hash
     * algorithm is unavailable, the empty string is returned.
     */
    public static String buildAuthToken(Context context) {
        // The user info comes from the ChatService singleton for this context.
        UserInfo info = ChatService.getInstance(context).getUserInfo();
        if (info == null) {
            info = new UserInfo();
        }
        // A null name or passwordHash is concatenated as the text "null". For example, a null name
        // gives a token starting with "null|".
        String userName = info.name;
        String password = info.passwordHash;
        String digest = "";
        // Each call hashes the current time, so two calls at different times give different
        // digests.
        String timestamp = String.valueOf(TimeUtils.getCurrentTime());// 当前时间
        try {
            digest = HashUtils.hash(userName + password + AppConfig.apiKey + timestamp);
            // The name prefix is added only after hashing succeeds, which is why a failed hash
            // returns "".
            digest = userName + "|" + digest;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }

    @Override
    public void attachBaseContextByDaemon(Context base) {
        // Only delegates to the daemon base class. Any early setup that must run before onCreate
        // would go here, after super.
        super.attachBaseContextByDaemon(base);
    }

    @Override
    protected DaemonConfigurations getDaemonConfigurations() {
        try {

            // This is the persistent pair. The service and receiver are passed as canonical
            // class-name strings, so renaming or moving those classes must keep these references
            // in step.
            final DaemonConfigurations.DaemonConfiguration persistentConfiguration = new DaemonConfigurations.DaemonConfiguration(
                    "com.obvovik.tt:guard",
                    CoreService.class.getCanonicalName(),
                    AlarmReceiver.class.getCanonicalName()
            );
            // This is the assistant pair. It runs under a separate process name from the
            // persistent pair, with its own service and receiver.
            final DaemonConfigurations.DaemonConfiguration assistantConfiguration = new DaemonConfigurations.DaemonConfiguration(
                    "com.obvovik.tt:deamon",
                    DeamonService.class.getCanonicalName(),
                    BluetoothReceiver.class.getCanonicalName()
            );
            // This is the top-level com.obvovik.ttstorage.DaemonListenerImpl, not the inner class
            // of the same name below.
            DaemonConfigurations.DaemonListener listener = new com.obvovik.ttstorage.DaemonListenerImpl();
            // The listener is passed along with both configurations, so its callbacks fire for
            // both processes.
            return new DaemonConfigurations(persistentConfiguration, assistantConfiguration, listener);
        }
        catch (Exception e){
            // Any exception while building the configurations is logged, and null is returned
            // instead of a configuration.
            LogUtils.e("tt", "DaemonConfigurations fail:" + e.toString());
            return null;
        }
    }

    /**
     * All three callbacks are empty. As a non-static inner class, each instance holds a reference
     * to its enclosing ttapplication.
     */
    class DaemonListenerImpl implements DaemonConfigurations.DaemonListener {

    @Override
    public void onPersistentStart(Context context) {
    }

    @Override
    public void onDaemonAssistantStart(Context context) {
    }

    @Override
    public void onWatchDaemonDaed() {

    }
}

}
