/*
 * Hosts one hybrid web page in a WebView and ties it to a JavaScript bridge, a native top bar, a
 * per-activity history list and cross-activity broadcast messaging. onCreate reads the intent
 * extras to pick the open mode, module group id and local or remote loading, then builds the
 * WebView, registers the bridge handlers and finally the broadcast receiver. At the same time a
 * VersionCheckThread fetches a version string. The main-thread handler compares it with the
 * installed bundle, downloads a zip on a worker thread and unzips it back on the main thread, with
 * AppState.isUpdating keeping checks from overlapping. Closing a page broadcasts a close event for
 * its module group, so every instance in that group finishes, and pages subscribe to other
 * broadcast events through addBroadcastHandler, which JsBroadcastReceiver routes to their
 * callbacks.
 */
package com.obvovik.jsapi.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.obvovik.jsapi.ResourceIds.ColorRes;
import com.obvovik.jsapi.ResourceIds.DrawableRes;
import com.obvovik.jsapi.ResourceIds.IdRes;
import com.obvovik.jsapi.ResourceIds.LayoutRes;
import com.obvovik.jsapi.ResourceIds.StringRes;
import com.obvovik.jsapi.CameraControl.CameraControl;
import com.obvovik.jsapi.config.AppConfig;
import com.obvovik.jsapi.config.AppState;
import com.obvovik.jsapi.config.DebugFlags;
import com.obvovik.jsapi.model.NavBar.BarPosition;
import com.obvovik.jsapi.model.NavBar.NavItem;
import com.obvovik.jsapi.webview.JsBridge.JsCallback;
import com.obvovik.utils.Utils.CommonUtils;
import com.obvovik.utils.Utils.GestureLockView;
import com.obvovik.utils.Utils.FileUtils;
import com.obvovik.utils.Utils.UrlUtils;
import com.obvovik.utils.Utils.ZipUtils;
import com.obvovik.utils.Utils.LogUtils;
import com.obvovik.utils.Utils.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance shows one page; the static fields (openModules, request codes, prefixes) are
 * shared by every instance in the process.
 */
public class WebBrowserActivity extends Activity {



    /**
     * Request code for the camera chooser opened by BrowserChromeClient; it must differ from
     * REQUEST_CODE_WEB and the CameraControl codes because onActivityResult routes on all of them.
     */
    private static final int FILE_CHOOSER_REQUEST = 1;
    /**
     * Value of the "type" extra that keeps the title bar; any other value hides the whole top bar
     * in onCreate.
     */
    public static int TYPE_NORMAL = 0;
    public static int TYPE_OTHER = 1;

    /**
     * Request code for child pages started through startForResult; their result carries an
     * "action" extra of "refresh" or "close".
     */
    public static int REQUEST_CODE_WEB = 999;
    /**
     * Prefix of moduleId; the numeric suffix comes from the size of openModules when the page is
     * created.
     */
    public static String MODULE_GROUP_PREFIX = "MoudleGroup";
    /**
     * Process-wide list of modal groups: only a modal open adds to it and closeWebPage removes
     * from it. Example: with an empty list a modal gets "MoudleGroup1" and is added; a page pushed
     * from it sees size 1 and also gets "MoudleGroup1", so one close broadcast finishes both.
     */
    public static List<String> openModules = new ArrayList<String>();

    /**
     * Sent by downloadZip once the zip is fully written, so the unzip runs on the main thread.
     */
    public static final int MSG_UNZIP_OK = 10;

    /**
     * In this class onCreate only assigns WebHref, WebPush and WebModal; WebPush changes what
     * closeWebPage and goBackWeb return to the parent.
     */
    public enum OpenMode {
        Unknown,
        WebHref,
        WebPush,
        WebPop,
        WebModal,
        WebModalFull,
        WebDismiss,
        External
    }

    /**
     * Local resolves the url through UrlUtils.getLocalUrl and suppresses the progress bar; Remote
     * goes through UrlUtils.getRemoteUrl.
     */
    public enum LoadMode{
        Local,
        Remote
    }

    private LinearLayout backButtonLayout = null;
    private LinearLayout dismissButtonLayout = null;
    private LinearLayout webviewContainer = null;
    private RelativeLayout rootLayout = null;

    private WebView webView = null;
    private ProgressBar progressBar = null;
    /**
     * Value of the "url" extra, resolved by loadMode before the first load.
     */
    private String initialUrl = "";
    private String webTitle = "";
    private TextView titleView = null;
    private TextView backTitleView = null;

    private Context context = null;
    /**
     * Gesture lock state used by showGestureLock and bindGestureListener; gestureMinCount is the
     * fewest points a drawn pattern may have.
     */
    private boolean gestureShown = false;
    private GestureLockView gestureLockView;
    private TextView gestureTipView;
    private int gestureMinCount = 4;
    private boolean hasPendingLoad = false;
    private JsBroadcastReceiver broadcastReceiver = null;
    /**
     * Broadcast subscription state: one module name plus three parallel lists where index i of
     * events, params and handlers together describe one subscription; the lists are created lazily
     * by addBroadcastHandler.
     */
    private String broadcastModule = null;
    private List<String> broadcastEvents = null;
    private List<String[]> broadcastParams = null;
    private List<JsCallback> broadcastHandlers = null;

    /**
     * Snapshot of one visited page, including the modes that were current when it was recorded.
     */
    public class HistoryItem{
        public LoadMode loadMode = LoadMode.Remote;
        public OpenMode openMode = OpenMode.WebHref;
        public String url = "";
        public String title = "";
    }
    /**
     * Created in onCreate; grows through addHistoryItem and is read by goBackWeb and
     * onReceivedTitle.
     */
    List<HistoryItem> history = null;

    /**
     * Defaults; onCreate overwrites loadMode from the "mode" extra and openMode from "disp" when
     * present.
     */
    public OpenMode openMode = OpenMode.WebHref;
    public LoadMode loadMode = LoadMode.Local;

    JsBridge jsBridge = null;
    JsApiHandlers jsHandler = null;
    public boolean showWebView = true;
    public String moduleId = "";
    /**
     * uploadMessage is the pending file chooser callback and cameraImagePath the file the camera
     * was told to write; both are set when the chooser opens and read in onActivityResult.
     */
    private ValueCallback<Uri[]> uploadMessages;
    private ValueCallback<Uri> uploadMessage;
    private String cameraImagePath;
    /**
     * Created with the activity, so messages posted from the version and download threads run on
     * the main thread; MSG_VERSION_FAIL falls to default and is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 版本更新检查成功
                case VersionCheckThread.MSG_VERSION_OK:
                        String verInfo = msg.obj.toString();
                        final String[] verInfoArray = verInfo.split(",");
                        serverVersion = verInfoArray[0];

                        // Version of the bundle already unzipped to storage, if any.
                        String sdcardVer = FileHelper.readFile(FileUtils.getVersionFilePath());
                        if (TextUtils.isEmpty(sdcardVer)) {
                            // first run: nothing unzipped yet, the bundle shipped in assets is in use
                            sdcardVer = FileHelper.readAssetFile(context, FileUtils.ASSETS_VERSION_FILE);
                        }
                        Log.i("tt", "mServerVersion:" + serverVersion + ",sdcardVer:" + sdcardVer);
                        // Both checks must pass: the server must be newer than what is installed
                        // and also satisfy the rule against the version shipped in assets.
                        if (isServerVersionNewer(sdcardVer,serverVersion)){
                            // 对比assets版本
                            if (isAssetsVersionOlder(serverVersion)){
                                // The download blocks on the network so it runs on its own thread;
                                // isUpdating is set first so startVersionCheck in other instances
                                // skips while it runs.
                                new Thread(){
                                    @Override
                                    public void run() {
                                        AppState.isUpdating = true;
                                        downloadZip();
                                    }
                                }.start();
                            }
                        }
                    break;
                // Runs on the main thread after downloadZip has written the whole file.
                case MSG_UNZIP_OK: // 更新数据
                    boolean unZipok = true;
                    // Same path downloadZip wrote to.
                    String zipPath = FileUtils.getFilePath("", FileUtils.ZIP_FILE_NAME);
                    File zipFile = new File(zipPath);
                    // Any failure only clears unZipok, so the version file keeps its old value and
                    // the next check sees the update as still pending.
                    try {
                        ZipUtils.unzip(zipFile, FileUtils.getWebRootPath());
                    } catch (ZipException e) {
                        unZipok = false;
                        Log.i("tt", "解压异常ZipException=" + e.toString());
                    } catch (IOException e) {
                        unZipok = false;
                        Log.i("tt", "解压异常IOException=" + e.toString());
                    }catch (Exception e){
                        unZipok = false;
                        Log.i("tt", "解压异常=" + e.toString());
                    }
                    // Cleared whether or not the unzip worked, so a later onCreate can check
                    // again.
                    AppState.isUpdating = false;
                    if (unZipok){
                        //更改版本号记录
                        FileHelper.writeFile(FileUtils.getVersionFilePath(),serverVersion,false);
                    }
                    break;
                // Lets a later check start again after a failed download.
                case MSG_DOWNLOAD_FAILED:
                    AppState.isUpdating = false;
                    break;
                default:
            }
        };
    };
    /**
     * Written when the version arrives and read when the unzip finishes; both happen on the main
     * thread.
     */
    private String serverVersion;
    public static final int MSG_DOWNLOAD_FAILED = 20;


    @Override
    protected void onDestroy() {
        // Releases the WebView: detach children, drop history and cache, destroy it, then null the
        // field.
        super.onDestroy();
        if (null != webView) {
            webView.removeAllViews();
            webView.clearHistory();
            webView.clearCache(true);
            webView.destroy();
            webView = null;
            Log.i("tt","WebView Destroyed!!");
        }

        if (null != broadcastReceiver){
            // Pairs with registerBroadcastReceiver in onCreate.
            unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this instance as the one in front; the receiver checks this before handling a
        // login message.
        JsApiHandlers.sContext = this;
        if (null != jsHandler) {
            // Lets the page react to becoming visible again; onPause does the same for hiding.
            if (null != jsHandler.mOnAppearCallback) {
                jsHandler.mOnAppearCallback.respond(null,"");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != jsHandler) {
            if (null != jsHandler.mOnDisappearCallback) {
                jsHandler.mOnDisappearCallback.respond(null,"");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any findViewById below.
        setContentView(LayoutRes.activity_webbrowser);

        AppConfig.getInstance();
        // Records this class as the browser activity in the shared config.
        AppConfig.browserActivityClass = WebBrowserActivity.class;
        context = this;
        // Created before any listener can call goBackWeb or onReceivedTitle.
        history = new ArrayList<HistoryItem>();

        backButtonLayout = (LinearLayout) findViewById(IdRes.btnBack);
        this.dismissButtonLayout = (LinearLayout) findViewById(IdRes.btnDismiss);
        backButtonLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The navigation callback is told "back" only after the page has already gone back
                // or finished.
                JsCallback cb = AppState.getNavCallback();
                if (cb==null){
                    goBackWeb();
                }else{
                    goBackWeb();
                    cb.respond("back");
                }
            }
        });

        titleView = (TextView) findViewById(IdRes.txtTitle);
        backTitleView = (TextView) findViewById(IdRes.backTitle);
        if (this.dismissButtonLayout != null) {
            this.dismissButtonLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Same pattern as the back button, telling the callback "dismiss" after
                    // closing.
                    JsCallback cb = AppState.getNavCallback();
                    if (cb==null){
                        closeWebPage();
                    }else{
                        closeWebPage();
                        cb.respond("dismiss");
                    }
                }
            });
        }

        // Started on every page creation unless an update is in progress.
        startVersionCheck();

        Intent intent = this.getIntent();
        if (intent != null) {
            String url = intent.getStringExtra("url");
            String title = intent.getStringExtra("title");
            String disp = intent.getStringExtra("disp");
            // Missing "mode" extra counts as true, which means local loading.
            boolean mode = intent.getBooleanExtra("mode",true);
            if (disp != null) {
                if (disp.toLowerCase().equals("push")) {
                    openMode = OpenMode.WebPush;
                    // A push joins the current group: the suffix is the present list size, so no
                    // new group is added.
                    moduleId = MODULE_GROUP_PREFIX + String.valueOf(openModules.size());
                }else if (disp.toLowerCase().equals("modal")){
                    openMode = OpenMode.WebModal;
                    // A modal opens a new group. Example: with ["MoudleGroup1"] the size is 1, so
                    // the id is "MoudleGroup2" and the list grows to 2.
                    moduleId = MODULE_GROUP_PREFIX + String.valueOf(openModules.size() + 1);
                    openModules.add(moduleId);
                }else{
                    openMode = OpenMode.WebHref;
                    moduleId = MODULE_GROUP_PREFIX + String.valueOf(openModules.size());
                }
            }else{
                // Without "disp" the page behaves like href and openMode keeps its default.
                moduleId = MODULE_GROUP_PREFIX + String.valueOf(openModules.size());
            }

            if (mode==true){
                loadMode = LoadMode.Local;
            }else{
                loadMode = LoadMode.Remote;
            }

            initialUrl = url;
            int type = intent.getIntExtra("type", 0);
            // Normal pages show the title; other types hide the bar, so the title and back label
            // are never set.
            if (type == TYPE_NORMAL) {
                titleView.setText(title);
                String backtitle = intent.getStringExtra("backtitle");
                if (!TextUtils.isEmpty(backtitle)){
                    // An unread count is appended to the back label, e.g. "Inbox" with 3 gives
                    // "Inbox(3)".
                    int msgnums = intent.getIntExtra("msgnums", 0);
                    if (msgnums>0){
                        backtitle += "(" + msgnums + ")";
                    }
                    backTitleView.setText(backtitle);
                }else{
                    // With no back label extra the localized back string is used.
                    backTitleView.setText(this.getResources().getString(StringRes.back));
                }
            } else {
                View v = findViewById(IdRes.webtopbar);
                if (null!=v){
                    v.setVisibility(View.GONE);
                }
            }
        }

        if (dismissButtonLayout != null) {
            // Dismiss is shown when any modal group is open in the process or this page is itself
            // a modal.
            if (openModules.size() > 0 || openMode == OpenMode.WebModal){
                this.dismissButtonLayout.setVisibility(View.VISIBLE);
            }
        }

        this.webviewContainer = (LinearLayout) findViewById(IdRes.webview_container);
        // The WebView is built in code and filled into the layout container.
        webView = new WebView(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        webviewContainer.addView(webView);

        // Local WebViewHandler supplying the WebViewClient; not the message handler field.
        WebViewHandler handler = new WebViewHandler(context,webView);
        this.webView.setWebViewClient(handler.webViewClient);
        jsBridge = new JsBridge(webView);
        // Pages reach native code through jsBridge under this global name.
        this.webView.addJavascriptInterface(jsBridge , "XYJSBridgeANDROID");
        // Handlers are registered only after the bridge exists, since JsApiHandlers is built on
        // it.
        jsHandler = new JsApiHandlers(this,jsBridge);
        jsHandler.registerJSBridgeHandler();

        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // 1024*1024*8 = 8,388,608 bytes of application cache.
        settings.setAppCacheMaxSize(1024*1024*8);

        String ua = settings.getUserAgentString();
        // Every "Android" in the default user agent becomes "XYAPP Android", letting pages tell
        // they run inside this app.
        settings.setUserAgentString(ua.replace("Android","XYAPP Android"));
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Remote debugging of page contents is turned on only for debug builds on API 19 and
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (DebugFlags.debug){
                WebView.setWebContentsDebuggingEnabled(true);
                android.webkit.WebView.setWebContentsDebuggingEnabled(true);
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        this.webView.setWebChromeClient(new BrowserChromeClient());
        String urlStr = initialUrl;

        // The same initial url is resolved to a local or remote address according to loadMode.
        if (loadMode==LoadMode.Local){
            String pageUrl = UrlUtils.getLocalUrl(urlStr,context);
            webView.loadUrl(pageUrl);
            if (DebugFlags.debug){
                Log.i("tt","WebView loadlocal url: " + pageUrl);
            }
        }else{
            String pageUrl = UrlUtils.getRemoteUrl(urlStr);
            webView.loadUrl(pageUrl);
            if (DebugFlags.debug){
                Log.i("tt","WebView load url: " + pageUrl);
            }
        }


        progressBar = (ProgressBar) findViewById(IdRes.progressbar);
        // Starts hidden; BrowserChromeClient shows it during remote loads.
        progressBar.setVisibility(View.INVISIBLE);

        // Registered last, after moduleId is known, since the receiver compares incoming modules
        // against it.
        registerBroadcastReceiver();
    }

    private void startVersionCheck() {
        // While a download or unzip is running no second check is started; the thread reports back
        // through handler.
        if (!AppState.isUpdating) {
            VersionCheckThread verThread = new VersionCheckThread(handler);
            verThread.start();
        }
    }

    // 服务器版本是否比SD卡中版本新
    public static boolean isServerVersionNewer(String sdcardVer, String serverVer) {
        // Compares dot-separated numbers left to right over the installed version's parts: the
        // first larger server part gives true, the first smaller one stops with false. Example:
        // installed "1.2.3", server "1.2.4" gives true; server "1.1.9" stops at the second part
        // with false. Server parts beyond the installed length are never looked at, and any parse
        // or index error returns false.
        boolean needUpdate = false;
        try{
            // Version files may end with line breaks, which would break Integer.parseInt.
            sdcardVer = sdcardVer.trim().replaceAll("(\r\n|\r|\n|\n\r)","");
            serverVer = serverVer.trim().replaceAll("(\r\n|\r|\n|\n\r)","");
            Log.i("tt", "serverVer=" + serverVer + ",serverVerStr:" + serverVer);
            String[] sdRegVerArray = sdcardVer.split("\\.");
            String[] serverVerArray = serverVer.split("\\.");
            Log.i("tt","serverVer=" + serverVerArray[0] + serverVerArray.length);
            for (int i = 0; i < sdRegVerArray.length; i++) {
                if (Integer.parseInt(serverVerArray[i].trim()) > Integer.parseInt(
                        sdRegVerArray[i].trim())) {
                    needUpdate = true;
                    break;
                } else if (Integer.parseInt(serverVerArray[i].trim()) == Integer
                        .parseInt(sdRegVerArray[i].trim())) {

                } else {
                    // Server part is lower, so the server is older and the scan ends with false.
                    break;
                }
            }
        }catch(Exception e){
            Log.e("tt","compareVersionSD2Server:" + e.toString());
        }

        return needUpdate;
    }

    // 服务器版本是否比Assets中版本新（前两位不能更高）
    private boolean isAssetsVersionOlder(String serverVerStr){
        boolean isNeedUpdate = false;

        try{
            // Version of the bundle packaged in the app's assets.
            String assetsVerStr = FileHelper.readAssetFile(context,FileUtils.ASSETS_VERSION_FILE);
            String[] assetsVerArray = assetsVerStr.split("\\.");
            String[] serverVerArray = serverVerStr.split("\\.");
            if (Integer.parseInt(serverVerArray[0]) <= Integer.parseInt(assetsVerArray[0])
                    && Integer.parseInt(serverVerArray[1]) <= Integer.parseInt(assetsVerArray[1])) {
                if (Integer.parseInt(serverVerArray[2]) > Integer.parseInt(assetsVerArray[2])) {
                    isNeedUpdate = true;
                } else if (Integer.parseInt(serverVerArray[3]) > Integer.parseInt(assetsVerArray[3])) {
                    isNeedUpdate = true;
                }
            }
        }catch(Exception e){
            Log.e("tt", "compareVersionAssets2Server failed:" + e.toString() );
        }
        return isNeedUpdate;
    }

    private void downloadZip() {
        try {
            // Fetches the bundle from the configured zip address.
            URL url = new URL(AppConfig.getInstance().zipUrl);
            URLConnection conn = url.openConnection();
            InputStream is = conn.getInputStream();
            conn.getContentLength();
            // Same path the MSG_UNZIP_OK step unzips from.
            String zipPath = FileUtils.getFilePath("", FileUtils.ZIP_FILE_NAME);
            // 1024 * 1024 = 1,048,576 bytes read per pass.
            byte[] buffer = new byte[1024 * 1024]; // 1m
            OutputStream output = new FileOutputStream(zipPath);
            int count;
            // read returns -1 only at end of stream, so the file ends with exactly the downloaded
            // bytes.
            while ((count = is.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            output.close();
            is.close();
            if (DebugFlags.debug) {
                Log.i("tt", "downloadZip下载完成-ok");
            }
            // Hands the unzip to the main-thread handler.
            Message msg = new Message();
            msg.what = MSG_UNZIP_OK;
            handler.sendMessage(msg);
        } catch (Exception e) {
            Log.i("tt", "downloadZip下载异常：" + e.toString());
            // Any error reports failure so the handler clears isUpdating.
            Message msg = new Message();
            msg.what = MSG_DOWNLOAD_FAILED;
            handler.sendMessage(msg);
        }
    }


    /**
     * Static so it holds only the Handler, not the activity. It posts MSG_VERSION_OK with the body
     * as obj on HTTP 200, otherwise MSG_VERSION_FAIL.
     */
    public static class VersionCheckThread extends Thread {
        public static final int MSG_VERSION_OK = 2;
        public static final int MSG_VERSION_FAIL = 3;

        private Handler sysHandler = null;

        public VersionCheckThread(Handler h) {
            sysHandler = h;
        }

        @Override
        public void run() {
            try {
                HttpClient client = new DefaultHttpClient();
                // 请求超时 5s
                client.getParams().setParameter("http.connection.timeout", 5000);
                // 读取超时 5s
                client.getParams().setParameter("http.socket.timeout", 5000);
                // Both the request and its URI come from the configured version address.
                HttpGet get = new HttpGet(AppConfig.getInstance().versionUrl);
                // Fixed user agent for the version request.
                get.addHeader("User-Agent", "TTShangtan/" + "Android app 1.0");
                get.setURI(new URI(AppConfig.getInstance().versionUrl));
                HttpResponse response = client.execute(get);
                int responseCode = response.getStatusLine().getStatusCode();
                Message msg = new Message();
                // Only status 200 counts; the body is decoded as UTF-8 and sent even when empty.
                if (responseCode == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    String info = EntityUtils.toString(entity, "UTF-8");
                    msg.what = MSG_VERSION_OK;
                    msg.obj = info;
                    sysHandler.sendMessage(msg);
                    if (!TextUtils.isEmpty(info)) {
                        Log.i("tt","DownWebAppVersionThread:" + info);
                    }
                } else {
                    msg.what = MSG_VERSION_FAIL;
                    sysHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                // Network, timeout or URI errors report failure, which the handler ignores.
                Message msg = new Message();
                msg.what = MSG_VERSION_FAIL;
                sysHandler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    }

    /**
     * Listens for the hybrid message and common string actions.
     */
    private void registerBroadcastReceiver() {
        broadcastReceiver = new JsBroadcastReceiver();
        IntentFilter myIntentFilter = new IntentFilter();
        int MAX_PRIORITY = 1000;
        // Priority only affects ordering among receivers of ordered broadcasts.
        myIntentFilter.setPriority(MAX_PRIORITY);
        myIntentFilter.addAction("com.obvovik.ttstorage.HYBIRD_MESSAGE_RECEIVED");
        myIntentFilter.addAction("com.obvovik.ttstorage.COMMON_STRING_ACTION");
        // API 33 needs an explicit export flag; older versions require senders to hold the
        // package's permission instead.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(broadcastReceiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, myIntentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Skips a url equal to the last entry, so reloads do not add duplicates. Example: [A,B] plus B
     * stays [A,B]; plus A gives [A,B,A].
     */
    public void addHistoryItem(String url,String title){
        boolean shouldAddHistoryItem = true;
        int count = history.size();
        if (count>0){
            HistoryItem last = history.get(count-1);
            if (last.url.equals(url)){
                shouldAddHistoryItem = false;
            }
        }

        if (shouldAddHistoryItem){
            HistoryItem item = new HistoryItem();
            // Stores the modes current at this moment, not at page creation.
            item.openMode = this.openMode;
            item.loadMode = this.loadMode;

            item.title = title;
            item.url = url;
            history.add(item);
        }
    }

    /**
     * Switches to local mode and rebuilds the bridge handlers on the same bridge, re-running their
     * registration.
     */
    public void switchToLocal() {
        loadMode = LoadMode.Local;
        if (this.loadMode == LoadMode.Local) {
            jsHandler = new JsApiHandlers(this, jsBridge);
            jsHandler.registerJSBridgeHandler();
        }
    }

    public void setInitialUrl(String url){
        // Only stores the value; the page is not reloaded.
        this.initialUrl = url;
    }

    public void setWebTitle(String title) {
        Log.i("JSAPI","in SetWebTitle" + title);
        // onReceivedTitle later overwrites this text whenever the page reports a new title.
        webTitle = title;
        titleView.setText(webTitle);
    }



    /**
     * LEFT items reconfigure the back button and all other positions the right button. An item
     * with a callbackId gets its icon or text and a tag click; one without restores the default
     * for that side.
     */
    public void updateTopBar(NavItem item) {
                        if (item.position==BarPosition.LEFT){
                            ImageView iv = (ImageView) findViewById(IdRes.topIcon);
                            TextView tv = (TextView) findViewById(IdRes.backTitle);
                            if (!TextUtils.isEmpty(item.callbackId)) {
                                // Empty icon shows only the text; the left image stays as it was.
                                if (TextUtils.isEmpty(item.icon)){
                                    tv.setText(item.title);
                                }else {
                                    if (item.icon.equals("back")) {
                                        iv.setImageResource(DrawableRes.back);
                                    } else if (item.icon.equals("close")) {
                                        iv.setImageResource(DrawableRes.close);
                                    } else if (item.icon.equals("navmore")) {
                                        iv.setImageResource(DrawableRes.navmore_sel);
                                    }else if (item.icon.equals("home")) {
                                        iv.setImageResource(DrawableRes.home);
                                    }else if (item.icon.equals("setting")) {
                                        iv.setImageResource(DrawableRes.minesetting);
                                    }else{
                                        iv.setImageResource(DrawableRes.back);
                                    }
                                }

                                // The tag carries the callbackId that tagClickListener passes to
                                // tagClickHandler.
                                backButtonLayout.setTag(item.callbackId);
                                backButtonLayout.setOnClickListener(tagClickListener);
                            }else{
                                iv.setImageResource(DrawableRes.back);
                                tv.setText("");
                                // Restores the same back behaviour onCreate installed.
                                backButtonLayout.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        JsCallback cb = AppState.getNavCallback();
                                        if (cb == null) {
                                            goBackWeb();
                                        } else {
                                            goBackWeb();
                                            cb.respond("back");
                                        }
                                    }
                                });
                            }
                        }else {
                            LinearLayout rightButton = (LinearLayout) findViewById(IdRes.btnRight);
                            ImageView iv = (ImageView) findViewById(IdRes.rightIcon);
                            TextView tv = (TextView) findViewById(IdRes.rightTitle);

                            if (!TextUtils.isEmpty(item.callbackId)) {
                                if (TextUtils.isEmpty(item.icon)){
                                    // Text-only right button: the image is hidden.
                                    iv.setVisibility(View.GONE);
                                    tv.setText(item.title);
                                }else{
                                    iv.setVisibility(View.VISIBLE);
                                    if (item.icon.equals("back")){
                                        iv.setImageResource(DrawableRes.back);
                                    }else if (item.icon.equals("close")){
                                        iv.setImageResource(DrawableRes.close);
                                    }else if (item.icon.equals("navmore")){
                                        iv.setImageResource(DrawableRes.navmore_sel);
                                    }else if (item.icon.equals("home")){
                                        iv.setImageResource(DrawableRes.home);
                                    }else if (item.icon.equals("filter")){
                                        iv.setImageResource(DrawableRes.filter);
                                    }else{
                                        // Unknown right icon names use the navmore image.
                                        if(!TextUtils.isEmpty(item.icon)){
                                            iv.setImageResource(DrawableRes.navmore_sel);
                                        }else{
                                            iv.setVisibility(View.GONE);
                                        }
                                    }
                                }

                                // The right button is shown only once it has a callback.
                                rightButton.setTag(item.callbackId);
                                rightButton.setOnClickListener(tagClickListener);
                                rightButton.setVisibility(View.VISIBLE);
                            }else {
                                // Without a callback the right button is cleared, loses its click
                                // and stays invisible while keeping its space.
                                tv.setText("");
                                iv.setImageResource(DrawableRes.navmore_sel);
                                rightButton.setOnClickListener(null);
                                rightButton.setVisibility(View.INVISIBLE);
                            }
                        }
    }

    /**
     * One handler serves both bar buttons and receives the callbackId stored in the clicked
     * button's tag.
     */
    private JsCallback tagClickHandler = null;
    public void setTagClickHandler(JsCallback handler){
        tagClickHandler = handler;
    }

    private View.OnClickListener tagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks on untagged views, or before a handler is set, do nothing.
            Object o = v.getTag();
            if (null != o) {
                String tag = o.toString();
                if (null != tagClickHandler) {
                    tagClickHandler.respond(tag);
                }
            }
        }
    };

    /**
     * Scans a page's html for a countDown( call and, only on error pages, runs it as script; pages
     * without the call are made visible again.
     */
    public void onSourceLoaded(String html, String url) {
        if (DebugFlags.debug) {
            Log.i("JSAPI", "onGetSource in url:" + url + ",html is:" + html);
        }

        String script = "";
        // Matches "countDown(", one digit or plus sign, ",'" and then everything up to a quote or
        // parenthesis. Example: "countDown(5,'/p?x=1')" yields "countDown(5,'/p?x=1".
        String regex = "countDown[(][\\d+](,')[^)']*";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(html);
        if (matcher.find()) {
            String jsFunction = matcher.group();
            jsFunction = CommonUtils.formatScript(jsFunction);
            // Captures the text after the icon element inside a whitebg section, up to the closing
            // section tag.
            String regex2 = "<section\\s*class=\"whitebg\"[^>]*>\\s*<i class=\"[\\s\\S]*\"></i>([\\s\\S]*?)</section>";
            Pattern pattern2 = Pattern.compile(regex2);
            Matcher matcher2 = pattern2.matcher(html);
            if (matcher2.find()) {
                String msg = matcher2.group(1).trim();
                // Tabs and carriage returns are dropped and newlines become "|", keeping the
                // message on one line. Example: "a\nb" becomes "a|b".
                msg = msg.replace("\t","").replace("\r","").replace("\n","|");
                // Appends the message as a ttretmsg parameter and closes the quote and parenthesis
                // the first match left open, e.g. "...x=1&ttretmsg=a|b')".
                jsFunction += "&ttretmsg=" + msg + "')";
            }
            script = jsFunction;
        }
        if (DebugFlags.debug) {
            Log.i("JSAPI", "onGetSource script:" + script);
        }

        // Only pages whose url starts with the configured error page prefix are acted on.
        if (url.startsWith(AppConfig.getInstance().errorPagePrefix)){
            if (!TextUtils.isEmpty(script)) {
                // Switches to local mode and re-registers the bridge handlers before the script
                // runs.
                loadMode = LoadMode.Local;
                if (this.loadMode == LoadMode.Local) {
                    jsHandler = new JsApiHandlers(this, jsBridge);
                    jsHandler.registerJSBridgeHandler();
                }
                final String pageScript = script;
                // Posted so the script loads after the current callback returns.
                this.webView.post(new Runnable() {
                    @Override
                    public void run() {
                        WebBrowserActivity.this.webView.loadUrl("javascript:" + pageScript);
                    }
                });

                // Records that the WebView should stay hidden while the script acts.
                showWebView = false;
            } else {
                showWebView = true;
                this.webView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void reloadPage() {
        webView.reload();
    }

    public void startForResult(Intent intent){
        // Any "action" result comes back to onActivityResult under REQUEST_CODE_WEB.
        this.startActivityForResult(intent, REQUEST_CODE_WEB);
    }

    public void startForResultAgain(Intent intent){
        this.startActivityForResult(intent, REQUEST_CODE_WEB);
    }

    public void closeWebPage() {
        // A pushed page returns "close", so its parent also runs closeWebPage and the close
        // spreads down the stack.
        Log.i("JSAPI","in goWebClose" + openMode);
        if (openMode == OpenMode.WebPush){
            Intent intent = new Intent();
            intent.putExtra("action", "close");
            this.setResult(Activity.RESULT_OK, intent);
        }

        String srcModule = moduleId;

        // Every instance with this moduleId, this one included, receives the event and finishes.
        Intent closeIntent = new Intent("com.obvovik.ttstorage.HYBIRD_MESSAGE_RECEIVED");
        closeIntent.putExtra("module", srcModule);
        closeIntent.putExtra("evt", "close");
        context.sendBroadcast(closeIntent);
        // Removing an id that was never added, as for push pages, leaves the list unchanged.
        openModules.remove(srcModule);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through goBackWeb's history rules; any exception is caught and logged so the
        // key press never crashes the page.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                goBackWeb();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void goBackWeb() {
        if (DebugFlags.debug){
            Log.i("JSAPI", "in goBackWeb url:" + initialUrl + "," + history.size());
        }
        // Three cases: WebView history with app history of two or more, WebView history with less,
        // and no WebView history at all.
        if (webView.canGoBack()) {
            int count = history.size();
            if (count >= 2) {
                HistoryItem prevItem = history.get(count-2);
                if (DebugFlags.debug) {
                    Log.i("JSAPI", "in goBackWeb prevItem url:" + prevItem.url);
                }

                // With four or more entries, a last four of A,B,A,B means going back would only
                // bounce between two pages, so the activity finishes. Example: [X,A,B,A,B]
                // finishes; [X,A,B,C] goes back.
                if (count >= 4){
                    HistoryItem last1 = history.get(count-4);
                    HistoryItem last2 = history.get(count-3);
                    HistoryItem last3 = history.get(count-2);
                    HistoryItem last4 = history.get(count-1);

                    if (DebugFlags.debug) {
                        Log.i("JSAPI", "in goBackWeb 前四组 url1:" + last1.url);
                        Log.i("JSAPI", "in goBackWeb 前四组 url2:" + last2.url);
                        Log.i("JSAPI", "in goBackWeb 前四组 url3:" + last3.url);
                        Log.i("JSAPI", "in goBackWeb 前四组 url4:" + last4.url);
                    }

                    boolean backfinish = false;
                    if (last1.url.equals(last3.url)){
                        if (last2.url.equals(last4.url)){
                            backfinish = true;
                        }
                    }

                    if (backfinish) {
                        this.finish();
                    }else{
                        webView.goBack();
                    }

                }else {
                    // With two or three entries, finishes instead of going back when the previous
                    // page is the configured home page.
                    if (prevItem.url.startsWith(AppConfig.getInstance().homeUrl)) {
                        this.finish();
                    } else {
                        webView.goBack(); // goBack()表示返回WebView的上一页面
                    }
                }
            }else {
                // Fewer than two recorded entries: a plain WebView back.
                webView.goBack(); // goBack()表示返回WebView的上一页面
            }
        } else {
            // No WebView history left: a pushed page asks its parent to reload, then finishes.
            if (openMode == OpenMode.WebPush){
                Intent intent = new Intent();
                intent.putExtra("action","refresh");
                this.setResult(Activity.RESULT_OK,intent);
            }
            this.finish();
        }
    }

    /**
     * Drives the progress bar, keeps the title bar and history titles in sync with the page, and
     * opens the camera chooser for file inputs.
     */
    public final class BrowserChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Local pages never show the progress bar, and for them the superclass callback is not
            // called either.
            if (loadMode!=LoadMode.Local){
                if (progress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    // Shown on the first partial update; 100 hides it again.
                    if (View.INVISIBLE == progressBar.getVisibility()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(progress);
                }
                super.onProgressChanged(view, progress);
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Alerts and prompts keep the default handling.
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Log.i("JSAPI","onReceivedTitle:" + title);
            // The title bar follows the page's own title.
            titleView.setText(title);

            int count = history.size();
            if (count>0){
                HistoryItem last = history.get(count-1);
                String curUrl = view.getUrl();
                // Stores the title on the newest history entry only when it matches the current
                // url.
                if (last.url.equals(curUrl)){
                    last.title = title;
                }
            }
        }

        //扩展浏览器上传文件
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            // Saves the callback onActivityResult must complete, then opens a chooser around the
            // camera intent under FILE_CHOOSER_REQUEST.
            uploadMessage = uploadMsg;
            Intent i = createImageCaptureIntent();
            startActivityForResult(Intent.createChooser(i,
                    WebBrowserActivity.this.getResources().getString(StringRes.takephoto)), FILE_CHOOSER_REQUEST);
        }

        /**
         * Builds a camera intent that writes to DCIM/browser-photos/<current millis>.jpg, keeping
         * the path in cameraImagePath so onActivityResult can find the photo.
         */
        private Intent createImageCaptureIntent() {
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File mediaStorage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            File rootDirectory = new File(mediaStorage.getAbsolutePath() + File.separator + "browser-photos");
            // Makes sure the photo directory exists; the result is not checked.
            rootDirectory.mkdirs();
            cameraImagePath = rootDirectory.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
            i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraImagePath)));
            return i;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == FILE_CHOOSER_REQUEST){
            // Nothing is waiting, so the result is dropped and the method returns early.
            if (uploadMessage == null)
                return;
            Uri result = null;
            // A picked item's Uri is used when the chooser returned OK.
            if (intent != null && resultCode == RESULT_OK) {
                result = intent.getData();
            }

            // A photo written by the camera wins over the intent data and is announced to the
            // media scanner so galleries see it.
            File photoFile = new File(cameraImagePath);
            if (photoFile.exists()) {
                result = Uri.fromFile(photoFile);
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result);
                sendBroadcast(mediaScanIntent);
            }
            // Always completes the callback, with null on cancel, and clears it so each chooser
            // gets exactly one answer.
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        }

        if (requestCode == CameraControl.REQUEST_TAKE_PHOTO || requestCode == CameraControl.REQUEST_CONTINUOUS_SHOT || requestCode == CameraControl.REQUEST_SELECT_PHOTO){
            // Camera and photo selection results are passed to the CameraControl instance.
            CameraControl.getInstance(context).onActivityResult(requestCode, resultCode, intent);
        }

        if (requestCode == REQUEST_CODE_WEB){
            if (intent != null){
                String action = intent.getStringExtra("action");
                // "refresh" from a child reloads this page; "close" closes this one too.
                if (action.equals("refresh")){
                    reloadPage();
                } else if (action.equals("close")){
                    closeWebPage();
                }
            }
        }
    }

    /**
     * Dialog is created once and reused across showGestureLock calls.
     */
    AlertDialog gestureDialog = null;
    private TranslateAnimation shakeAnimation;
    public void hideGestureDialog(){
        // Cancels only a dialog that exists and is showing.
        if (null != gestureDialog){
            if (gestureDialog.isShowing()){
                gestureDialog.cancel();
            }
        }
    }

    /**
     * Opens a full-screen dialog with the gesture pad; the back area responds with 1 and closes
     * it, while a drawn pattern is handled by bindGestureListener.
     */
    public void showGestureLock(final JsCallback callback){
        if (gestureDialog==null) {
            gestureDialog = new AlertDialog.Builder(this).create();
        }
        // The content is set after show(), since the dialog installs its own content when first
        // shown and would replace it.
        gestureDialog.show();
        final Window window = gestureDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        // Zero padding and MATCH_PARENT sizes let the dialog fill the screen edge to edge.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setContentView(LayoutRes.activity_set_gesturelock);

        gestureTipView = (TextView)window.findViewById(IdRes.gv_textview);
        gestureTipView.setText("请绘制手势密码");
        gestureTipView.setVisibility(View.VISIBLE);
        gestureTipView.setTextColor(getResources().getColor(ColorRes.white));

        gestureLockView = (GestureLockView)window.findViewById(IdRes.gestureLockView);
        // The view rejects patterns shorter than gestureMinCount.
        gestureLockView.setLimitNum(gestureMinCount);
        LinearLayout ll = (LinearLayout)window.findViewById(IdRes.ll_gestruebackbtn);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.respond(null,1);
                gestureDialog.cancel();
            }
        });

        // Bound after gestureLockView and gestureTipView are found, since the listener uses both.
        this.bindGestureListener(gestureDialog,callback);
    }

    public void bindGestureListener(final android.app.AlertDialog dialog, final JsCallback callback) {
        //设置晃动动画效果
        shakeAnimation = new TranslateAnimation(-20, 20, 0, 0);
        shakeAnimation.setDuration(50);
        shakeAnimation.setRepeatCount(2);
        shakeAnimation.setRepeatMode(Animation.REVERSE);
        //绑定手势滑动事件
        gestureLockView.setOnGestureFinishListener(new GestureLockView.OnGestureFinishListener() {
            @Override
            public void onGestureFinish(boolean success, String value) {
                // Success passes the drawn value to the page and closes the dialog.
                if (success) {
                    gestureTipView.setTextColor(getResources().getColor(ColorRes.white));
                    gestureTipView.setText("绘制成功");
                    callback.respond(null, value);
                    dialog.cancel();
                } else {
                    // A failure with enough points means the pattern differs from the earlier one;
                    // fewer points means it is too short. Example: with 4 required, a value of
                    // length 3 gets the too-short message.
                    if (value.length() >= gestureMinCount) {
                        gestureTipView.setText("绘制的密码与上次不一致！");
                    } else {
                        gestureTipView.setText("绘制的个数不能低于"+ gestureMinCount + "个");
                    }
                    // The tip shakes and turns red on every failed attempt.
                    gestureTipView.startAnimation(shakeAnimation);
                    gestureTipView.setTextColor(getResources().getColor(ColorRes.red));
                }
            }
        });
    }

    public boolean setBroadcastModule(String module){
        // Only one module can be subscribed; a new call replaces the old one. Always returns true.
        broadcastModule = module;
        Log.i("JSAPI","in setBroadcastModule : " + module);
        return true;
    }

    /**
     * Appends to the three parallel lists in the same order so one index links event, parameter
     * names and callback; an empty or null parameter list is stored as null. With a duplicate
     * event only the first registration is ever found.
     */
    public boolean addBroadcastHandler(String event, JSONArray plist, JsCallback callback){
        boolean okHandler = false;
        try{
            if (null == broadcastEvents){
                broadcastEvents = new ArrayList<String>();
            }
            broadcastEvents.add(event);
            if (DebugFlags.debug) {
                LogUtils.e("JSAPI","in webbrowser addBroadcastHandler : " + event);
            }

            if (null == broadcastParams){
                broadcastParams = new ArrayList<String[]>();
            }

            if (plist != null && plist.length()>0){
                String[] list = new String[plist.length()];
                for (int i=0;i<list.length;i++){
                    // optString gives "" for entries that are not strings or are missing.
                    list[i] = plist.optString(i);
                }
                broadcastParams.add(list);
            }else{
                broadcastParams.add(null);
            }

            if (null == broadcastHandlers){
                broadcastHandlers = new ArrayList<JsCallback>();
            }
            broadcastHandlers.add(callback);

            // True only when all three appends finished.
            okHandler = true;
        }catch (Exception e){
            e.printStackTrace();

            if (DebugFlags.debug) {
                LogUtils.e("JSAPI","error in webbrowser addBroadcastHandler : " + event + ",err:" + e.toString());
            }
        }

        return okHandler;
    }

    /**
     * Handles broadcasts from any page instance: login requests, close events for this module
     * group, and events for the subscribed module.
     */
    public class JsBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.obvovik.ttstorage.HYBIRD_MESSAGE_RECEIVED".equals(action)) {
                String module = intent.getStringExtra("module");
                String event = intent.getStringExtra("evt");
                String objStr = intent.getStringExtra("obj");

                // obj stays null for a missing or invalid payload; every requested value then
                // becomes "".
                JSONObject obj = null;
                try{
                    if (!TextUtils.isEmpty(objStr)){
                        obj = new JSONObject(objStr);
                    }
                }catch (JSONException e) {
                    if (DebugFlags.debug) {
                        LogUtils.e("JSAPI", "in JSBroadcastReceiver JSONException: " + e.toString());
                    }
                    obj = null;
                } catch (Exception ex){
                    if (DebugFlags.debug) {
                        LogUtils.e("JSAPI", "in JSBroadcastReceiver allother: " + ex.toString());
                    }
                    obj = null;
                }

                // a page's log-in (postmessage "login"): the host of the page in front starts it, once
                if ("login".equals(module) && JsApiHandlers.sContext == WebBrowserActivity.this) {
                    JsApiHandlers.intentLoginActivity(new String[]{intent.getStringExtra("user"), intent.getStringExtra("pass")}, false);
                    return;
                }

                // 判断是不是close事件，是的话关闭自己
                if (module.equals(WebBrowserActivity.this.moduleId)){
                    if (event.equals("close")){
                        WebBrowserActivity.this.finish();
                        return;
                    }
                }

                // Looks the event up only when the message is for the module this page subscribed
                // to.
                if (module.equals(WebBrowserActivity.this.broadcastModule)){
                    // 判断注册的订阅事件是否包含了
                    int idx = -1;
                    // Linear scan; the first matching registration wins.
                    for (int i=0;i< WebBrowserActivity.this.broadcastEvents.size();i++){
                        if (event.equals(WebBrowserActivity.this.broadcastEvents.get(i))){
                            idx = i;
                            break;
                        }
                    }

                    // The callback is called only when the index also exists in the handler list.
                    if (idx>=0 && idx < WebBrowserActivity.this.broadcastHandlers.size()){
                        String[] plist = WebBrowserActivity.this.broadcastParams.get(idx);
                        JsCallback handler = WebBrowserActivity.this.broadcastHandlers.get(idx);
                        if (DebugFlags.debug) {
                            LogUtils.e("JSAPI","in JSBroadcastReceiver:mEventHandlers[" + idx + "]=" + handler);
                            LogUtils.e("JSAPI","in JSBroadcastReceiver:plist=" + plist);
                        }
                        if (plist != null){
                            // Builds an object from just the listed keys, each quoted. Example:
                            // plist ["id","name"] with obj {"id":7} gives {"id": "7", "name": ""}.
                            String jsonstr = "{";
                            for (int i=0; i<plist.length; i++){
                                jsonstr += JSONObject.quote(plist[i]) + ": ";
                                jsonstr += JSONObject.quote(obj != null ? obj.optString(plist[i]) : "");
                                if (i<plist.length-1){
                                    jsonstr += ",";
                                }
                            }
                            jsonstr += "}";

                            try {
                                JSONObject jsoncallback = new JSONObject(jsonstr);
                                // The JSON is passed as the second argument of respond, with null
                                // as the first.
                                handler.respond(null, jsoncallback);
                                if (DebugFlags.debug) {
                                    LogUtils.e("JSAPI","in JSBroadcastReceiver:callback:" + jsoncallback);
                                }
                            }catch (JSONException e){
                                if (DebugFlags.debug) {
                                    logRuntimeToPage(e.toString());
                                    LogUtils.e("JSAPI", "in JSBroadcastReceiver:jsonstr callback failed JSONException:" + e.toString());
                                }
                            }
                            catch (Exception e) {
                                if (DebugFlags.debug) {
                                    logRuntimeToPage(e.toString());
                                    LogUtils.e("JSAPI", "in JSBroadcastReceiver:jsonstr callback failed:" + e.toString());
                                }
                            }
                        } else {
                            // Subscriptions without parameter names get the fixed string
                            // "okHandler".
                            handler.respond("okHandler");
                        }
                    }//end if
                }
            } else if ("com.obvovik.ttstorage.COMMON_STRING_ACTION".equals(action)) {
            }
        }// end onReceive
    }// end JSBroadcastReceiver

    public void loadPageUrl(String url) {
        // Also used to run "javascript:" urls on the page.
        webView.loadUrl(url);
    }

    public void logRuntimeToPage(String string) {
        // Backslashes are doubled before quotes are escaped so the added backslashes are not
        // doubled again. Example: a"b becomes a\"b inside the script's string literal.
        String outputStr = string.replaceAll("[\\\\]", "\\\\\\\\")
                .replaceAll("[\"]", "\\\\\\\"");
        // The script adds a green "[RUNTIME]" paragraph to the page body and echoes the text to
        // the console.
        String outScript = "javascript:" + "(function(){var element = document.createElement(\"p\");"
                + "element.style.cssText = \"color:green;font-size:12px;\";" + "var node = document.createTextNode(\"[RUNTIME] "
                + outputStr + "\");" + "element.appendChild(node);"
                + "document.body.appendChild(element);" + "console.log(\"" + outputStr + "\");" + "})()";
        // Runs only in debug builds.
        if (DebugFlags.debug) {
            ((WebBrowserActivity) context).loadPageUrl(outScript);
        }
    }
}
