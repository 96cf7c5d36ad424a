package com.obvovik.ttstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.Services.NotifyService;
import com.obvovik.ttstorage.View.LoginActivity;
import com.obvovik.ttstorage.View.MainActivity;
import com.obvovik.ttstorage.View.OfficalActivity;
import com.obvovik.ttstorage.View.SettingActivity;
import com.obvovik.ttstorage.chat.ChatService;
import com.obvovik.ttstorage.chat.MessageStore;
import com.obvovik.ttstorage.chat.TeamChatService;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.MessageType;
import com.obvovik.ttstorage.constants.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.Socket;

/** The main screen, the background services and push, and log-out, from a log-in against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainFlowTest extends StandInTestBase {

    /** The seed data with two more official accounts, whose titles file them under "#". */
    @Override
    String seedData(String seed) {
        // The leading newline keeps the added lines separate from the base seed's last line. The
        // base seed holds two official accounts of its own, which is why a later test waits for
        // four rows.
        return seed + "\nofficial 9003 1 1 Stop\nofficial 9004 1 2 Stop\n";
    }


    /**
     * Walks every adapter position of the main chat list and returns the first item whose contact
     * has this user id. Items with no contact are skipped. It returns null when nothing matches,
     * so callers can poll until the conversation appears.
     */
    static ChatItem conversationWith(MainActivity main, int uid) {
        ListView list = main.findViewById(R.id.main_chatlist);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ChatItem item = (ChatItem) list.getAdapter().getItem(i);
            if (item.contact != null && item.contact.info.userId == uid) return item;
        }
        return null;
    }


    @Test
    public void conversationsShowUnreadCountsAndANewMessageUpdatesThem() throws Exception {
        // Posted before the main screen opens, so this message is queued offline and counted on
        // arrival. The second message is sent live and must raise the same count from 1 to 2.
        server.postChat(1002, 1001, MessageType.COMMON_CHAT_MSG.getCode(), "first");
        MainActivity main = openMain();
        await("bob's conversation", 5000, () -> conversationWith(main, 1002) != null);
        assertEquals(1, conversationWith(main, 1002).unreadCount);
        server.postChat(1002, 1001, MessageType.COMMON_CHAT_MSG.getCode(), "second");
        await("updated", 5000, () -> conversationWith(main, 1002).unreadCount == 2);
    }

    @Test
    public void contactsTabListsTheFriendsTheServerHolds() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.main_tab_contacts).performClick();
        // Takes the first fragment's root view as the contacts list, so the contacts fragment must
        // be the first one attached after the tab click.
        ListView list = (ListView) main.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(2, list.getAdapter().getCount());
        // both under "#" (no sort letter is stored), in the order they were stored
        assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("Bob Li"));
        assertTrue(texts(list.getAdapter().getView(1, null, list)).contains("Carol Zhang"));
    }

    @Test
    public void officialAccountsUnderOneLetterKeepTheServersOrder() throws Exception {
        MainActivity main = openMain();
        // Waits until all four accounts are in the database before the accounts screen is opened,
        // so its list is built from complete data.
        await("accounts stored", 5000, () -> count("SELECT count(0) FROM [sl_offical]") == 4);
        main.findViewById(R.id.main_officals).performClick();
        OfficalActivity accounts = Robolectric.buildActivity(OfficalActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = accounts.findViewById(R.id.publiclist);
        await("accounts", 10000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        // Positions 2 and 3 hold the two added accounts. "1 Stop" must come before "2 Stop", the
        // order in which they were seeded.
        assertTrue(texts(list.getAdapter().getView(2, null, list)).contains("1 Stop"));   // both under "#"
        assertTrue(texts(list.getAdapter().getView(3, null, list)).contains("2 Stop"));
    }

    @Test
    public void pushRegistrationIdReachesTheServer() throws Exception {
        logInFully("alice", "alice123");
        // The token travels as UTF-8 bytes in the broadcast. The test passes once the server has
        // stored the decoded string against alice.
        Intent token = new Intent("com.huawei.android.push.intent.REGISTRATION").setPackage(app.getPackageName())
                .putExtra("device_token", "hw-token-1".getBytes("UTF-8"));
        app.sendBroadcast(token);
        await("registration id", 5000, () -> "hw-token-1".equals(server.registrationIds().get("alice")));
    }

    @Test
    public void servicesLogTheSavedAccountBackInAfterARestart() throws Exception {
        logInFully("alice", "alice123");
        // The process dies: links gone, sessions forgotten; the saved account and settings stay.
        AppConfig.chatSession.stopChat();
        AppConfig.teamChatSession.stopChat();
        // Nulling the static sessions and settings, and then each singleton's "instance" field,
        // makes the next lookup build fresh objects, as after a real restart.
        AppConfig.chatSession = null;
        AppConfig.teamChatSession = null;
        AppConfig.settings = null;
        for (Class<?> c : new Class<?>[] {ChatService.class, TeamChatService.class, MessageStore.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Waiting for both links to drop first ensures that coming back online is the service's
        // own new log-in, not a link left over from before.
        await("links down", 5000, () -> !server.chatOnline(1001) && !server.teamOnline(1001));
        Robolectric.buildService(NotifyService.class).create();
        await("logged back in", 10000, () -> server.chatOnline(1001) && server.teamOnline(1001));
    }

    @Test
    public void logInElsewhereReturnsToTheLogInScreen() throws Exception {
        MainActivity main = openMain();
        // A second log-in of the same account on a raw socket makes the server force the app's
        // session out, which shows the dialog.
        Socket other = rawLogin("alice", "alice123");
        await("dialog", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the button click queued, which starts the log-in
        // screen with action "logout" and finishes the main screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("logout", next.getStringExtra("action"));
        assertTrue(main.isFinishing());
        other.close();
    }

    @Test
    public void logOutStopsTheLinksAndKeepsTheAccountFromSigningInAgain() throws Exception {
        MainActivity main = openMain();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.btnLogout).performClick();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        await("offline", 5000, () -> !server.chatOnline(1001));
        assertFalse(Settings.getInstance().loadFromFile().autoLogin);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // Gives any automatic sign-in half a second to begin. With autoLogin now false, the log-in
        // screen must stay open and no link may appear.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(login.isFinishing());
        assertFalse(server.chatOnline(1001));
    }

    @Test
    public void scannedTeamCodeOpensTheTeamsJoinScreen() throws Exception {
        MainActivity main = openMain();
        // Encodes team 5001 as a QR image, decodes it with the app's decoder and passes the parsed
        // text to the scan handler. The handler must open the join screen with the id as the
        // string "5001".
        com.google.zxing.Result read = new com.obvovik.thirdpart.qrcode.QrCodeDecoder(main)
                .decode(com.obvovik.ttstorage.Utils.QRCodeUtil.createTeamQRCode(5001));
        com.obvovik.ttstorage.View.QRcodeScanActivity.showResult(
                com.google.zxing.client.result.ResultParser.parseResult(read).toString(), main);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(com.obvovik.ttstorage.View.ApplyforTeamQrActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5001", next.getStringExtra("teamid"));
    }
}
