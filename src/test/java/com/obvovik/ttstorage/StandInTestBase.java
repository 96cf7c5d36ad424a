package com.obvovik.ttstorage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.obvovik.ttstorage.Utils.NotificationHelper;
import com.obvovik.ttstorage.View.LoginActivity;
import com.obvovik.ttstorage.chat.ChatService;
import com.obvovik.ttstorage.chat.MessageStore;
import com.obvovik.ttstorage.chat.TeamChatService;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.CompositePacket;
import com.obvovik.ttstorage.constants.ExtendedInfo;
import com.obvovik.ttstorage.constants.MessageType;
import com.obvovik.utils.Utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubserver.StandInServer;

/**
 * The stand-in server in-process on free ports, AppConfig pointed at it, fresh app singletons
 * for each test, and the waits and raw-protocol helpers that the flow tests share.
 */
public abstract class StandInTestBase {
    protected static final Charset GB = Charset.forName("GB2312");
    StandInServer server;
    Context app;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0, 0, 0, 0, Paths.get("stubs/server/data.txt"));
        AppConfig.chatServerPort = server.chatPort();
        AppConfig.portE = server.teamTcpPort();
        AppConfig.portF = server.teamUdpPort();
        AppConfig.chatUploadUrl = server.httpBase();
        AppConfig.userSession = new ExtendedInfo();
        AppConfig.settings = null;
        app = RuntimeEnvironment.getApplication();
        // The singletons live on in the test JVM: give each test fresh ones on its own Application.
        for (Class<?> c : new Class<?>[] {ChatService.class, TeamChatService.class, MessageStore.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // The count of notifications per sender ("[n]" before their text) lives on too: start it empty.
        NotificationHelper.notifylist.clear();
    }

    @After
    public void tearDown() throws Exception {
        // MessageStore's poll outlives the test that started it: stop it before the next test.
        java.lang.reflect.Field timer = MessageStore.class.getDeclaredField("timer");
        timer.setAccessible(true);
        java.util.Timer poll = (java.util.Timer) timer.get(MessageStore.getInstance(app));
        if (poll != null) poll.cancel();
        AppConfig.currentActivity = null;
        if (AppConfig.chatSession != null) AppConfig.chatSession.stopChat();
        if (AppConfig.chatHelper != null) AppConfig.chatHelper.stopChat();
        AppConfig.chatSession = null;
        AppConfig.chatHelper = null;
        server.stop();
    }

    static void await(String what, long ms, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    ActivityController<LoginActivity> logIn(String user, String pass) {
        Intent intent = new Intent(app, LoginActivity.class).putExtra("user", user).putExtra("pass", pass);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup();
    }

    /** Logs in through the launcher and waits until the team link is up and the user's id is known. */
    LoginActivity logInFully(String user, String pass) throws InterruptedException {
        LoginActivity login = logIn(user, pass).get();
        await("log-in", 10000, login::isFinishing);
        int uid = server.user(user).uid;
        await("both links", 10000, () -> server.chatOnline(uid) && server.teamOnline(uid)
                && AppConfig.userSession.protocolVersion == uid);
        return login;
    }

    int count(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToNext() ? c.getInt(0) : 0;
        } finally {
            db.close();
        }
    }

    /** A second client of the wire protocol, as another device would be. */
    static Socket rawLogin(String user, String pass) throws Exception {
        Socket s = new Socket("127.0.0.1", AppConfig.chatServerPort);
        CompositePacket p = new CompositePacket();
        p.header.prefix = AppConfig.msgPrefix;
        p.header.host = user;
        p.header.path = com.obvovik.utils.Utils.HashUtils.hash(pass);
        p.header.id = 1;
        s.getOutputStream().write(p.header.toBytes());
        assertTrue(readFrame(s).startsWith("OK"));
        p.header.id = MessageType.DOWNCHATDATA.getCode();
        s.getOutputStream().write(p.header.toBytes());
        readFrame(s);
        return s;
    }

    static String readFrame(Socket s) throws Exception {
        s.setSoTimeout(10000);
        InputStream in = s.getInputStream();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int b;
        while ((b = in.read()) > 0 && b != 3) out.write(b);
        return new String(out.toByteArray(), GB);
    }

}
