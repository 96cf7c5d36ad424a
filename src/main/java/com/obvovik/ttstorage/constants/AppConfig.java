/*
 * Holds static settings and session state that any class reads and writes directly, with no
 * accessors. The server addresses are loaded once, in the static block, the first time the class
 * is used. The session fields start empty or null and are filled in at run time.
 */
package com.obvovik.ttstorage.constants;

import android.app.Activity;

import com.obvovik.ttstorage.chat.ChatService;
import com.obvovik.ttstorage.chat.TeamChatService;
import com.obvovik.utils.Utils.VoicePlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * App-wide settings and the state of the signed-in session, shared by every screen and service.
 */
public class AppConfig {
    /** Bytes of text in a ChatRecord's content and a GroupRecord's title on the wire. */
    public static int bufferSize = 1024;
    /** Header prefixes of the chat links: 1:1 packets, heartbeats, team packets (8 bytes at most). */
    public static String msgPrefix = "TTMSG";
    public static String heartbeatPrefix = "TTBEAT";
    public static String teamMsgPrefix = "TTTEAM";

    /** The servers, from server.properties beside this class. */
    public static String imServerHost, fileServerHost, chatUploadUrl, apiKey;
    public static int chatServerPort, portE, portF;
    /** Server pages and downloads: the QR link base, the company page (its id is appended), the new APK. */
    public static String webServerUrl, qrCodeUrl, companyPageUrl, apkDownloadUrl;

    static {
        Properties p = new Properties();
        // The resource name is resolved relative to this class's package. The try-with-resources
        // closes the stream.
        try (InputStream in = AppConfig.class.getResourceAsStream("server.properties")) {
            p.load(in);
        } catch (IOException e) {
            // A read failure is rethrown unchecked. This makes class initialization fail, so the
            // first use of any AppConfig field throws.
            throw new IllegalStateException(e);
        }
        imServerHost = p.getProperty("imServerHost");
        // Port values must be present and numeric. A missing or non-numeric value throws
        // NumberFormatException during class initialization.
        chatServerPort = Integer.parseInt(p.getProperty("chatServerPort"));
        fileServerHost = p.getProperty("fileServerHost");
        portE = Integer.parseInt(p.getProperty("portE"));
        portF = Integer.parseInt(p.getProperty("portF"));
        chatUploadUrl = p.getProperty("chatUploadUrl");
        apiKey = p.getProperty("apiKey");
        webServerUrl = p.getProperty("webServerUrl");
        qrCodeUrl = p.getProperty("qrCodeUrl");
        companyPageUrl = p.getProperty("companyPageUrl");
        apkDownloadUrl = p.getProperty("apkDownloadUrl");
    }

    /** The query a QR link carries after qrCodeUrl: %a kind (contact code or "t" for a team), %v whose, %m from whom. */
    public static String shareUrlTemplate = "?a=%a&v=%v&m=%m";
    /** Appended after "?" to the web pages opened from the app, so they know they run inside it. */
    public static String androidParam = "isapp=true&os=android";
    public static String fileScheme = "file://";

    /** Pages of the web app, relative to its root (UrlUtils.getLocalUrl resolves them). */
    public static String walletPagePath = "wallet/index.html";
    /** The shop tab of the main screen: the web app's start page. */
    public static String shopPagePath = "index.html";
    public static String changeNamePagePath = "user/changename.html";
    public static String changeSignPagePath = "user/changesign.html";
    public static String changeMailPagePath = "user/changemail.html";
    public static String validPwdPagePath = "user/validpwd.html";
    public static String modifyTradePswPagePath = "user/modifytradepsw.html";
    public static String modifyPwdPagePath = "user/modifypwd.html";
    public static String bankCardPagePath = "wallet/bankcard.html";
    public static String bindBankCardPagePath = "wallet/bindbankcard.html";
    public static String selectProductsPagePath = "wallet/selectproducts.html";
    public static String redPacketSendPath = "redpacket/send.html";

    /**
     * Starts as an empty ExtendedInfo. Its userName is the account that RequestSender and the
     * network threads send as "ac".
     */
    public static ExtendedInfo userSession = new ExtendedInfo();
    /**
     * Stays null until something assigns it. Settings.getInstance does not set it.
     */
    public static Settings settings = null;
    /** The screen in front, or null while the app is in the background. */
    public static Activity currentActivity = null;
    /** The signed-in user's 1:1 and team chat links, set by LoginActivity and the services. */
    public static ChatService chatSession = null;
    public static TeamChatService teamChatSession = null;
    /** The voice player last handed out, released at logout. */
    public static VoicePlayer voicePlayer = null;
}
