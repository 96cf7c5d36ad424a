package com.obvovik.ttstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obvovik.ttstorage.View.LoginActivity;
import com.obvovik.ttstorage.View.MainActivity;
import com.obvovik.ttstorage.chat.ChatService;
import com.obvovik.ttstorage.chat.MessageStore;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ChatRecord;
import com.obvovik.ttstorage.constants.GroupRecord;
import com.obvovik.ttstorage.constants.MessageType;
import com.obvovik.utils.Utils.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;

import stubserver.StandInServer;

/** Log-in and the 1:1 and team links, through the app's own classes against the in-process stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest extends StandInTestBase {
    @Test
    public void logInOpensTheMainScreenAndSavesTheAccount() throws Exception {
        LoginActivity login = logIn("alice", "alice123").get();
        await("log-in", 10000, login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(server.chatOnline(1001));
        assertEquals("alice", com.obvovik.ttstorage.Utils.LoginInfoHelper.get(app).get(0).name);
    }

    @Test
    public void savedAccountSignsInByItselfOnStart() throws Exception {
        logInFully("alice", "alice123");
        AppConfig.chatSession.stopChat();
        AppConfig.teamChatSession.stopChat();
        await("offline", 5000, () -> !server.chatOnline(1001));
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        await("signed in again", 10000, again::isFinishing);
        await("online", 5000, () -> server.chatOnline(1001));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        LoginActivity login = logIn("bob", "wrong").get();
        await("refusal", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(login.isFinishing());
        assertFalse(server.chatOnline(1002));
    }

    @Test
    public void messagesQueuedWhileOfflineAreDownloaded() throws Exception {
        server.postChat(1002, 1001, MessageType.COMMON_CHAT_MSG.getCode(), "while you were away");
        logInFully("alice", "alice123");
        await("stored", 5000, () -> count("SELECT count(0) FROM [sl_message] WHERE [uid]=1002 AND [recvflag]=1"
                + " AND [content]='while you were away'") == 1);
        assertTrue(server.pendingChat(1001).isEmpty());
    }

    @Test
    public void sentMessageIsAcknowledgedAndDeliveredToThePeer() throws Exception {
        logInFully("alice", "alice123");
        Socket bob = rawLogin("bob", "bob123");
        ChatRecord msg = storedMessageToBob("hello bob", TimeUtils.currentTime());
        assertTrue(AppConfig.chatSession.sendChatMessage(msg));
        String pushed = readFrame(bob);
        assertTrue(pushed, pushed.contains("hello bob") && pushed.contains("fid=\"1001\""));
        await("<msgok>", 5000, () -> count("SELECT [readed] FROM [sl_message] WHERE [id]=" + msg.timestamp) == 1);
        bob.close();
    }

    @Test
    public void aMessagePushedBeforeTheAnswerToASendIsKept() throws Exception {
        logInFully("alice", "alice123");
        StandInServer.ChatMsg in = server.postChat(1002, 1001, MessageType.COMMON_CHAT_MSG.getCode(), "just before");
        while (!in.delivered) Thread.sleep(20);        // it waits on the main thread while alice sends
        ChatRecord msg = storedMessageToBob("hello bob", TimeUtils.currentTime());
        AppConfig.chatSession.sendChatMessage(msg);
        while (server.chatMessages().size() < 2) Thread.sleep(20);
        await("both kept", 5000, () -> count("SELECT count(0) FROM [sl_message] WHERE [content]='just before'") == 1
                && count("SELECT [readed] FROM [sl_message] WHERE [id]=" + msg.timestamp) == 1);
    }

    @Test
    public void liveMessageIsStoredAndNotified() throws Exception {
        logInFully("alice", "alice123");
        server.postChat(1002, 1001, MessageType.COMMON_CHAT_MSG.getCode(), "live hello");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await("notification", 5000, () -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("live hello"));
        assertEquals(1, count("SELECT count(0) FROM [sl_message] WHERE [content]='live hello'"));
        await("ack", 5000, () -> !server.acks().isEmpty());
    }

    @Test
    public void readReceiptReachesTheServer() throws Exception {
        logInFully("alice", "alice123");
        StandInServer.ChatMsg m = server.postChat(1002, 1001, MessageType.COMMON_CHAT_MSG.getCode(), "read me");
        await("delivered", 5000, () -> m.delivered);
        AppConfig.chatSession.sendReadedMessage(1002, TimeUtils.currentTime(), String.valueOf(m.id));
        await("receipt", 5000, () -> m.read);
        assertTrue(server.receipts().get(0).startsWith("chat 1001 1002 "));
    }

    @Test
    public void teamMessageGoesOverUdpIsAcknowledgedAndQueuedForMembers() throws Exception {
        logInFully("alice", "alice123");
        GroupRecord g = storedTeamMessage("hello team", TimeUtils.currentTime());
        assertTrue(g.level > 0);
        assertTrue(AppConfig.teamChatSession.sendTeamMessage(g));
        await("team ack", 5000, () -> count("SELECT [readed] FROM [sl_teammessage] WHERE [id]=" + g.level) == 1);
        assertEquals("hello team", server.teamMessages().get(0).content);
        assertEquals("hello team", server.pendingTeam(1002).get(0).content);
    }

    @Test
    public void messagesDeletedWhileTheirConfirmationWaitsAreSkipped() throws Exception {
        logInFully("alice", "alice123");
        ChatRecord msg = storedMessageToBob("deleted soon", TimeUtils.currentTime() - 5);
        AppConfig.chatSession.sendChatMessage(msg);
        GroupRecord g = storedTeamMessage("deleted soon", TimeUtils.currentTime() - 5);
        AppConfig.teamChatSession.sendTeamMessage(g);
        Thread.sleep(6000);     // the acks wait on the main thread; the 4 s checks find both rows unconfirmed, ask and are told "0"
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(com.obvovik.utils.Utils.FileUtils.getDatabasePath("alice"), null)
                .execSQL("DELETE FROM [sl_message] WHERE [content]='deleted soon'");
        MessageStore.getInstance(app).deleteTeamMessage(g.level);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void heartbeatKeepsTheLinkAndALostLinkIsRestored() throws Exception {
        logInFully("alice", "alice123");
        Thread.sleep(10500);                      // the second heartbeat tick finds the first one echoed
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppConfig.chatSession.socketClosed);
        server.dropChat(1001);
        await("link lost", 5000, () -> !server.chatOnline(1001));
        // The chat service reconnects by itself when its reader thread has ended by the time the
        // error is handled; otherwise the background service does, as on its next tick.
        await("reader ended or link back", 5000, () -> server.chatOnline(1001) || Thread.getAllStackTraces().keySet()
                .stream().noneMatch(t -> t instanceof ChatService.ChatReceiveThread && t.isAlive()));
        if (!server.chatOnline(1001)) Robolectric.buildService(com.obvovik.ttstorage.Services.NotifyService.class).create();
        await("link restored", 15000, () -> server.chatOnline(1001));
    }

    @Test
    public void linksTheServerClosesAreOpenedAgainHoldingOneWakeLock() throws Exception {
        logInFully("alice", "alice123");
        android.os.PowerManager.WakeLock first = org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock();
        server.closeLinks(1001);
        await("links back", 10000, () -> server.chatOnline(1001) && server.teamOnline(1001));
        assertFalse(first.isHeld());
        assertTrue(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void logInElsewhereEndsThisSession() throws Exception {
        logInFully("alice", "alice123");
        Socket other = rawLogin("alice", "alice123");
        await("forced logout", 5000, () -> AppConfig.chatSession.socketClosed);
        assertEquals(null, AppConfig.settings);
        boolean told = false;
        for (Intent i : shadowOf((android.app.Application) app).getBroadcastIntents())
            told |= "online_somewhere".equals(i.getStringExtra("message"));
        assertTrue(told);
        other.close();
    }

    @Test
    public void pendingAttachmentIsUploadedAndThenSent() throws Exception {
        logInFully("alice", "alice123");
        File f = new File(app.getFilesDir(), "note.txt");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("attachment body".getBytes("UTF-8"));
        }
        ChatRecord msg = new ChatRecord();
        msg.rank = TimeUtils.currentTime() - 5;
        msg.content = "note.txt";
        msg.remark = f.getAbsolutePath();
        msg.msgId = 1002;
        msg.readable = false;
        msg.groupId = MessageType.FILE_CHAT_MSG.getCode();
        msg.offset = 1;                          // a file whose upload from the chat screen failed
        int id = MessageStore.getInstance(app).insertContactMessage(msg);
        await("upload", 10000, () -> !server.files().isEmpty());
        assertEquals("attachment body", new String(server.files().values().iterator().next(), "UTF-8"));
        await("sent", 10000, () -> count("SELECT [readed] FROM [sl_message] WHERE [id]=" + id) == 1);
        assertTrue(server.pendingChat(1002).get(0).content.contains("\"url\""));

        GroupRecord g = new GroupRecord();      // the same to the team
        g.type = 5001;
        g.uid = 1001;
        g.visible = false;
        g.flag = MessageType.FILE_CHAT_MSG.getCode();
        g.title = "note.txt";
        g.sequence = TimeUtils.currentTime() - 20;
        g.shouldWait = 1;
        g.localFile = f.getAbsolutePath();
        int tid = MessageStore.getInstance(app).insertTeamMessage(g);
        await("sent to the team", 15000, () -> count("SELECT [readed] FROM [sl_teammessage] WHERE [id]=" + tid) == 1);
        assertEquals(2, server.files().size());
        assertTrue(server.teamMessages().get(0).content.contains("\"url\""));
    }

    @Test
    public void logInWithoutNetworkIsRefusedWithTheNoNetworkNotice() throws Exception {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity login = logIn("alice", "alice123").get();
        await("refusal", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.login_no_network),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(login.isFinishing());
        assertFalse(server.chatOnline(1001));
    }

    @Test
    public void teamMessageFromAnotherMemberIsStored() throws Exception {
        logInFully("alice", "alice123");
        teamMessageFromBob("hi from bob");
        await("stored", 5000, () -> count("SELECT count(0) FROM [sl_teammessage] WHERE [teamid]=5001 AND [uid]=1002"
                + " AND [content]='hi from bob'") == 1);
    }

    @Test
    public void teamRecordsThatArriveInOneReadAreEachStored() throws Exception {
        logInFully("alice", "alice123");
        try (java.net.ServerSocket teamServer = new java.net.ServerSocket(0)) {
            AppConfig.portE = teamServer.getLocalPort();        // the team link comes back here
            server.closeLinks(1001);
            try (Socket link = teamServer.accept()) {
                String frames = "";
                for (String text : new String[] {"first", "second"})
                    frames += "[{\"tmessages\":{\"id\":\"9" + text.length() + "\",\"uid\":\"1002\",\"tid\":\"5001\",\"time\":\"" + TimeUtils.currentTime()
                            + "\",\"client\":\"" + text.length() + "\",\"content\":\"" + text + "\",\"type\":\"300\",\"action\":\"0\"}}]\u0003";
                link.getOutputStream().write(frames.getBytes(GB));
                await("both stored", 5000, () -> count("SELECT count(0) FROM [sl_teammessage] WHERE [content] IN ('first','second')") == 2);
            }
        }
    }

    /** A text from alice to bob, stored as the chat screen stores it before sending. */
    ChatRecord storedMessageToBob(String content, int time) {
        ChatRecord msg = new ChatRecord();
        msg.rank = time;
        msg.content = content;
        msg.msgId = 1002;
        msg.readable = false;
        msg.groupId = MessageType.COMMON_CHAT_MSG.getCode();
        msg.timestamp = MessageStore.getInstance(app).insertContactMessage(msg);
        return msg;
    }

    /** A text from alice to team 5001, stored as the team chat stores it before sending. */
    GroupRecord storedTeamMessage(String title, int time) {
        GroupRecord g = new GroupRecord();
        g.type = 5001;
        g.uid = 1001;
        g.visible = false;
        g.flag = MessageType.COMMON_CHAT_MSG.getCode();
        g.title = title;
        g.sequence = time;
        g.level = MessageStore.getInstance(app).insertTeamMessage(g);
        return g;
    }
}
