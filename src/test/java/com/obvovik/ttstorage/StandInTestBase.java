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
import com.obvovik.ttstorage.View.MainActivity;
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
    /**
     * Charset that readFrame uses to decode the server's frames into text.
     */
    protected static final Charset GB = Charset.forName("GB2312");
    StandInServer server;
    Context app;

    /** The stand-in's seed data: stubs/server/data.txt, which a test class may add to. */
    String seedData(String seed) {
        return seed;
    }

    @Before
    public void setUp() throws Exception {
        // The seed goes to a fresh temporary file, so text added by seedData never changes the
        // shared data file and each test starts from the same seed.
        java.nio.file.Path data = java.nio.file.Files.createTempFile("seed", ".txt");
        java.nio.file.Files.writeString(data, seedData(java.nio.file.Files.readString(Paths.get("stubs/server/data.txt"))));
        server = StandInServer.start(0, 0, 0, 0, data);
        // These statics must hold the ports the server actually bound before any activity is
        // built, because each test's server binds new ones.
        AppConfig.chatServerPort = server.chatPort();
        AppConfig.portE = server.teamTcpPort();
        AppConfig.portF = server.teamUdpPort();
        AppConfig.chatUploadUrl = server.httpBase();
        app = RuntimeEnvironment.getApplication();
        // Ending the session here as well clears anything left behind by a test whose tearDown
        // failed or that ran in another class.
        endSession();
        // The count of notifications per sender ("[n]" before their text) lives on too: start it empty.
        NotificationHelper.notifylist.clear();
    }

    @After
    public void tearDown() throws Exception {
        endSession();
        server.stop();
    }

    /**
     * Ends the session as the app's process would end: MessageStore's poll (which outlives the
     * test that started it), both links, and fresh singletons and session for the next log-in.
     */
    void endSession() throws Exception {
        // The poll timer is a private field, so it is reached by reflection; cancelling it stops
        // the timer from firing into the next test's fresh singletons.
        java.lang.reflect.Field timer = MessageStore.class.getDeclaredField("timer");
        timer.setAccessible(true);
        java.util.Timer poll = (java.util.Timer) timer.get(MessageStore.getInstance(app));
        if (poll != null) poll.cancel();
        // Links are stopped before the singletons are cleared, while the sessions can still be
        // reached through AppConfig.
        AppConfig.currentActivity = null;
        if (AppConfig.chatSession != null) AppConfig.chatSession.stopChat();
        if (AppConfig.teamChatSession != null) AppConfig.teamChatSession.stopChat();
        AppConfig.chatSession = null;
        AppConfig.teamChatSession = null;
        // A fresh ExtendedInfo resets userId, so the wait in logInFully only passes once the new
        // log-in has filled it in.
        AppConfig.userSession = new ExtendedInfo();
        AppConfig.settings = null;
        // Each class keeps its singleton in a static field named "instance"; nulling it makes the
        // next getInstance build a new one for the next log-in.
        for (Class<?> c : new Class<?>[] {ChatService.class, TeamChatService.class, MessageStore.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * Polls every 20 ms and idles the main looper on each pass, so work that background threads
     * post to the UI thread can run. With ms of 10000 that is about 500 checks before the
     * AssertionError naming what.
     */
    static void await(String what, long ms, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * setup() takes the activity through create, start and resume, so its log-in begins with the
     * user and pass extras before this returns.
     */
    ActivityController<LoginActivity> logIn(String user, String pass) {
        Intent intent = new Intent(app, LoginActivity.class).putExtra("user", user).putExtra("pass", pass);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup();
    }

    /** Logs in through the launcher and waits until the team link is up and the user's id is known. */
    LoginActivity logInFully(String user, String pass) throws InterruptedException {
        LoginActivity login = logIn(user, pass).get();
        // The launcher finishes itself once the log-in is done, which is the first thing to wait
        // for.
        await("log-in", 10000, login::isFinishing);
        int uid = server.user(user).uid;
        // Both the server's view (chat and team links online for this uid) and the client's view
        // (its session id) must agree before a test may go on.
        await("both links", 10000, () -> server.chatOnline(uid) && server.teamOnline(uid)
                && AppConfig.userSession.userId == uid);
        return login;
    }

    /** Logs alice in and opens the screen that the log-in starts, as the launcher does. */
    MainActivity openMain() throws Exception {
        LoginActivity login = logInFully("alice", "alice123");
        // The seed gives alice two friends; waiting for both rows in sl_friends ensures the stored
        // list is complete before the main screen is built.
        await("friends stored", 5000, () -> count("SELECT count(0) FROM [sl_friends]") == 2);
        // The main screen is built from the intent the launcher started, so it receives the same
        // extras as in the app.
        Intent next = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /**
     * Joins the text of every TextView under v, depth first, each followed by a space; a view that
     * is neither a TextView nor a ViewGroup adds "".
     */
    static String texts(android.view.View v) {
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText() + " ";
        String all = "";
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) all += texts(((android.view.ViewGroup) v).getChildAt(i));
        return all;
    }

    /** Taps the list row whose texts contain the given text. */
    static void clickRow(android.widget.ListView list, String text) {
        // Rows are built anew with a null convertView instead of taken from the screen, so a row
        // is found even if the list has never been laid out. Only the first matching row is
        // tapped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                // performClick returns false when the row has no click listener of its own; the
                // list's item-click path is then taken instead.
                if (!row.performClick()) list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    /**
     * Returns the first TextView, depth first, whose text equals text exactly (not just contains
     * it), or null when none matches.
     */
    static android.view.View withText(android.view.View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View found = withText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Pre-order search that can return v itself when it is already of type cls; null when no view
     * of that type is found.
     */
    static <T extends android.view.View> T find(android.view.View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) v).getChildAt(i), cls);
                if (found != null) return found;
            }
        return null;
    }

    static int count(String sql) {
        // The database file is chosen by the signed-in user's name, so this only works after a
        // log-in has set userSession.userName.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
        try (Cursor c = db.rawQuery(sql, null)) {
            // The first column of the first row; a query with no rows gives 0 instead of failing.
            return c.moveToNext() ? c.getInt(0) : 0;
        } finally {
            db.close();
        }
    }

    /** A second client of the wire protocol, as another device would be. */
    static Socket rawLogin(String user, String pass) throws Exception {
        // The caller owns the returned socket and must close it. The first header, with id 1, is
        // the log-in, and the reply must begin with "OK".
        Socket s = new Socket("127.0.0.1", AppConfig.chatServerPort);
        CompositePacket p = new CompositePacket();
        p.header.prefix = AppConfig.msgPrefix;
        p.header.host = user;
        // The password travels hashed in the header's path field, just as the app sends it.
        p.header.path = com.obvovik.utils.Utils.HashUtils.hash(pass);
        p.header.id = 1;
        s.getOutputStream().write(p.header.toBytes());
        assertTrue(readFrame(s).startsWith("OK"));
        // After the log-in, a DOWNCHATDATA request is sent and its one reply frame is read and
        // dropped, so the next frame the caller reads is fresh traffic.
        p.header.id = MessageType.DOWNCHATDATA.getCode();
        s.getOutputStream().write(p.header.toBytes());
        readFrame(s);
        return s;
    }

    /** Bob's message to team 5001, over UDP as his client sends it. */
    static void teamMessageFromBob(String text) throws Exception {
        teamMessageFromBob(5001, text);
    }

    /**
     * A single datagram with no reply, so nothing confirms it arrived; callers must wait on the
     * effect they expect.
     */
    static void teamMessageFromBob(int team, String text) throws Exception {
        com.obvovik.ttstorage.constants.CombinedRecord packet = new com.obvovik.ttstorage.constants.CombinedRecord();
        packet.header.prefix = AppConfig.teamMsgPrefix;
        packet.header.host = "bob";
        packet.header.path = com.obvovik.utils.Utils.HashUtils.hash("bob123");
        packet.header.id = MessageType.SENDTEAMCHATDATA.getCode();
        com.obvovik.ttstorage.constants.GroupRecord g = new com.obvovik.ttstorage.constants.GroupRecord();
        // The message is addressed to the team through the record's type field, and is sent as uid
        // 1002 with the common chat flag.
        g.type = team;
        g.uid = 1002;
        g.flag = MessageType.COMMON_CHAT_MSG.getCode();
        g.title = text;
        g.sequence = com.obvovik.utils.Utils.TimeUtils.currentTime();
        g.level = 7;
        packet.payload = g;
        byte[] bytes = packet.toBytes();
        try (java.net.DatagramSocket udp = new java.net.DatagramSocket()) {
            udp.send(new java.net.DatagramPacket(bytes, bytes.length, java.net.InetAddress.getByName("127.0.0.1"), AppConfig.portF));
        }
    }

    static String readFrame(Socket s) throws Exception {
        // A read that sees no byte for 10 s throws, so a silent server fails the test instead of
        // hanging it.
        s.setSoTimeout(10000);
        InputStream in = s.getInputStream();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int b;
        while ((b = in.read()) > 0 && b != 3) out.write(b);
        return new String(out.toByteArray(), GB);
    }

}
