package com.obvovik.ttstorage.constants;

import android.app.Activity;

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

    public static ExtendedInfo userSession = new ExtendedInfo();
    public static Settings settings = null;
    /** The screen in front, or null while the app is in the background. */
    public static Activity currentActivity = null;
}
