/*
 * Binds named native functions, which web pages call through a JsBridge, to code that acts on the
 * Android screen hosting the page. A JsApiHandlers is built with that screen's Context and its
 * bridge, and registerJSBridgeHandler must then be called to attach each name to one of the
 * anonymous JsHandler fields. Most handlers cast the Context to WebBrowserActivity. When that cast
 * fails, they fall back to methods found by reflection on the host, or to DataCallback. Answers go
 * back through the JsCallback, and several handlers keep that callback (in AppState, in public
 * fields, or in the activity) so it can be answered later. The static sContext lets outside
 * callers reach the front page's host by reflection.
 */
package com.obvovik.jsapi.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.obvovik.jsapi.CameraControl.CameraCallback;
import com.obvovik.jsapi.CameraControl.CameraControl;
import com.obvovik.jsapi.PayPasswordControl.PayPasswordDialog;
import com.obvovik.jsapi.PrintControl.PrintCallback;
import com.obvovik.jsapi.PrintControl.PrintConnectionHelper;
import com.obvovik.jsapi.ResourceIds;
import com.obvovik.jsapi.complement.ComplementDialog;
import com.obvovik.jsapi.config.AppConfig;
import com.obvovik.jsapi.config.AppState;
import com.obvovik.jsapi.config.DebugFlags;
import com.obvovik.jsapi.model.NavBar;
import com.obvovik.ttstorage.Base.DataCallback;
import com.obvovik.utils.Utils.BitmapUtils;
import com.obvovik.utils.Utils.DeviceUtils;
import com.obvovik.utils.Utils.HashUtils;
import com.obvovik.utils.Utils.ImageDownloadTask;
import com.obvovik.utils.Utils.NetworkUtils;
import com.obvovik.utils.Utils.TimeUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one page. Every handler is an instance field, so they all share mContext and
 * answer only on the callback passed to each call. The two-argument respond is used here with an
 * error message first and a result second: failures send (message, null) and successes such as
 * takephoto send (null, value).
 */
public class JsApiHandlers {
    /**
     * Set once by the constructor and read by every handler at call time. It may be any Context,
     * and the handlers cast it to WebBrowserActivity, Activity or DataCallback as each needs.
     */
    private Context mContext = null;
    /** The page in front (the newest, or the one resumed last): the one the static helpers below (called from WebViewHandler) act on. */
    static Context sContext = null;
    /**
     * The bridge is kept only to register the handlers. A null bridge makes
     * registerJSBridgeHandler do nothing.
     */
    private JsBridge mJsBridge     = null;

    /**
     * Field initialisers, including every handler object, run before this body. The handlers read
     * mContext only when they are called, so they see the value assigned here.
     */
    public JsApiHandlers(Context activity, JsBridge jsBridge) {
        mContext = activity;
        sContext = activity;
        this.mJsBridge   = jsBridge;
        // The width is cached in pixels in the shared AppState, where the input dialog later uses
        // it for its window width. Each new page overwrites the value with its own display
        // metrics.
        AppState.screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 在此处进行所有 jsHandler 的注册
     */
    public void registerJSBridgeHandler() {
        // With a null bridge nothing is registered and no error is raised, so the page's calls to
        // these names will find no handler.
        if (mJsBridge != null) {
            // Each string is the name the page's JavaScript uses. The handler objects are already
            // built by the field initialisers even though they are declared further down.
            mJsBridge.registerHandler("goForward",mGoForwardHandler);
            mJsBridge.registerHandler("presentModal",mPresentModalHandler);
            mJsBridge.registerHandler("goBack",mGoBackHandler);
            mJsBridge.registerHandler("log",mLogHandler);
            mJsBridge.registerHandler("postmessage",mPostMessageHandler);
            mJsBridge.registerHandler("setBroadcastModule",mSetBroadcastModuleHandler);
            mJsBridge.registerHandler("addBroadcastHandler",mAddBroadcastHandlerHandler);
            mJsBridge.registerHandler("setTitle",mSetTitleHandler);
            mJsBridge.registerHandler("setTitleButtons",mSetTitleButtonsHandler);
            mJsBridge.registerHandler("refresh",mRefreshHandler);
            mJsBridge.registerHandler("dismissModal",mDismissModalHandler);
            mJsBridge.registerHandler("dialog", mDialogHandler);
            mJsBridge.registerHandler("takephoto", mTakephotoHandler);
            mJsBridge.registerHandler("paypassword", mPaypasswordHandler);
            mJsBridge.registerHandler("complement", mComplementHandler);
            mJsBridge.registerHandler("selfriends",mSelfriendsHandler);
            mJsBridge.registerHandler("gesturelock",mGesturelockHandler);
            mJsBridge.registerHandler("session",mSessionHandler);
            mJsBridge.registerHandler("apptoken",mAppTokenHandler);
            mJsBridge.registerHandler("udid",mUDIDHandler);
            mJsBridge.registerHandler("mobile",mMobileHandler);
            mJsBridge.registerHandler("netstat",mNetStatusHandler);
            mJsBridge.registerHandler("version", mVersionHandler);
            mJsBridge.registerHandler("share", mShareHandler);
            mJsBridge.registerHandler("hdbexperience", mHDBExperienceHandler);
            mJsBridge.registerHandler("shareTo", mShareToHandler);
            mJsBridge.registerHandler("setOnAppear", mSetOnAppearHandler);
            mJsBridge.registerHandler("setOnDisappear", mSetOnDisappearHandler);
            mJsBridge.registerHandler("saveToPhotoLibrary", mSaveToPhotoLibraryHandler);
            mJsBridge.registerHandler("idcard", mIdCardHandler);
            mJsBridge.registerHandler("print", mPrintHandler);
        }
    }

    /**
     * 打开新页面
     */
    private JsBridge.JsHandler mGoForwardHandler = new JsBridge.JsHandler() {
        // Opens the given url in a new browser page with "disp" set to "push". The request object
        // may carry navigationBarButtons, each of which must hold a title and an id. A successful
        // launch sends no answer here, because the callback is parked in AppState for later.
        @Override
        public void  handle(Object o, JsBridge.JsCallback jsCallback) {
            // These are declared outside the try so the fallback in the catch can reuse whatever
            // was parsed before the failure. If parsing fails early, title and url are still null
            // in the fallback intent.
            String title = null;
            String url   = null;
            Class cls    = null;
            boolean isSingleActivity = true;

            try{
                JSONObject navParam     = (JSONObject)o;
                JSONArray navigationBarButtons = navParam.optJSONArray("navigationBarButtons");
                // A missing array counts as zero buttons. A button without "title" or "id" makes
                // getString throw, which skips the launch and goes straight to the reflective
                // fallback.
                int buttonCount = navigationBarButtons == null ? 0 : navigationBarButtons.length();
                String[] navTitles = new String[buttonCount];
                String[] navIdArr  = new String[buttonCount];
                for(int i = 0; i < buttonCount; i++){
                    JSONObject item = (JSONObject)navigationBarButtons.get(i);
                    navTitles[i]    = item.getString("title");
                    navIdArr[i]     = item.getString("id");
                }

                title    = navParam.optString("title");
                url      = navParam.optString("url");
                // optBoolean returns false when "mode" is absent, so the true default above
                // survives only when an exception occurs before this line.
                isSingleActivity = navParam.optBoolean("mode");

                // The callback is stored in shared AppState before the launch, which means only
                // the newest push request's callback is held there. Nothing is sent to the page on
                // this path.
                AppState.setCallback(jsCallback);

                // getInstance is called for its effect before the static browserActivityClass is
                // read. Its return value is dropped.
                AppConfig.getInstance();
                cls = AppConfig.browserActivityClass;
                Intent intent = new Intent(mContext, cls);
                intent.putExtra("url",url);
                intent.putExtra("title", title);
                intent.putExtra("mode", isSingleActivity);
                // "push" marks this as a forward navigation. presentModal sends the same extras
                // with "modal".
                intent.putExtra("disp", "push");
                try {
                    // The cast succeeds only when the host is a WebBrowserActivity, which then
                    // launches through its own startForResult. Any other Context falls back to a
                    // plain startActivity without a result.
                    WebBrowserActivity rootActivity = (WebBrowserActivity) mContext;
                    rootActivity.startForResult(intent);
                }catch (Exception e){
                    mContext.startActivity(intent);
                }
            }catch (Exception e){
                try {
                    Intent intent = new Intent(mContext, WebBrowserActivity.class);
                    intent.putExtra("url",url);
                    intent.putExtra("title", title);
                    intent.putExtra("mode", isSingleActivity);
                    intent.putExtra("disp", "push");
                    Method method = mContext.getClass().getMethod("presentNewModalActivity", Intent.class);
                    method.invoke(mContext, intent);
                }catch ( Exception ee){
                    // The log records the first exception e, not the reflection failure ee.
                    Log.e("ttmGoForwardHandler", e.toString());
                    Log.e("ttmGoForwardHandler", "打开新页面反射调用错误");
                }
                if (jsCallback != null) {
                    jsCallback.respond(e.getMessage(), null);
                }
            }
        }
    };

    /**
     * modal 对话框方式打开页面
     */
    private JsBridge.JsHandler mPresentModalHandler = new JsBridge.JsHandler() {
        // Like goForward, but with "disp" set to "modal" and a launch through startForResultAgain.
        // Unlike goForward, the callback is not stored in AppState, so a successful launch never
        // answers the page.
        @Override
        public void  handle(Object o, JsBridge.JsCallback jsCallback) {
            String title = null;
            String url   = null;
            Class cls    = null;
            boolean isSingleActivity = true;
            Boolean tabBarVisible    =true;
            Boolean tabBarHidden     =true;

            try{
                JSONObject navParam     = (JSONObject)o;

                title    = navParam.optString("title");
                url      = navParam.optString("url");
                // An absent "mode" reads as false here as well, overriding the true default.
                isSingleActivity = navParam.optBoolean("mode");
                tabBarHidden = navParam.optBoolean("tabBarHidden");
                String onNavigationBarButtonTap = navParam.optString("onNavigationBarButtonTap");

                int taskCount = 0;
                JSONArray navigationBarButtons = navParam.optJSONArray("navigationBarButtons");
                taskCount = navigationBarButtons == null ? 0 : navigationBarButtons.length();
                //创建新的webview页面
                AppConfig.getInstance();
                // The activity class is read from the AppConfig static after getInstance has run,
                // as in goForward.
                cls = AppConfig.browserActivityClass;
                Intent intent = new Intent(mContext, cls);
                intent.putExtra("url",url);
                intent.putExtra("title", title);
                intent.putExtra("mode", isSingleActivity);
                intent.putExtra("disp", "modal");
                try {
                    WebBrowserActivity rootActivity = (WebBrowserActivity) mContext;
                    // The push and modal paths call different launch methods on
                    // WebBrowserActivity: startForResult and startForResultAgain.
                    rootActivity.startForResultAgain(intent);
                }catch (Exception e){
                    mContext.startActivity(intent);
                }
            }catch (Exception e){
                try {
                    Intent intent = new Intent(mContext, WebBrowserActivity.class);
                    intent.putExtra("url",url);
                    intent.putExtra("title", title);
                    intent.putExtra("mode", isSingleActivity);
                    intent.putExtra("disp", "modal");
                    Method method = mContext.getClass().getMethod("presentNewModalActivity", Intent.class);
                    method.invoke(mContext, intent);
                }catch ( Exception ee){
                    Log.e("ttmPresentModalHandler", e.toString());
                    Log.e("ttmPresentModalHandler", "打开新页面反射调用错误");
                }
                if (jsCallback != null) {
                    jsCallback.respond(e.getMessage(), null);
                }
            }
        }
    };

    /**
     * 返回上一页
     */
    private JsBridge.JsHandler mGoBackHandler = new JsBridge.JsHandler() {
        // Asks the host activity to step back in its web history or page. There is no answer on
        // success. A host that is not a WebBrowserActivity gets the ClassCastException message
        // back.
        @Override
        public void  handle(Object o, JsBridge.JsCallback jsCallback) {
            try {
                WebBrowserActivity rootActivity = (WebBrowserActivity) mContext;
                rootActivity.goBackWeb();
            }catch (Exception e){
                e.printStackTrace();
                if (jsCallback != null) {
                    jsCallback.respond(e.getMessage(), null);
                }
            }
        }
    };

    /**
     * 输出日志
     */
    private JsBridge.JsHandler mLogHandler = new JsBridge.JsHandler() {
        @Override
        public void  handle(Object o, JsBridge.JsCallback jsCallback) {
            // Shows a log line from the page inside the page itself, and only when
            // DebugFlags.debug is on. With the flag off, nothing is run and no answer is sent.
            try {
                // String.valueOf turns a null argument into the text "null" rather than failing.
                String data = String.valueOf(o);
                if (DebugFlags.debug) {
                    Log.i("JSAPI", "in log message:" + data);
                }
                // Backslashes are doubled before quotes are escaped. If the order were reversed,
                // the backslash added in front of each quote would itself be doubled and the quote
                // would end the JS string early. For example, a"b\c becomes a"b\\c and then
                // a\"b\\c.
                data = data.replaceAll("[\\\\]", "\\\\\\\\");
                data = data.replaceAll("[\"]", "\\\\\"");
                // The javascript: URL runs a function that appends a green 12px paragraph prefixed
                // with [RUNTIME] to the body, and then logs the same text to the console. data is
                // inserted twice.
                String js = "javascript:(function(){var element = document.createElement(\"p\");element.style.cssText = \"color:green;font-size:12px;\";var node = document.createTextNode(\"[RUNTIME] ";
                js += (data);
                js += ("\");element.appendChild(node);document.body.appendChild(element);console.log(\"" + data);
                js += ("\");})()");
                if (DebugFlags.debug) {
                    Log.i("JSAPI", "in log appendscript:" + js);
                }
                // The script is loaded through the host's loadPageUrl. This requires a
                // WebBrowserActivity host; any other host ends in the catch block.
                if(DebugFlags.debug) {
                    WebBrowserActivity rootActivity = (WebBrowserActivity) mContext;
                    rootActivity.loadPageUrl(js);
                }
            }catch (Exception e){
                e.printStackTrace();
                if (jsCallback != null) {
                    jsCallback.respond(e.getMessage(), null);
                }
            }
        }
    };

    /**
     * 发送消息
     * - module: 模块名，对应下面所定义的广播handler的module参数
     * - event: 事件名称
     * - object：任意json对象
     */
    private JsBridge.JsHandler mPostMessageHandler = new JsBridge.JsHandler() {
        // Turns a page message into an in-app broadcast. The action and extras depend on "module".
        // getString makes both "module" and "event" required, and a missing one sends back the
        // JSONException message.
        @Override
        public void  handle(Object o, JsBridge.JsCallback jsCallback) {
            try {
                JSONObject param = (JSONObject)o;
                String module = param.getString("module");
                String evt    = param.getString("event");
                if (DebugFlags.debug) {
                    Log.i("JSAPI", module + " " + evt + " in postmessage");
                }
                // For "login", the user and pass strings are broadcast and the callback is put in
                // AppState, so the answer is left to code that later reads it there. A missing
                // "object" gives a null, and optString on it throws, which ends in the catch
                // block.
                if (module.equals("login")) {
                    JSONObject object = param.optJSONObject("object");
                    String user = object.optString("user");
                    String pass = object.optString("pass");
                    Intent intent = new Intent("com.obvovik.ttstorage.HYBIRD_MESSAGE_RECEIVED");
                    intent.putExtra("module", module);
                    intent.putExtra("evt", evt);
                    intent.putExtra("user", user);
                    intent.putExtra("pass", pass);
                    // setPackage limits delivery to receivers in this app's own package.
                    intent.setPackage(mContext.getPackageName());
                    AppState.setCallback(jsCallback);
                    mContext.sendBroadcast(intent);
                }
                else if (module.equals("myinfo")) {
                    JSONObject object = param.optJSONObject("object");
                    String modifyinfo = null;
                    if (evt.equals("changenickname")) {
                        modifyinfo = object.optString("nickname");
                    } else if (evt.equals("changemobile")) {
                        modifyinfo = object.optString("mobile");
                    } else if (evt.equals("changemail")) {
                        modifyinfo = object.optString("email");
                    } else if (evt.equals("changeloginpwd")) {
                        modifyinfo = object.optString("loginpwd");
                    } else if (evt.equals("changesign")) {
                        modifyinfo = object.optString("sign");
                    }

                    Intent intent = new Intent("com.obvovik.ttstorage.HYBIRD_MESSAGE_MODIFY");
                    intent.putExtra("module", module);
                    intent.putExtra("evt", evt);
                    intent.putExtra("modifyinfo", modifyinfo);
                    intent.setPackage(mContext.getPackageName());
                    // "ok" is sent before the broadcast goes out, so it confirms only that the
                    // intent was built, not that any receiver handled it.
                    jsCallback.respond("ok");

                    mContext.sendBroadcast(intent);
                } else {
                    // For any other module, the whole "object" is sent as JSON text in the "obj"
                    // extra under the RECEIVED action. A missing object makes toString throw, and
                    // the page gets the error instead of "ok".
                    String data = param.optJSONObject("object").toString();
                    Intent intent = new Intent("com.obvovik.ttstorage.HYBIRD_MESSAGE_RECEIVED");
                    intent.putExtra("module", module);
                    intent.putExtra("evt", evt);
                    intent.putExtra("obj", data);
                    intent.setPackage(mContext.getPackageName());
                    jsCallback.respond("ok");

                    mContext.sendBroadcast(intent);
                }
            }catch (Exception e){
                e.printStackTrace();
                if (jsCallback != null) {
                    jsCallback.respond(e.getMessage(), null);
                }
            }
        }
    };

    /**
     * JavaScript设置与本页面交互的外部模块名
     */
    private JsBridge.JsHandler mSetBroadcastModuleHandler = new JsBridge.JsHandler() {
        // Passes the module name the page wants to talk to on to the host. The raw argument is
        // used as text, so a JSON value arrives in its string form.
        @Override
        public void  handle(Object o, JsBridge.JsCallback jsCallback) {
            String data = String.valueOf(o);
            WebBrowserActivity rootActivity = null;
            if (DebugFlags.debug) {
                Log.i("JSAPI", "in setbroadcastmodule " + data);
            }
            try {
                rootActivity = (WebBrowserActivity) mContext;
                // "ok" is sent only when setBroadcastModule returns true. A false return leaves
                // the page without any answer.
                if( rootActivity.setBroadcastModule(data)){
                    jsCallback.respond("ok");
                }
            }catch (Exception e){
                // Reached when the host is not a WebBrowserActivity, or when setBroadcastModule
                // throws.
                if (mContext instanceof DataCallback) {
                    // the main screen hosts the shop page: the module goes to it as text (ShopFragment.onResult)
                    ((DataCallback) mContext).onResult(data);
                    jsCallback.respond("ok");
                    return;
                }
                // A host that is neither a WebBrowserActivity nor a DataCallback gets the original
                // exception message.
                if (jsCallback != null) {
                    jsCallback.respond(e.getMessage(), null);
                }
            }
        }
    };
    /**
     * JavaScript设置与本页面交互的消息
     */
    private JsBridge.JsHandler mAddBroadcastHandlerHandler = new JsBridge.JsHandler() {
        // Registers a page callback for a named event with optional params. The activity keeps the
        // callback so it can answer each time that event occurs.
        @Override
        public void  handle(Object o, JsBridge.JsCallback jsCallback) {
            WebBrowserActivity rootActivity = null;
            try {
                JSONObject data = (JSONObject) o;
                if (DebugFlags.debug) {
                    Log.i("JSAPI", "in addbroadcasthandler " + data.toString() + ",callback=" + jsCallback);
                }
                rootActivity = (WebBrowserActivity) mContext;
                String evt = data.optString("event");
                JSONArray params = data.optJSONArray("params");
                // respond(false) comes before the callback is handed on. Every handler here that
                // keeps a callback for later answers calls it this same way first.
                jsCallback.respond(false);
                // The activity stores the event, params and callback. "ok" follows only when it
                // reports success.
                if (rootActivity.addBroadcastHandler(evt, params, jsCallback)){
                    jsCallback.respond("ok");
                }
            }catch (Exception e){
                // The fallback repeats the registration for a DataCallback host. It wraps the
                // event, params and callback in a JsRequest and passes that to onResult, then
                // sends "ok".
                try {
                    JSONObject data = (JSONObject) o;
                    if (DebugFlags.debug) {
                        Log.i("JSAPI", "mainactivity in addbroadcasthandler " + data.toString() + ",callback=" + jsCallback);
                    }
                    // the main screen hosts the shop page: its handlers take the request (ShopFragment.onResult)
                    jsCallback.respond(false);
                    ((DataCallback) mContext).onResult(new JsRequest(data.optString("event"), data.optJSONArray("params"), jsCallback));
                    jsCallback.respond("ok");
                    return;
                }catch (Exception ee){
                    // Both attempts failed, for example because the argument was not a JSONObject
                    // or the host is neither type. The first exception is logged and then returned
                    // to the page.
                    Log.e("tt", e.toString());
                }
                if (jsCallback != null) {
                    jsCallback.respond(e.getMessage(), null);
                }
            }
        }
    };
    /**
     * JavaScript设置当前界面的TITLE
     */
    private JsBridge.JsHandler mSetTitleHandler = new JsBridge.JsHandler() {
        // Sets the host activity's title to the argument's text form. No answer is sent on
        // success.
        @Override
        public void  handle(Object o, JsBridge.JsCallback jsCallback) {
            String data = String.valueOf(o);

            WebBrowserActivity rootActivity = null;

            try {
                rootActivity = (WebBrowserActivity) mContext;
                rootActivity.setWebTitle(data);
            } catch (Exception e) {
                e.printStackTrace();
                if (jsCallback != null) {
                    jsCallback.respond(e.getMessage(), null);
                }
            }
        }
    };
    /**
     * JavaScript设置当前界面标题左右两侧按钮的显示事件
     */
    private JsBridge.JsHandler mSetTitleButtonsHandler = new JsBridge.JsHandler() {
        // Sets the left and right title buttons from "buttons". Index 0 is the left button, index
        // 1 is the right one, and later entries are ignored. Each button takes title, image (as
        // icon) and id (as callbackId).
        @Override
        public void  handle(Object o, final JsBridge.JsCallback jsCallback) {
            try {
                JSONObject     data = (JSONObject)o;
                if (DebugFlags.debug) {
                    Log.i("JSAPI", "in setTitleButtons " + data.toString());
                }
                boolean leftGiven = false;
                boolean rightGiven = false;

                jsCallback.respond(false);

                WebBrowserActivity rootActivity = (WebBrowserActivity) mContext;
                // The activity receives the callback before any button is built, so it holds the
                // callback for button taps even if parsing fails afterwards.
                rootActivity.setTagClickHandler(jsCallback);
                NavBar.NavItem leftBtn = new NavBar.NavItem();
                NavBar.NavItem rightBtn = new NavBar.NavItem();
                JSONArray titleButtons = data.optJSONArray("buttons");

                if (titleButtons != null && titleButtons.length() > 0) {
                    try {
                            // A JSON null entry prints as "null" and is skipped, leaving that side
                            // to the defaults below.
                            if(titleButtons.get(0) != null&&!titleButtons.get(0).toString().equals("null")) {
                                // The entry is re-parsed from its text, so it must be an object. A
                                // string entry throws a JSONException that is caught below.
                                // Because that exception also skips index 1, an input like ["x",
                                // {...}] leaves both sides unset.
                                JSONObject leftButton = new JSONObject(titleButtons.get(0).toString());
                                if (leftButton != null) {
                                    String title = leftButton.optString("title");
                                    String image = leftButton.optString("image");
                                    String id = leftButton.optString("id");
                                    leftBtn.title = title;
                                    leftBtn.icon = image;
                                    leftBtn.callbackId = id;
                                    leftBtn.position = NavBar.BarPosition.LEFT;
                                    rootActivity.updateTopBar(leftBtn);
                                    leftGiven = true;
                                }
                            }
                            if (titleButtons.length()>=2) {
                                if(!titleButtons.get(1).toString().equals("null")) {
                                    JSONObject rightButton = new JSONObject(titleButtons.get(1).toString());
                                    if (rightButton != null) {
                                        String title = rightButton.optString("title");
                                        String image = rightButton.optString("image");
                                        String id = rightButton.optString("id");
                                        rightBtn.title = title;
                                        rightBtn.icon = image;
                                        rightBtn.callbackId    = id;
                                        rightBtn.position = NavBar.BarPosition.RIGHT;
                                        rootActivity.updateTopBar(rightBtn);
                                        rightGiven = true;
                                    }
                                }
                            }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // A side that was not set is still sent to updateTopBar, with callbackId null and
                // no title or icon assigned. Every call therefore updates both sides.
                if(!leftGiven){
                    leftBtn.callbackId        = null;
                    leftBtn.position  = NavBar.BarPosition.LEFT;
                    rootActivity.updateTopBar(leftBtn);
                }
                if(!rightGiven){
                    rightBtn.callbackId       = null;
                    rightBtn.position = NavBar.BarPosition.RIGHT;
                    rootActivity.updateTopBar(rightBtn);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (jsCallback != null) {
                    jsCallback.respond(e.getMessage(), null);
                }
            }
        }
    };

    /**
     * JavaScript要求当前界面区域刷新
     */
    private JsBridge.JsHandler mRefreshHandler = new JsBridge.JsHandler() {
        // Asks the host activity to reload its page. The only answer is an error message when the
        // host is not a WebBrowserActivity.
        @Override
        public void  handle(Object o, JsBridge.JsCallback jsCallback) {
            try {
                WebBrowserActivity rootActivity = (WebBrowserActivity) mContext;
                rootActivity.reloadPage();
            } catch (Exception e) {
                e.printStackTrace();
                if (jsCallback != null) {
                    jsCallback.respond(e.getMessage(), null);
                }
            }
        }
    };

    /**
     * JavaScript关闭打开的新页面
     */
    private JsBridge.JsHandler mDismissModalHandler = new JsBridge.JsHandler() {
        // Asks the host activity to close its web page. Only a failure is reported back.
        @Override
        public void  handle(Object o, JsBridge.JsCallback jsCallback) {
            try {
                WebBrowserActivity rootActivity = (WebBrowserActivity) mContext;
                rootActivity.closeWebPage();
            } catch (Exception e) {
                e.printStackTrace();
                if (jsCallback != null) {
                    jsCallback.respond(e.getMessage(), null);
                }
            }
        }
    };
    /**
     * JavaScript弹出对话框
     */
    private JsBridge.JsHandler mDialogHandler = new JsBridge.JsHandler() {
        // Shows a native dialog based on "type": alert, confirm or input. An empty object {}
        // instead shows a fixed error dialog, which answers with that error. A non-empty object
        // with any other type shows nothing and sends no answer.
        @Override
        public void  handle(Object o, final JsBridge.JsCallback jsCallback) {
            try {
                JSONObject data = (JSONObject)o;
                if (DebugFlags.debug) {
                    Log.i("JSAPI", "in dialog " + data.toString());
                }
                // optString returns "" for missing keys, so a dialog with no title or message
                // still builds.
                String title = data.optString("title");
                String text = data.optString("message");
                String type = data.optString("type");
                if (data != null && !data.toString().equals("{}")) {
                    if (type.equals("alert")) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                        dialog.setTitle(title);
                        dialog.setMessage(text);

                        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Alert answers (null, 0). Since the dialog cannot be cancelled,
                                // this button is the only way to close it, so the page always
                                // receives exactly one answer.
                                jsCallback.respond(null, 0);
                            }
                        });
                        dialog.setCancelable(false);
                        dialog.create();
                        dialog.show();
                    } else if (type.equals("confirm")) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                        dialog.setTitle(title);
                        dialog.setMessage(text);
                        dialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Confirm answers (null, 0) for the positive button and (null, 1)
                                // for the negative one. Both buttons carry fixed labels.
                                jsCallback.respond(null, 0);
                            }
                        });

                        dialog.setNegativeButton("否", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                jsCallback.respond(null, 1);
                            }
                        });
                        dialog.setCancelable(false);
                        dialog.create();
                        dialog.show();
                    } else if (type.equals("input")) {
                        LayoutInflater inflater = LayoutInflater.from(mContext);
                        // The input dialog uses a custom layout holding an edit field, an OK
                        // button and a cancel area, all looked up through ResourceIds.
                        View inputView = inflater.inflate(ResourceIds.LayoutRes.dialog_input, null);
                        final EditText inputEdit = (EditText) inputView.findViewById(ResourceIds.IdRes.dialg_input_edit);
                        inputEdit.setFocusable(true);
                        Button btnOK = (Button) inputView.findViewById(ResourceIds.IdRes.btn_ok);
                        LinearLayout layoutCancel = (LinearLayout) inputView.findViewById(ResourceIds.IdRes.ll_cancel);

                        final Dialog dialog = new Dialog(mContext);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                        dialog.setCancelable(false);
                        dialog.show();
                        // The content is set on the window after show(), and the window is then
                        // widened to the cached screen width, with height wrapping the content.
                        dialog.getWindow().setContentView(inputView);

                        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                        layoutParams.width = AppState.screenWidth;
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        dialog.getWindow().setAttributes(layoutParams);
                        //自动弹出输入法
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask()
                        {
                            public void run()
                            {
                                InputMethodManager inputManager = (InputMethodManager) inputEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.showSoftInput(inputEdit, 0);
                            }
                        }, 100);

                        btnOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String input = inputEdit.getText().toString();
                                // OK answers with the text as typed, which may be empty. It then
                                // hides the keyboard if the input method is active and closes the
                                // dialog.
                                jsCallback.respond(input);

                                InputMethodManager imm = (InputMethodManager) inputEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm.isActive()) {
                                    imm.hideSoftInputFromWindow(inputEdit.getApplicationWindowToken(), 0);
                                }
                                dialog.dismiss();
                            }
                        });

                        layoutCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cancel closes the dialog and hides the keyboard but sends
                                // nothing, so the page's callback is never answered on this path.
                                dialog.dismiss();

                                InputMethodManager imm = (InputMethodManager) inputEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm.isActive()) {
                                    imm.hideSoftInputFromWindow(inputEdit.getApplicationWindowToken(), 0);
                                }
                            }
                        });
                    }
                } else {
                    // The title and message set just before are replaced by the fixed error title
                    // and text.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                    dialog.setTitle(title);
                    dialog.setMessage(text);

                    dialog.setTitle("JSAPI弹出框接口");
                    dialog.setMessage("页面传入的参数不对");

                    dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            jsCallback.respond("页面传入的参数不对", null);
                        }
                    });
                    dialog.setCancelable(false);
                    dialog.create();
                    dialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (jsCallback != null) {
                    jsCallback.respond(e.getMessage(), null);
                }
            }
        }
    };
    /**
     * JavaScript Take phone or photo control interface
     */
    private JsBridge.JsHandler mTakephotoHandler = new JsBridge.JsHandler() {
        // Starts a camera or gallery action chosen by "type", which is matched without regard to
        // case. The picture arrives later as Base64 through the callback.
        @Override
        public void  handle(Object o, final JsBridge.JsCallback jsCallback) {
            try {
                JSONObject data = (JSONObject)o;
                if (DebugFlags.debug) {
                    Log.i("JSAPI", "in tackphoto " + data.toString());
                }
                String title = data.optString("title");
                String type = data.optString("type");
                type = type.toLowerCase();

                // The early respond(false) precedes the capture, because the real answer comes
                // from the CameraCallback.
                jsCallback.respond(false);

                CameraControl cameraControl = CameraControl.getInstance(mContext);

                // "continuousshot", "selectphoto" and "singleshot" pick their own actions. Any
                // other value, including an empty or missing type, falls to takePhoto.
                if (type.equals("continuousshot")) {
                    cameraControl.continuousShot();
                } else if (type.equals("selectphoto")) {
                    cameraControl.selectPhoto();
                } else if (type.equals("singleshot")) {
                    cameraControl.singleShot();
                } else {
                    cameraControl.takePhoto();
                }
                // The callback is installed after the action has been started. Only onSuccess
                // answers the page, with (null, Base64 text); a cancel or a saved file sends
                // nothing.
                cameraControl.setCallback(new CameraCallback() {

                    @Override
                    public void onFileSaved(File file) {}

                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        String imageString = BitmapUtils.bitmapToBase64(bitmap);
                        jsCallback.respond(null, imageString);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                if (jsCallback != null) {
                    jsCallback.respond(e.getMessage(), null);
                }
            }
        }
    };
    /**
     * JavaScript弹出支付密码对话框
     */
    private JsBridge.JsHandler mPaypasswordHandler = new JsBridge.JsHandler() {
        // Builds a PayPasswordDialog from title, message, type and a "data" array of {value,
        // image} items, and hands the page callback to the dialog. The handler itself sends
        // nothing on success.
        @Override
        public void  handle(Object o, final JsBridge.JsCallback jsCallback) {
            try {
                final JSONObject data = (JSONObject)o;
                if (DebugFlags.debug) {
                    Log.i("JSAPI", "in paypassword " + data.toString());
                }
                String title = data.optString("title");
                String message = data.optString("message");
                String type = data.optString("type");
                JSONArray content = data.optJSONArray("data");

                PayPasswordDialog.PayPasswordConfig config = new PayPasswordDialog.PayPasswordConfig();
                config.title = title;
                config.message = message;
                config.type = type;
                config.items = new ArrayList<PayPasswordDialog.PayPasswordItem>();
                // A missing "data" array leaves items as an empty list rather than null.
                if (content != null) {
                    for (int i =0; i < content.length(); i++) {
                        try {
                            // A non-object entry throws ClassCastException, which the inner
                            // JSONException catch does not handle. It aborts the whole request and
                            // returns that exception's message.
                            JSONObject item = (JSONObject)content.get(i);
                            if (item != null) {
                                PayPasswordDialog.PayPasswordItem dataItem = new PayPasswordDialog.PayPasswordItem();
                                dataItem.value = item.optString("value");
                                dataItem.image = item.optString("image");
                                config.items.add(dataItem);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                PayPasswordDialog dialog = new PayPasswordDialog(mContext, config);
                dialog.setCallback(jsCallback);

            } catch (Exception e) {
                e.printStackTrace();
                if (jsCallback != null) {
                    jsCallback.respond(e.getMessage(), null);
                }
            }
        }
    };
    /**
     * JavaScript弹出对话框
     */
    private JsBridge.JsHandler mComplementHandler = new JsBridge.JsHandler() {
        // Passes title, message and "given" into a ComplementDialog and gives it the callback.
        // Missing keys become "". Any answer to the page comes from the dialog.
        @Override
        public void  handle(Object o, final JsBridge.JsCallback jsCallback) {
            try {
                final JSONObject data = (JSONObject)o;
                if (DebugFlags.debug) {
                    Log.i("JSAPI", "in complement " + data.toString());
                }
                String title = data.optString("title");
                String message = data.optString("message");
                String given = data.optString("given");

                ComplementDialog.ComplementConfig config = new ComplementDialog.ComplementConfig();
                config.title = title;
                config.message = message;
                config.given = given;

                ComplementDialog dialog = new ComplementDialog(mContext, config);
                dialog.setCallback(jsCallback);

            } catch (Exception e) {
                e.printStackTrace();
                if (jsCallback != null) {
                    jsCallback.respond(e.getMessage(), null);
                }
            }
        }
    };

    /**
     * 自己的好友列表
     */
    private JsBridge.JsHandler mSelfriendsHandler = new JsBridge.JsHandler() {
        // Starts contact selection through the JsBridgeHelper instance. There is no try block, so
        // an exception here reaches the bridge's caller instead of the page.
        @Override
        public void handle(Object o, final JsBridge.JsCallback callback) {
            JsBridgeHelper helper = JsBridgeHelper.getInstance(mContext);
            helper.setOnCallBackListener(new JsBridgeHelper.Listener() {
                @Override
                public void onCallback(Object data1, Object data2) {}
                @Override
                public void onCallback(Object data) {
                    // The picked value is answered as (null, its text). A null value would throw
                    // at toString.
                    String username = data.toString();
                    callback.respond(null, username);
                }

                @Override
                public void onApply() {
                    try {
                        // onApply calls the host's public no-argument toSelectContact by
                        // reflection. A host without it only logs the failure, and the page then
                        // gets no answer.
                        Method method = mContext.getClass().getMethod("toSelectContact");
                        method.invoke(mContext);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            // apply is called after the listener is installed, so the listener is in place for any
            // callback it triggers.
            helper.apply();
        }
    };

    /**
     * 获取我方session
     */
    private JsBridge.JsHandler mSessionHandler = new JsBridge.JsHandler() {
        // Answers "userName|userToken" from the static AppConfig.userInfo. With no user info, both
        // halves are null and the answer is the text "null|null". For example, name u1 and token
        // t1 give "u1|t1".
        @Override
        public void handle(Object o, JsBridge.JsCallback callback) {

            String userName = null;
            String userToken = null;
            if (AppConfig.userInfo != null) {
                userName = AppConfig.userInfo.userName;
                userToken = AppConfig.userInfo.userToken;
            }
            String session = userName + "|" + userToken;
            try {
                // Only respond is inside the try. If it throws, the same callback is tried once
                // more with the error.
                callback.respond(session);
            }catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.respond(e.getMessage(), null);
                }
            }
        }
    };

    /**
     * 获取App session
     */
    private JsBridge.JsHandler mAppTokenHandler = new JsBridge.JsHandler() {
        // Answers "userName|hash", where the hash is taken over name, token, app key and the
        // current time joined with no separator. For example, u1, t1, key K and time T hash the
        // text "u1t1KT".
        @Override
        public void handle(Object o, JsBridge.JsCallback jsCallback) {

            String userName = null;
            String userToken = null;
            String rawUserToken = null;
            if (AppConfig.userInfo != null) {
                userName = AppConfig.userInfo.userName;
                userToken = AppConfig.userInfo.userToken;
            }

            AppConfig appconf = AppConfig.getInstance();
            String appkey = appconf.appKey;

            // The timestamp is part of the hash but not of the answer, so two calls at different
            // times give different hashes for the same user.
            String timestamp = String.valueOf(TimeUtils.getCurrentTime());

            rawUserToken = userName + userToken + appkey + timestamp;

            try {
                jsCallback.respond(userName + "|" +
                        HashUtils.hash(rawUserToken));
            }catch (Exception e) {
                e.printStackTrace();
                if (jsCallback != null) {
                    jsCallback.respond(e.getMessage(), null);
                }
            }
        }
    };

    /**
     * 弹出手势密码
     */
    private JsBridge.JsHandler mGesturelockHandler = new JsBridge.JsHandler() {
        // The "title" key serves as the command. "close" hides the gesture dialog, and any other
        // value, including a missing one, shows the gesture lock with the callback for the later
        // answer.
        @Override
        public void  handle(Object o, final JsBridge.JsCallback jsCallback) {
            try {
                JSONObject data = (JSONObject)o;
                if (DebugFlags.debug) {
                    Log.i("JSAPI", "in gesturelock " + data.toString());
                }
                String status = data.optString("title");
                if (status.equals("close")) {
                    WebBrowserActivity rootActivity = (WebBrowserActivity) mContext;
                    rootActivity.hideGestureDialog();
                } else {
                    WebBrowserActivity rootActivity = (WebBrowserActivity) mContext;
                    rootActivity.showGestureLock(jsCallback);
                }

            } catch (Exception e) {
                e.printStackTrace();
                if (jsCallback != null) {
                    jsCallback.respond(e.getMessage(), null);
                }
            }
        }
    };
    /**
     * 获取设备UDID
     */
    private JsBridge.JsHandler mUDIDHandler = new JsBridge.JsHandler() {
        // Answers with DeviceUtils' device id. The lookup runs outside the try, so only a failing
        // respond is caught.
        @Override
        public void  handle(Object o, JsBridge.JsCallback jsCallback) {
            String udId = DeviceUtils.getUdid(mContext);
            try {
                jsCallback.respond(udId);
            }catch (Exception e){
                e.printStackTrace();
                if (jsCallback != null) {
                    jsCallback.respond(e.getMessage(), null);
                }
            }
        }
    };
    /**
     * 获取设备手机号码
     */
    private JsBridge.JsHandler mMobileHandler = new JsBridge.JsHandler() {
        // Answers with DeviceUtils' phone number, looked up outside the try in the same way as
        // udid.
        @Override
        public void  handle(Object o, JsBridge.JsCallback jsCallback) {
            String mobile = DeviceUtils.getMobile(mContext);
            try {
                jsCallback.respond(mobile);
            }catch (Exception e){
                e.printStackTrace();
                if (jsCallback != null) {
                    jsCallback.respond(e.getMessage(), null);
                }
            }
        }
    };
    /**
     * 获取网络连接状态
     */
    private JsBridge.JsHandler mNetStatusHandler = new JsBridge.JsHandler() {
        // Answers with the name that NetworkUtils.NetworkTypeNames gives for the current network
        // type code.
        @Override
        public void  handle(Object o, JsBridge.JsCallback jsCallback) {
            //返回网络类型
            String netTypeName = NetworkUtils.NetworkTypeNames.getName(NetworkUtils.getNetworkType(mContext));

            try {
                jsCallback.respond(netTypeName);
            }catch (Exception e){
                e.printStackTrace();
                if (jsCallback != null) {
                    jsCallback.respond(e.getMessage(), null);
                }
            }
        }
    };
    /**
     * 获取App版本
     */
    private JsBridge.JsHandler mVersionHandler = new JsBridge.JsHandler() {
        @Override
        public void  handle(Object o, JsBridge.JsCallback jsCallback) {
            PackageInfo packageInfo = null;
            try {
                // A package name that cannot be found throws here, and its message is returned to
                // the page.
                packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
                String versionName = packageInfo.versionName;
                String versionCode = String.valueOf(packageInfo.versionCode);

                // The answer is "TT v" followed by versionName. For example, version name 2.1
                // gives "TT v2.1".
                jsCallback.respond("TT v" +versionName);
            }catch (Exception e){
                e.printStackTrace();
                if (jsCallback != null) {
                    jsCallback.respond(e.getMessage(), null);
                }
            }
        }
    };

    /**
     * JavaScript Share interface, handed to the host activity's shareHandler
     */
    private JsBridge.JsHandler mShareHandler = new JsBridge.JsHandler() {
        // Passes the whole request and the callback to the host's public shareContent(JSONObject,
        // JsCallback), found by reflection. The host is responsible for answering.
        @Override
        public void  handle(Object o, final JsBridge.JsCallback jsCallback) {
            try {
                JSONObject data = (JSONObject) o;
                if (DebugFlags.debug) {
                    Log.i("JSAPI", "in share " + data.toString());
                }

                Class cls = mContext.getClass();
                try {
                    Method method = cls.getMethod("shareContent", JSONObject.class, JsBridge.JsCallback.class);
                    method.invoke(mContext, data, jsCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("jsapi", "反射调用出错："+e.toString());
                }

            } catch (Exception e) {
                e.printStackTrace();
                if (jsCallback != null) {
                    jsCallback.respond(e.getMessage(), null);
                }
            }
        }
    };

    /**
     * 反射调用宿主页面的 showHdbExperience
     */
    private JsBridge.JsHandler mHDBExperienceHandler = new JsBridge.JsHandler() {
        // Calls the host's public no-argument showHdbExperience by reflection. The request is
        // ignored and the page never gets an answer, even on failure.
        @Override
        public void  handle(Object o, final JsBridge.JsCallback jsCallback) {
                Class cls = mContext.getClass();
                try {
                    Method method = cls.getMethod("showHdbExperience");
                    method.invoke(mContext);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("jsapi:mHDBExperienceHandler", "反射调用出错："+e.toString());
                }

        }
    };

    /**
     * JavaScript ShareTo interface
     */
    private JsBridge.JsHandler mShareToHandler = new JsBridge.JsHandler() {
        // Shares title, message, url and an optional image to the platform named by "type". No
        // answer is sent for a completed share; only an unknown type is reported back. The
        // argument must be a JSONObject, and the host must be an Activity.
        @Override
        public void  handle(Object o, final JsBridge.JsCallback jsCallback) {
            try {
                JSONObject data = (JSONObject) o;
                if (DebugFlags.debug) {
                    Log.i("", "in shareTo " + data.toString());
                }

                final String title      = data.optString("title");
                final String message    = data.optString("message");
                final String type       = data.optString("type");
                final String image      = data.optString("image");
                final String url        = data.optString("url");

                // The image is loaded on a new thread, and the ShareAction is built back on the UI
                // thread through runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = null;
                        // Only the exact PNG data-URL prefix is treated as inline Base64. Any
                        // other text, including an empty one, goes to BitmapUtils.loadBitmap.
                        if (image.startsWith("data:image/png;base64,")) {
                            String base64Image = image.replace("data:image/png;base64,", "");
                            bitmap = BitmapUtils.decodeBase64(base64Image);
                        } else {
                            bitmap = BitmapUtils.loadBitmap(image);
                        }
                        // When a bitmap was obtained, it is attached as media. Otherwise the same
                        // share is sent without media.
                        if (bitmap != null) {
                            final UMImage media = new UMImage(mContext, bitmap);
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The type is matched without regard to case: QQ maps to
                                    // SHARE_MEDIA.QQ, WECHAT to WEIXIN, WECHATTIMELINE to
                                    // WEIXIN_CIRCLE and SMS to SMS. For example, "wechat" shares
                                    // to WEIXIN.
                                    if (type.equalsIgnoreCase("QQ")) {
                                        new ShareAction((Activity) mContext).setPlatform(SHARE_MEDIA.QQ)
                                                .setCallback(mShareListener)
                                                .withTitle(title)
                                                .withText(message)
                                                .withTargetUrl(url)
                                                .withMedia(media)
                                                .share();
                                    } else if (type.equalsIgnoreCase("WECHAT")) {
                                        new ShareAction((Activity) mContext).setPlatform(SHARE_MEDIA.WEIXIN)
                                                .setCallback(mShareListener)
                                                .withTitle(title)
                                                .withText(message)
                                                .withTargetUrl(url)
                                                .withMedia(media)
                                                .share();
                                    } else if (type.equalsIgnoreCase("WECHATTIMELINE")) {
                                        new ShareAction((Activity) mContext).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                                                .setCallback(mShareListener)
                                                .withTitle(title)
                                                .withText(message)
                                                .withTargetUrl(url)
                                                .withMedia(media)
                                                .share();
                                    } else if (type.equalsIgnoreCase("SMS")) {
                                        new ShareAction((Activity) mContext).setPlatform(SHARE_MEDIA.SMS)
                                                .setCallback(mShareListener)
                                                .withTitle(title)
                                                .withText(message)
                                                .withTargetUrl(url)
                                                .withMedia(media)
                                                .share();
                                    } else {
                                        // An unmatched type answers with an error message and
                                        // shares nothing.
                                        jsCallback.respond("没有指定可识别的第三方标识", null);
                                    }
                                }
                            });
                        } else {
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (type.equalsIgnoreCase("QQ")) {
                                        new ShareAction((Activity) mContext).setPlatform(SHARE_MEDIA.QQ)
                                                .setCallback(mShareListener)
                                                .withTitle(title)
                                                .withText(message)
                                                .withTargetUrl(url)
                                                .share();
                                    } else if (type.equalsIgnoreCase("WECHAT")) {
                                        new ShareAction((Activity) mContext).setPlatform(SHARE_MEDIA.WEIXIN)
                                                .setCallback(mShareListener)
                                                .withTitle(title)
                                                .withText(message)
                                                .withTargetUrl(url)
                                                .share();
                                    } else if (type.equalsIgnoreCase("WECHATTIMELINE")) {
                                        new ShareAction((Activity) mContext).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                                                .setCallback(mShareListener)
                                                .withTitle(title)
                                                .withText(message)
                                                .withTargetUrl(url)
                                                .share();
                                    } else if (type.equalsIgnoreCase("SMS")) {
                                        new ShareAction((Activity) mContext).setPlatform(SHARE_MEDIA.SMS)
                                                .setCallback(mShareListener)
                                                .withTitle(title)
                                                .withText(message)
                                                .withTargetUrl(url)
                                                .share();
                                    }  else {
                                        jsCallback.respond("没有指定可识别的第三方标识", null);
                                    }
                                }
                            });
                        }
                    }
                }).start();

            } catch (Exception e) {
                // Only the request parsing is covered here. Failures inside the thread are not
                // caught by this block, and this catch sends no answer.
                e.printStackTrace();
            }
        }
    };
    /**
     * One listener is shared by every shareTo request. Only an error has an effect, a short toast
     * naming the platform. Success and cancel do nothing.
     */
    private UMShareListener mShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(mContext, platform + " 分享失败啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
        }
    };

    //页面出现时回调
    public  JsBridge.JsCallback mOnAppearCallback = null;
    /**
     * setOnAppear keeps the callback in a public field after the usual respond(false), so code
     * outside this handler can answer when the page appears. A later call replaces the earlier
     * callback.
     */
    private JsBridge.JsHandler mSetOnAppearHandler = new JsBridge.JsHandler(){
        @Override
        public void handle(Object o, JsBridge.JsCallback jsCallback) {
            jsCallback.respond(false);
            mOnAppearCallback = jsCallback;
        }
    };

    //页面消失时回调
    public  JsBridge.JsCallback mOnDisappearCallback = null;
    /**
     * setOnDisappear works the same way for the disappear event. Only the most recent callback is
     * held.
     */
    private JsBridge.JsHandler mSetOnDisappearHandler = new JsBridge.JsHandler(){
        @Override
        public void handle(Object o, JsBridge.JsCallback jsCallback) {
            jsCallback.respond(false);
            mOnDisappearCallback = jsCallback;
        }
    };
    /**
     * 反射调用宿主页面的 addFriend
     *
     */
    public static void addFriend(String name, Handler handler) {
        // sContext is read outside the try, so calling this before any JsApiHandlers exists throws
        // to the caller. The host's public addFriend(String, Handler) receives the name and the
        // Handler.
        Class cls = sContext.getClass();
        try {
            Method method = cls.getMethod("addFriend", String.class, Handler.class);
            method.invoke(sContext, name, handler);
        }catch (Exception e){
            e.printStackTrace();
            Log.i("jsapi:addFriend", "反射调用出错："+e.toString());
        }
    }
    /**
     * 跳转到登录页面
     *
     */
    public static void intentLoginActivity(String[] data, Boolean finishPage) {
        // The call goes to the front page's host through its public openLogin(String[], boolean).
        // The Boolean is unboxed by invoke, so a null finishPage fails inside the try and is only
        // logged.
        Class cls = sContext.getClass();
        try {
            Method method = cls.getMethod("openLogin", String[].class, boolean.class);
            method.invoke(sContext, data, finishPage);
        }catch (Exception e){
            e.printStackTrace();
            Log.i("jsapi:intentLoginActivity", "反射调用出错："+e.toString());
        }
    }
    /**
     * 发送Hander
     *
     */
    public static void webViewHandlerMessage(Message message) {
        // Passes the Message to the front page host's public handleWebViewMessage(Message). A host
        // without that method only logs the reflection error.
        Class cls = sContext.getClass();
        try {
            Method method = cls.getMethod("handleWebViewMessage", Message.class);
            method.invoke(sContext, message);
        }catch (Exception e){
            e.printStackTrace();
            Log.i("jsapi:webViewHandlerMessage", "反射调用出错："+e.toString());
        }
    }


    /**
     * 获取身份信息，仅 pda401 设备支持
     */
    private JsBridge.JsHandler mIdCardHandler = new JsBridge.JsHandler() {
        @Override
        public void  handle(Object o, final JsBridge.JsCallback jsCallback) {
            // Build.MANUFACTURER is compared without regard to case against the one value the
            // check accepts. Every other device gets an error answer at once.
            String manufacturer = Build.MANUFACTURER;
            if (manufacturer.equalsIgnoreCase("pda401")){
                // After respond(false), the host's public startIdCardRecognition(Context,
                // JsCallback) receives the host as the Context and also keeps the callback, so it
                // can answer later.
                jsCallback.respond(false);
                Class cls = mContext.getClass();
                try {
                    Method method = cls.getMethod("startIdCardRecognition", Context.class, JsBridge.JsCallback.class);
                    method.invoke(mContext, mContext, jsCallback);
                } catch (Exception e) {
                    // A host without that method only logs the failure, and the page gets no
                    // further answer.
                    e.printStackTrace();
                    Log.i("jsapi", "反射调用getIdInfo出错："+e.toString());
                }
            }else{
                jsCallback.respond("设备不支持此功能",null);
            }
        }
    };

    /**
     * 打印，仅 pda401 设备支持
     */
    private JsBridge.JsHandler mPrintHandler = new JsBridge.JsHandler() {
        // On the accepted manufacturer, opens a printer connection dialog with the request's text
        // form and answers when printing ends. Other devices get an error at once.
        @Override
        public void  handle(Object o, final JsBridge.JsCallback jsCallback) {
            Log.i("mPrintHandler:",o.toString());
            String manufacturer = Build.MANUFACTURER;
            if (manufacturer.equalsIgnoreCase("pda401")) {
                jsCallback.respond(false);
                PrintConnectionHelper printConnectionHelper = PrintConnectionHelper.getInstance(mContext);
                if(o.toString()==null){
                    jsCallback.respond("请传递打印所需参数");
                }else{
                    // The request is passed as its text form, so a JSONObject arrives as JSON
                    // text. The listener is set after the dialog is shown.
                    printConnectionHelper.showConnectionDialog(o.toString());
                    printConnectionHelper.setListener(new PrintCallback() {
                        @Override
                        public void onSuccess() {
                            // Success answers with a completion message as a plain value. onError
                            // answers with a cancellation message in the error slot.
                            jsCallback.respond("打印完成");
                        }

                        @Override
                        public void onError() {
                            jsCallback.respond("打印被取消", null);
                        }
                    });
                }
            }else{
                jsCallback.respond("设备不支持此功能",null);
            }
        }
    };

    /**
     * 保存图片
     */
    private JsBridge.JsHandler mSaveToPhotoLibraryHandler = new JsBridge.JsHandler() {
        // Saves an image given as a PNG data URL or as any other text, which is handed to
        // ImageDownloadTask, into the album. A progress HUD is shown while it works.
        @Override
        public void handle(Object o, final JsBridge.JsCallback jsCallback) {
            try {
                JSONObject data = (JSONObject) o;

                String title = data.optString("title");
                String message = data.optString("message");
                String image = data.optString("image");
                final com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD progressHud = new com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD(mContext);
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressHud.show();
                    }
                });
                // An empty or missing image skips both branches, so nothing is saved and no answer
                // is sent.
                if (!TextUtils.isEmpty(image)) {
                    if (image.startsWith("data:image/png;base64,")) {
                        String base64Image = image.replace("data:image/png;base64,", "");
                        // The Base64 text is decoded on the calling thread. A result that is not a
                        // bitmap answers with an error and dismisses the HUD without a success
                        // message.
                        Bitmap bitmap = BitmapUtils.decodeBase64(base64Image);
                        if (bitmap != null) {
                            BitmapUtils.saveToAlbum(mContext, bitmap);
                            jsCallback.respond("save ok");
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressHud.showSuccess("保存成功");
                                }
                            });
                        } else {
                            jsCallback.respond("can't convert base64 to bitmap", null);
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressHud.dismiss();
                                }
                            });
                        }
                    } else {
                        // Any other text goes to ImageDownloadTask. Only its downloaded-image
                        // callback saves the picture, answers "save ok" and shows the success HUD.
                        ImageDownloadTask task = new ImageDownloadTask();
                        task.setOnImageDownloadListener(new ImageDownloadTask.OnImageDownloadListener() {
                            @Override
                            public void onImageDownloaded(Bitmap bitmap) {
                                BitmapUtils.saveToAlbum(mContext, bitmap);
                                jsCallback.respond("save ok");
                                ((Activity)mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressHud.showSuccess("保存成功");
                                    }
                                });
                            }
                        });
                        task.execute(image);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                if (jsCallback != null) {
                    jsCallback.respond(e.getMessage(), null);
                }
            }
        }
    };
}
