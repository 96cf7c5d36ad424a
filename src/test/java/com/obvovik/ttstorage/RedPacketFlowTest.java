/*
 * Plays red-packet flows on one device with several users taking turns. logInAs destroys the last
 * user's screens, ends the session and logs the next user in, so a sender and then each receiver
 * act in order. Every screen is built through open, which records its controller in screens for
 * that teardown; next builds the activity a given screen started. pay acts for the web pay page:
 * it creates the packet on the server with the page URL's parameters, then posts the success
 * message through the page's JavaScript bridge, after which the send screen must finish.
 * tapRedPacket waits for the packet row, clicks it and opens the screen started once the grab is
 * answered.
 */
package com.obvovik.ttstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.jsapi.webview.JsBridge;
import com.obvovik.ttstorage.Base.ChatActivity;
import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.View.AverageRedpacketFragment;
import com.obvovik.ttstorage.View.ChatTeamActivity;
import com.obvovik.ttstorage.View.LuckRedpacketFragment;
import com.obvovik.ttstorage.View.LoginActivity;
import com.obvovik.ttstorage.View.MainActivity;
import com.obvovik.ttstorage.View.MyWebBrowserActivity;
import com.obvovik.ttstorage.View.RedpacketsPersendActivity;
import com.obvovik.ttstorage.View.RedpacketsTeamsendActivity;
import com.obvovik.ttstorage.View.TeamRedPacketDetailsActivity;
import com.obvovik.ttstorage.View.UserRedPacketDetailsActivity;
import com.obvovik.ttstorage.View.UserTeamActivity;
import com.obvovik.ttstorage.constants.ChatType;
import com.obvovik.ttstorage.constants.MessageType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Red packets from a chat's bar: the send screens, the pay page, grabbing and the details, one user after another. */
@RunWith(RobolectricTestRunner.class)
public class RedPacketFlowTest extends StandInTestBase {
    /**
     * Controllers of screens opened since the last logInAs; each logInAs empties it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** The seed data with a fourth user, dave, who is a member of team 5001. */
    @Override
    String seedData(String seed) {
        // Adds 1004 to team 5001's member list by matching that exact seed text. If the text
        // differs, the replace changes nothing and dave stays outside the team.
        return seed.replace("team 5001 1001 1001,1002,1003 ", "team 5001 1001 1001,1002,1003,1004 ")
                + "\nuser 1004 dave dave123 13800000004 Dave Zhao\n";
    }

    <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        return c.get();
    }

    <T extends Activity> T next(Activity from, Class<T> cls) {
        // Reads this screen's own started intents; assertNotNull names the expected screen when
        // nothing was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return open(cls, intent);
    }

    /** The user takes up their own phone: the last user's screens, links and sessions are gone; the user logs in. */
    MainActivity logInAs(String user, String pass) throws Exception {
        // Screens are destroyed before the session ends, so none of them runs into the next user's
        // log-in.
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
        screens.clear();
        endSession();
        LoginActivity login = logInFully(user, pass);
        return next(login, MainActivity.class);
    }

    static ChatItem conversation(MainActivity main, int type, int id) {
        ListView list = main.findViewById(R.id.main_chatlist);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ChatItem item = (ChatItem) list.getAdapter().getItem(i);
            // The type is compared first, so a team item is never read for a user id or a contact
            // item for a team id. A team is matched on its team id, such as 5001; a contact on its
            // user id, such as 1002.
            if (item.type == type && (type == ChatType.TEAM.getCode() ? item.team.settings.id : item.contact.info.userId) == id) {
                // Clicks the row by position with no view; the list's listener starts the chat.
                list.performItemClick(null, i, i);
                return item;
            }
        }
        // Null while the conversation is not listed yet; the await retries.
        return null;
    }

    /** Waits for the conversation on the main screen and opens it. */
    <T extends ChatActivity> T openConversation(MainActivity main, Class<T> cls, int type, int id) throws Exception {
        // conversation also clicks the row it finds, so once the wait succeeds the chat has been
        // started and next picks it up.
        await("conversation " + id, 10000, () -> conversation(main, type, id) != null);
        return next(main, cls);
    }

    /** Taps the red packet in the chat and opens what that starts. */
    <T extends Activity> T tapRedPacket(ChatActivity chat, Class<T> details) throws Exception {
        await("red packet in the chat", 10000, () -> redPacketRow(chat) >= 0);
        int row = redPacketRow(chat);
        // A fresh row view is built so its packet layout can be clicked.
        View view = chat.chatList.getAdapter().getView(row, null, chat.chatList);
        view.findViewById(R.id.rl_redpacket).performClick();
        // Peeking leaves the intent in place for next; the start comes only after the grab is
        // answered.
        await("grab answered", 10000, () -> shadowOf(chat).peekNextStartedActivity() != null);
        return next(chat, details);
    }

    static int redPacketRow(ChatActivity chat) {
        for (int i = 0; i < chat.chatList.getAdapter().getCount(); i++)
            if (chat.chatList.getAdapter().getView(i, null, chat.chatList).findViewById(R.id.rl_redpacket) != null) return i;
        return -1;
    }

    /**
     * The pay page's part, done as the page does it: the packet is created on the server with the
     * page's parameters, then the page posts redpackage/success with its id and type over the bridge.
     */
    void pay(Activity sendScreen, String account) throws Exception {
        Intent page = shadowOf(sendScreen).getNextStartedActivity();
        assertEquals(MyWebBrowserActivity.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra("url");
        // The query starts with the paying account, then copies each URL parameter decoded and
        // re-encoded. "Luck & joy" comes back as Luck+%26+joy, so its & does not split the query.
        // Every pair is assumed to contain '='.
        StringBuilder query = new StringBuilder("ac=" + account);
        String typ = null;
        for (String kv : url.substring(url.indexOf('?') + 1).split("&")) {
            String[] p = kv.split("=", 2);
            String value = URLDecoder.decode(p[1], "UTF-8");
            // The packet type is kept for the success message.
            if (p[0].equals("typ")) typ = value;
            query.append('&').append(p[0]).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        String reply;
        try (InputStream in = new URL(server.httpBase() + "api/rpcreate?" + query).openStream()) {
            reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The server's reply carries the new packet's id in ResponseData.
        String id = new JSONObject(reply).getString("ResponseData");
        MyWebBrowserActivity web = open(MyWebBrowserActivity.class, page);
        // The page's bridge object is the one registered on its WebView as XYJSBridgeANDROID.
        JsBridge bridge = (JsBridge) shadowOf(find(web.getWindow().getDecorView(), android.webkit.WebView.class))
                .getJavascriptInterface("XYJSBridgeANDROID");
        JSONObject message = new JSONObject().put("module", "redpackage").put("event", "success")
                .put("object", new JSONObject().put("id", id).put("type", typ));
        // The message is posted as a one-element JSON array: {module, event, object: {id, type}}.
        bridge.call("postmessage", new JSONArray().put(message).toString(), "");
        await("send screen closed", 5000, sendScreen::isFinishing);
    }

    /**
     * setText fires the field's text watchers, which enable or disable the send buttons.
     */
    static void type(EditText edit, String text) {
        edit.setText(text);
    }

    static void press(View button) {
        // performClick runs the listener even on a disabled view, so the check keeps the test to
        // what a user could tap.
        assertTrue("enabled", button.isEnabled());
        button.performClick();
    }

    /** The tab of the team send screen that takes that kind of packet. */
    static View tab(RedpacketsTeamsendActivity send, Class<?> kind) {
        for (android.support.v4.app.Fragment f : send.getSupportFragmentManager().getFragments())
            if (kind.isInstance(f)) return f.getView();
        // Fails the test when the send screen has no tab of that kind.
        throw new AssertionError("no tab " + kind.getSimpleName());
    }

    /** Opens the team chat as its admin does, from the user's teams. */
    ChatTeamActivity openTeamFromTeams(MainActivity main) throws Exception {
        // The admin's teams list holds exactly one team, so row 0 is the team to open.
        await("team stored", 10000, () -> count("SELECT count(0) FROM [sl_team]") == 1);
        main.findViewById(R.id.main_teams).performClick();
        UserTeamActivity teams = next(main, UserTeamActivity.class);
        ListView created = teams.findViewById(R.id.list1_user_create_team);
        // Clicks the row view itself, which runs the row's own listener rather than the list's.
        created.getAdapter().getView(0, null, created).performClick();
        return next(teams, ChatTeamActivity.class);
    }

    static void awaitText(TextView view, String text) throws InterruptedException {
        try {
            await(text, 10000, () -> text.equals(view.getText().toString()));
        } catch (AssertionError e) {
            // On timeout, the failure is reported as expected against actual text.
            assertEquals(text, view.getText().toString());
        }
    }

    @Test
    public void aPacketToAFriendIsGrabbedByTheFriendAndItsDetailsShowItTaken() throws Exception {
        // Bob and carol each send a greeting, so both conversations are on alice's list after the
        // log-in.
        server.postChat(1002, 1001, MessageType.COMMON_CHAT_MSG.getCode(), "hi");
        server.postChat(1003, 1001, MessageType.COMMON_CHAT_MSG.getCode(), "hi");
        MainActivity main = logInAs("alice", "alice123");
        // Carol's chat stays open to show later that the packet never appears there.
        ChatActivity carolChat = openConversation(main, com.obvovik.ttstorage.View.ChatActivity.class, ChatType.CONTACT.getCode(), 1003);
        ChatActivity chat = openConversation(main, com.obvovik.ttstorage.View.ChatActivity.class, ChatType.CONTACT.getCode(), 1002);
        withText(chat.findViewById(R.id.chatbar), "红包").performClick();
        RedpacketsPersendActivity send = next(chat, RedpacketsPersendActivity.class);
        type(send.findViewById(R.id.et_enter_value), "12.50");
        type(send.findViewById(R.id.et_redpacket_content), "Luck & joy");
        press(send.findViewById(R.id.button_redpersonsend));
        pay(send, "alice");
        // The server holds the packet message waiting for bob.
        await("packet sent", 10000, () -> server.pendingChat(1002).stream().anyMatch(m -> m.type == MessageType.RED_PACKET_MSG.getCode()));
        assertEquals("bob's packet in carol's chat", -1, redPacketRow(carolChat));

        main = logInAs("bob", "bob123");
        ChatActivity bobChat = openConversation(main, com.obvovik.ttstorage.View.ChatActivity.class, ChatType.CONTACT.getCode(), 1001);
        UserRedPacketDetailsActivity got = tapRedPacket(bobChat, UserRedPacketDetailsActivity.class);
        TextView amount = got.findViewById(R.id.tv_num_rp);
        // The amount is shown with ¥ and two decimals.
        awaitText(amount, "¥ 12.50");
        assertEquals("Luck & joy", ((TextView) got.findViewById(R.id.tv_content_rp)).getText().toString());

        main = logInAs("alice", "alice123");
        chat = openConversation(main, com.obvovik.ttstorage.View.ChatActivity.class, ChatType.CONTACT.getCode(), 1002);
        // bob's "opened" message, downloaded at the log-in, marks alice's packet opened
        await("packet marked opened", 5000, () -> count("SELECT [dealflag] FROM [sl_message] WHERE [msgtype]="
                + MessageType.RED_PACKET_MSG.getCode()) == com.obvovik.ttstorage.constants.TeamNotifyType.RPOPENED.getCode());
        UserRedPacketDetailsActivity sent = tapRedPacket(chat, UserRedPacketDetailsActivity.class);
        TextView status = sent.findViewById(R.id.tv_user_below);
        awaitText(status, "已领取");
        // The sender's details summarise one packet of 12.50.
        assertEquals("1个红包共12.50元", ((TextView) sent.findViewById(R.id.tv_user_rp_remain_num)).getText().toString());
        // a reply that does not parse leaves the details as they were
        java.lang.reflect.Field reply = UserRedPacketDetailsActivity.class.getDeclaredField("handler");
        reply.setAccessible(true);
        ((android.os.Handler) reply.get(sent)).obtainMessage(200, "").sendToTarget();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("已领取", status.getText().toString());
    }

    @Test
    public void aLuckyTeamPacketIsSharedOutToItsThreeMembersAndNoMore() throws Exception {
        MainActivity main = logInAs("alice", "alice123");
        ChatTeamActivity chat = openTeamFromTeams(main);
        withText(chat.findViewById(R.id.chatbar), "红包").performClick();
        RedpacketsTeamsendActivity send = next(chat, RedpacketsTeamsendActivity.class);
        View luck = tab(send, LuckRedpacketFragment.class);
        // A lucky packet of 9.00 split into three shares.
        type(luck.findViewById(R.id.et_redpacket_count), "3");
        type(luck.findViewById(R.id.et_redpacket_amount), "9.00");
        press(luck.findViewById(R.id.btn_redpacket_send));
        pay(send, "alice");
        // The server holds the packet for bob as a team message.
        await("packet sent", 10000, () -> server.pendingTeam(1002).stream().anyMatch(m -> m.type == MessageType.RED_PACKET_MSG.getCode()));

        for (String[] member : new String[][] {{"bob", "bob123"}, {"carol", "carol123"}}) {
            main = logInAs(member[0], member[1]);
            // the team's only message is the packet: the team is on the member's conversation list
            ChatTeamActivity memberChat = openConversation(main, ChatTeamActivity.class, ChatType.TEAM.getCode(), 5001);
            TeamRedPacketDetailsActivity got = tapRedPacket(memberChat, TeamRedPacketDetailsActivity.class);
            // Each member's share shows once its text starts with ¥.
            await(member[0] + "'s share", 10000, () -> ((TextView) got.findViewById(R.id.tv_num_rp)).getText().toString().startsWith("¥ "));
        }

        main = logInAs("alice", "alice123");
        chat = openConversation(main, ChatTeamActivity.class, ChatType.TEAM.getCode(), 5001);
        TeamRedPacketDetailsActivity details = tapRedPacket(chat, TeamRedPacketDetailsActivity.class);
        // The summary reads all three shares taken, 9.00 in total.
        awaitText(details.findViewById(R.id.tv_user_rp_remain_num), "已领取3/3个，共9.00元");
        ListView records = details.findViewById(R.id.lv_redpacket_records);
        assertEquals(3, records.getAdapter().getCount());
        // Shares are summed as BigDecimal, so the cents add up exactly. The best share is the
        // record whose title ends with the best-luck marker.
        java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
        int best = 0;
        for (int i = 0; i < 3; i++) {
            View row = records.getAdapter().getView(i, null, records);
            String detail = ((TextView) row.findViewById(android.R.id.text2)).getText().toString();
            sum = sum.add(new java.math.BigDecimal(detail.substring(detail.indexOf('¥') + 1)));
            if (((TextView) row.findViewById(android.R.id.text1)).getText().toString().endsWith("手气最佳")) best++;
        }
        assertEquals(new java.math.BigDecimal("9.00"), sum);
        // Exactly one share is marked best.
        assertEquals(1, best);

        // a fourth member's grab is refused: no share for dave, still three shares of 9.00
        main = logInAs("dave", "dave123");
        ChatTeamActivity daveChat = openConversation(main, ChatTeamActivity.class, ChatType.TEAM.getCode(), 5001);
        TeamRedPacketDetailsActivity refused = tapRedPacket(daveChat, TeamRedPacketDetailsActivity.class);
        awaitText(refused.findViewById(R.id.tv_user_rp_remain_num), "已领取3/3个，共9.00元");
        // Dave gets no amount, and the records stay at three.
        assertEquals("", ((TextView) refused.findViewById(R.id.tv_num_rp)).getText().toString());
        assertEquals(3, ((ListView) refused.findViewById(R.id.lv_redpacket_records)).getAdapter().getCount());
    }

    @Test
    public void amountsOverTwoHundredAShareAreRefusedAndTheTypedAmountStands() throws Exception {
        server.postChat(1002, 1001, MessageType.COMMON_CHAT_MSG.getCode(), "hi");
        MainActivity main = logInAs("alice", "alice123");
        ChatActivity chat = openConversation(main, com.obvovik.ttstorage.View.ChatActivity.class, ChatType.CONTACT.getCode(), 1002);
        withText(chat.findViewById(R.id.chatbar), "红包").performClick();
        RedpacketsPersendActivity send = next(chat, RedpacketsPersendActivity.class);
        // 200 is within the limit and enables the button; 250 disables it.
        type(send.findViewById(R.id.et_enter_value), "200");
        assertTrue(send.findViewById(R.id.button_redpersonsend).isEnabled());
        type(send.findViewById(R.id.et_enter_value), "250");
        assertFalse(send.findViewById(R.id.button_redpersonsend).isEnabled());
        // the greeting is no amount: the amount stays as typed
        type(send.findViewById(R.id.et_redpacket_content), "0.1234 for you");
        // Numbers in the greeting are not taken as the amount.
        assertEquals("250", ((EditText) send.findViewById(R.id.et_enter_value)).getText().toString());

        // The team chat is opened from the same main screen; the single-chat screens stay open.
        ChatTeamActivity team = openTeamFromTeams(main);
        withText(team.findViewById(R.id.chatbar), "红包").performClick();
        RedpacketsTeamsendActivity teamSend = next(team, RedpacketsTeamsendActivity.class);
        View average = tab(teamSend, AverageRedpacketFragment.class);
        type(average.findViewById(R.id.et_redpacket_count), "3");
        // 200 over three shares passes, while 700 over three is at least 233.33 a share and is
        // refused.
        type(average.findViewById(R.id.et_redpacket_amount), "200");
        assertTrue(average.findViewById(R.id.btn_redpacket_send).isEnabled());
        type(average.findViewById(R.id.et_redpacket_amount), "700");
        assertFalse(average.findViewById(R.id.btn_redpacket_send).isEnabled());

        // a page's success message whose object is no JSON sends nothing and leaves the screen open
        app.sendBroadcast(new Intent("com.obvovik.ttstorage.HYBIRD_MESSAGE_RECEIVED")
                .putExtra("module", "redpackage").putExtra("evt", "success").putExtra("obj", "{id"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(teamSend.isFinishing());
    }
}
