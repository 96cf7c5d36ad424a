package com.obvovik.ttstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.jsapi.config.AppState;
import com.obvovik.jsapi.webview.JsBridge;
import com.obvovik.ttstorage.View.LoginActivity;
import com.obvovik.ttstorage.View.MainActivity;
import com.obvovik.ttstorage.View.MyWebBrowserActivity;
import com.obvovik.ttstorage.View.SelectContactActivity;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.MessageType;
import com.obvovik.ttstorage.constants.TextHolder;
import com.obvovik.utils.Utils.FileUtils;
import com.obvovik.utils.Utils.FileHelper;
import com.obvovik.utils.Utils.HashUtils;
import com.obvovik.utils.Utils.UrlUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The browser screen and its pages' commands (called as a page calls them), the shop tab, and the web bundle. */
@RunWith(RobolectricTestRunner.class)
public class WebFlowTest extends StandInTestBase {

    @Before
    public void pointTheWebLayerAtTheStandIn() {
        AppConfig.webServerUrl = server.httpBase();
        com.obvovik.jsapi.config.AppConfig.current = null;
        AppState.isUpdating = false;
    }


    /** 我 → 我的钱包: the browser screen that the main screen starts. */
    ActivityController<MyWebBrowserActivity> openWallet(MainActivity main) {
        // The wallet entry opens no view of its own; it starts an activity, which is checked and
        // then built from that intent.
        main.findViewById(R.id.main_wallet).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MyWebBrowserActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MyWebBrowserActivity.class, next).setup();
    }

    /** The page shown in a browser screen or the shop tab. */
    static android.webkit.WebView pageIn(View root) {
        // The container's first child is the Tencent web view; its underlying android WebView is
        // the one Robolectric shadows and records.
        LinearLayout box = root.findViewById(R.id.webview_container);
        return ((com.tencent.smtt.sdk.WebView) box.getChildAt(0)).getView();
    }

    /** What the page's script does: XYJSBridgeANDROID.call(name, args, callbackId). */
    static void call(android.webkit.WebView page, String name, String args, String id) {
        ((JsBridge) shadowOf(page).getJavascriptInterface("XYJSBridgeANDROID")).call(name, args, id);
        // Idling the main looper lets UI work the bridge posted, such as a title change or a
        // started activity, happen before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's last answer, if it went to callback id: the JSON array of its arguments. */
    static String answer(android.webkit.WebView page, String id) {
        // Only the last evaluated script is kept, so an answer must be read before another call
        // replaces it. For example "onResponse(\"b\",[\"detail\"]);" with id "b" gives
        // "[\"detail\"]"; any other id gives null.
        String js = shadowOf(page).getLastEvaluatedJavascript();
        String head = "onResponse(" + JSONObject.quote(id) + ",";
        // The arguments run from just after the id and comma up to the last ");" in the script.
        return js == null || !js.contains(head) ? null : js.substring(js.indexOf(head) + head.length(), js.lastIndexOf(");"));
    }

    static String title(android.app.Activity page) {
        return ((TextView) page.findViewById(R.id.txtTitle)).getText().toString();
    }

    @Test
    public void walletPageSetsItsTitleAndButtonsAndOpensASecondPage() throws Exception {
        MyWebBrowserActivity wallet = openWallet(openMain()).get();
        android.webkit.WebView page = pageIn(wallet.getWindow().getDecorView());
        assertEquals("我的钱包", title(wallet));
        call(page, "setTitle", "[\"钱包\"]", "t");
        assertEquals("钱包", title(wallet));
        call(page, "setTitleButtons", "[{\"buttons\":[null,{\"title\":\"明细\",\"id\":\"detail\"}]}]", "b");
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.btnRight).getVisibility());
        assertEquals("明细", ((TextView) wallet.findViewById(R.id.rightTitle)).getText().toString());
        wallet.findViewById(R.id.btnRight).performClick();
        assertEquals("[\"detail\"]", answer(page, "b"));

        // goForward starts a second browser screen marked "push". After that screen is destroyed,
        // the first page's bridge must still change only its own title.
        call(page, "goForward", "[{\"title\":\"明细\",\"url\":\"wallet/detail.html\",\"navigationBarButtons\":[]}]", "f");
        Intent next = shadowOf(wallet).getNextStartedActivity();
        assertEquals(MyWebBrowserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("push", next.getStringExtra("disp"));
        ActivityController<MyWebBrowserActivity> second = Robolectric.buildActivity(MyWebBrowserActivity.class, next).setup();
        assertEquals("明细", title(second.get()));
        second.pause().stop().destroy();
        // the first page's commands still act on the first page
        call(page, "setTitle", "[\"我的钱包\"]", "t");
        assertEquals("我的钱包", title(wallet));
        assertEquals("明细", title(second.get()));
    }

    @Test
    public void pagesOpenWithoutAButtonList() throws Exception {
        MyWebBrowserActivity wallet = openWallet(openMain()).get();
        android.webkit.WebView page = pageIn(wallet.getWindow().getDecorView());
        call(page, "goForward", "[{\"title\":\"明细\",\"url\":\"wallet/detail.html\"}]", "f");
        Intent pushed = shadowOf(wallet).getNextStartedActivity();
        assertEquals(MyWebBrowserActivity.class.getName(), pushed.getComponent().getClassName());
        assertEquals("push", pushed.getStringExtra("disp"));
        call(page, "presentModal", "[{\"title\":\"充值\",\"url\":\"wallet/charge.html\"}]", "m");
        Intent modal = shadowOf(wallet).getNextStartedActivity();
        assertEquals(MyWebBrowserActivity.class.getName(), modal.getComponent().getClassName());
        assertEquals("modal", modal.getStringExtra("disp"));
    }

    /** Links that a page follows: an alert without "?params=", one with a bare '%', a store link with no store installed. */
    @Test
    public void pageLinksToAlertsAndToAMissingAppKeepThePageUp() throws Exception {
        MyWebBrowserActivity wallet = openWallet(openMain()).get();
        android.webkit.WebView page = pageIn(wallet.getWindow().getDecorView());
        android.webkit.WebViewClient links = shadowOf(page).getWebViewClient();
        String action = com.obvovik.jsapi.config.AppConfig.getInstance().actionPrefix;
        // An action link with no "?params=" is handled by the page layer, returning true, and
        // shows its path text as the alert's message.
        assertTrue(links.shouldOverrideUrlLoading(page, action + "alert/saved"));
        assertEquals("saved", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(links.shouldOverrideUrlLoading(page, action + "alert/?params=50%off:sale"));
        // With checkActivities on, a start that no installed app can handle throws; the store link
        // must still be handled without that throw.
        shadowOf(wallet.getApplication()).checkActivities(true);
        assertTrue(links.shouldOverrideUrlLoading(page, "market://details?id=com.example.reader"));
    }

    @Test
    public void sessionApptokenAndVersionAnswerTheSignedInUserAndTheApp() throws Exception {
        android.webkit.WebView page = pageIn(openWallet(openMain()).get().getWindow().getDecorView());
        call(page, "session", "[]", "s");
        assertEquals("[\"alice|" + HashUtils.hash("alice123") + "\"]", answer(page, "s"));
        call(page, "apptoken", "[]", "a");
        assertTrue(answer(page, "a"), answer(page, "a").matches("\\[\"alice\\|[0-9a-f]{32}\"\\]"));
        call(page, "version", "[]", "v");
        assertEquals("[\"TT v1.0\"]", answer(page, "v"));
    }

    @Test
    public void postmessageLoginSignsInAndAnswersThePage() throws Exception {
        MyWebBrowserActivity wallet = openWallet(openMain()).get();
        android.webkit.WebView page = pageIn(wallet.getWindow().getDecorView());
        call(page, "postmessage", "[{\"module\":\"login\",\"event\":\"login\",\"object\":{\"user\":\"bob\",\"pass\":\"bob123\"}}]", "l");
        Intent sent = shadowOf(wallet).getBroadcastIntents().stream()
                .filter(i -> "com.obvovik.ttstorage.HYBIRD_MESSAGE_RECEIVED".equals(i.getAction())).findFirst().get();
        assertEquals(app.getPackageName(), sent.getPackage());      // the password goes to this app only
        Intent next = shadowOf(wallet).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("jslogin", next.getStringExtra("action"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        await("bob signed in", 10000, () -> login.isFinishing() && server.chatOnline(1002) && server.teamOnline(1002));
        assertEquals("[null,\"ok\"]", answer(page, "l"));
    }

    @Test
    public void pageHearsItsModulesEventsWithOrWithoutValues() throws Exception {
        android.webkit.WebView page = pageIn(openWallet(openMain()).get().getWindow().getDecorView());
        call(page, "setBroadcastModule", "[\"wallet\"]", "m");
        call(page, "addBroadcastHandler", "[{\"event\":\"refresh\"}]", "r");
        call(page, "addBroadcastHandler", "[{\"event\":\"paid\",\"params\":[\"note\"]}]", "h");
        call(page, "postmessage", "[{\"module\":\"wallet\",\"event\":\"paid\",\"object\":{\"note\":\"say \\\"hi\\\"\\n\"}}]", "p");
        assertEquals("[null,{\"note\":\"say \\\"hi\\\"\\n\"}]", answer(page, "h"));
        call(page, "postmessage", "[{\"module\":\"wallet\",\"event\":\"refresh\",\"object\":{}}]", "p");
        assertEquals("[\"okHandler\"]", answer(page, "r"));
    }

    @Test
    public void shopTabHearsABrowserPageAndPicksAFriend() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.main_tab_shop).performClick();
        android.webkit.WebView shop = pageIn(main.findViewById(R.id.main_fragments));
        await("shop page's bridge", 5000, () -> shadowOf(shop).getJavascriptInterface("XYJSBridgeANDROID") != null);
        call(shop, "setBroadcastModule", "[\"wallet\"]", "m");
        assertEquals("[\"ok\"]", answer(shop, "m"));
        // a message for the module before the shop page asks for any of its events passes by
        android.webkit.WebView wallet = pageIn(openWallet(main).get().getWindow().getDecorView());
        // Posted before any handler is added, this "paid" with 1.00 is never answered; the later
        // answer carries 5.00.
        call(wallet, "postmessage", "[{\"module\":\"wallet\",\"event\":\"paid\",\"object\":{\"amount\":\"1.00\"}}]", "p");
        call(shop, "addBroadcastHandler", "[{\"event\":\"refresh\"}]", "r");     // one with no params keeps the next in step
        call(shop, "addBroadcastHandler", "[{\"event\":\"paid\",\"params\":[\"amount\"]}]", "h");
        assertEquals("[\"ok\"]", answer(shop, "h"));

        call(wallet, "postmessage", "[{\"module\":\"wallet\",\"event\":\"paid\",\"object\":{\"amount\":\"5.00\"}}]", "p");
        assertEquals("[null,{\"amount\":\"5.00\"}]", answer(shop, "h"));

        // selfriends starts the contact picker from the main screen, and picking uid 1002 answers
        // the shop page with that id as text.
        call(shop, "selfriends", "[]", "f");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectContactActivity.class.getName(), next.getComponent().getClassName());
        pickFriend(Robolectric.buildActivity(SelectContactActivity.class, next).setup().get(), 1002);
        assertEquals("[null,\"1002\"]", answer(shop, "f"));
    }

    /**
     * Finds the row by the user id in the adapter's item, not by its text, taps it and idles the
     * looper so the picker can pass its choice back; the position is passed as the row id too.
     */
    static void pickFriend(SelectContactActivity picker, int uid) {
        ListView list = picker.findViewById(R.id.contactlist);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((TextHolder) list.getAdapter().getItem(i)).contact.info.userId == uid) {
                list.performItemClick(list.getChildAt(i), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no friend " + uid);
    }

    @Test
    public void shareToAPickedContactReachesThatContact() throws Exception {
        MyWebBrowserActivity wallet = openWallet(openMain()).get();
        android.webkit.WebView page = pageIn(wallet.getWindow().getDecorView());
        call(page, "share", "[{\"view\":\"contacts\",\"type\":\"redpackageurl\",\"title\":\"红包\",\"message\":\"恭喜发财\","
                + "\"url\":\"http://127.0.0.1/rp?id=7\"}]", "s");
        Intent next = shadowOf(wallet).getNextStartedActivity();
        assertEquals(SelectContactActivity.class.getName(), next.getComponent().getClassName());
        pickFriend(Robolectric.buildActivity(SelectContactActivity.class, next).setup().get(), 1002);
        assertEquals("[null,\"OK\"]", answer(page, "s"));
        await("red packet link at bob", 5000, () -> server.chatMessages().stream().anyMatch(m -> m.from == 1001 && m.to == 1002
                && m.type == MessageType.RED_PACKET_TRANSMIT_MSG.getCode() && "恭喜发财".equals(m.content)));
    }

    @Test
    public void newerBundleOnTheStandInIsDownloadedUnzippedAndOpened() throws Exception {
        MainActivity main = openMain();
        openWallet(main);
        await("bundle recorded", 10000, () -> "1.0.1.0".equals(FileHelper.readFile(FileUtils.getVersionFilePath())));
        File page = new File(FileUtils.getWebRootPath(), "wallet/index.html");
        assertTrue(page.isFile());
        assertEquals("file://" + page.getPath(), UrlUtils.getLocalUrl(AppConfig.walletPagePath, app));
        MyWebBrowserActivity again = openWallet(main).get();
        assertEquals("file://" + page.getPath(), shadowOf(pageIn(again.getWindow().getDecorView())).getLastLoadedUrl());
    }
}
