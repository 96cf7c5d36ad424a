package com.obvovik.ttstorage.constants;

import android.app.Activity;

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
    public static String redPacketPrefix = "TTBEAT";
    public static String teamMsgPrefix = "TTTEAM";

    /** The servers, from server.properties beside this class. */
    public static String imServerHost, fileServerHost, chatUploadUrl, apiKey;
    public static int chatServerPort, portE, portF;

    static {
        Properties p = new Properties();
        try (InputStream in = AppConfig.class.getResourceAsStream("server.properties")) {
            p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        imServerHost = p.getProperty("imServerHost");
        chatServerPort = Integer.parseInt(p.getProperty("chatServerPort"));
        fileServerHost = p.getProperty("fileServerHost");
        portE = Integer.parseInt(p.getProperty("portE"));
        portF = Integer.parseInt(p.getProperty("portF"));
        chatUploadUrl = p.getProperty("chatUploadUrl");
        apiKey = p.getProperty("apiKey");
    }

    public static ExtendedInfo userSession = new ExtendedInfo();
    public static Settings settings = null;
    /** The screen in front, or null while the app is in the background. */
    public static Activity currentActivity = null;
}
