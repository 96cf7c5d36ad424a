/*
 * Drives the chat, official-account and team-settings screens under Robolectric after a log-in,
 * and checks each action against what the server object records and what the local database holds.
 * Each test builds its first screen, then follows the activity that screen started through next,
 * so every later screen is created from the intent the app itself produced. Replies arrive
 * asynchronously, so checks poll with await or awaitInTime, and awaitInTime also advances the main
 * looper's clock so delayed posts fire. Picker, camera and editor results are handed back through
 * the shadow's receiveResult with the intent the activity asked with.
 */
package com.obvovik.ttstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.face.emoji.EmojiEditText;
import com.obvovik.ttstorage.Base.NewsListView;
import com.obvovik.ttstorage.View.ChatActivity;
import com.obvovik.ttstorage.View.ChangeTeamNameActivity;
import com.obvovik.ttstorage.View.ChatOfficalActivity;
import com.obvovik.ttstorage.View.ChatRoomSettingActivity;
import com.obvovik.ttstorage.View.ChatTeamActivity;
import com.obvovik.ttstorage.View.DeleteTeamMemberActivity;
import com.obvovik.ttstorage.View.ExitsTeamActivity;
import com.obvovik.ttstorage.View.LoginActivity;
import com.obvovik.ttstorage.View.MainActivity;
import com.obvovik.ttstorage.View.MyWebBrowserActivity;
import com.obvovik.ttstorage.View.OfficalActivity;
import com.obvovik.ttstorage.View.SelectNewTeamleaderActivity;
import com.obvovik.ttstorage.View.TeamMemberListActivity;
import com.obvovik.ttstorage.View.UserTeamActivity;
import com.obvovik.ttstorage.constants.ContactRelation;
import com.obvovik.ttstorage.constants.MessageType;
import com.obvovik.utils.Utils.TimeUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import stubserver.StandInServer;

/** The chat screens, official accounts and team settings, used from a log-in against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatFlowTest.Microphone.class)
public class ChatFlowTest extends StandInTestBase {

    /** The device's microphone: a recording leaves sound in its output file, as on a device. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Runs the parent stop first, then writes a fixed payload to the path the recorder was
         * given, so the voice send in the one-to-one test has file content to upload.
         */
        @Implementation
        @Override
        protected void stop() {
            super.stop();
            try {
                Files.write(Paths.get(getOutputPath()), "#!AMR\n voice".getBytes("UTF-8"));
            } catch (java.io.IOException e) {
                // stop declares no checked exception, so the IOException is rethrown unchecked and
                // fails the test that triggered it.
                throw new java.io.UncheckedIOException(e);
            }
        }
    }


    /**
     * The running test's name, which seedData reads to vary the seeded data per test; JUnit
     * requires a rule field to be public.
     */
    @Rule
    public TestName test = new TestName();

    /** A text-type official account, for the test that writes to one. */
    @Override
    String seedData(String seed) {
        // Only tests whose name starts with aTextOfficialAccount get the extra official account
        // line appended; all others get the seed unchanged. So that test expects three stored
        // accounts where the news test expects two.
        return test.getMethodName().startsWith("aTextOfficialAccount") ? seed + "\nofficial 9003 0 TT Help\n" : seed;
    }

    /** Builds the screen that the activity started last, checking that it is the expected one. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        // getNextStartedActivity takes the most recent start off the shadow's queue, so two calls
        // on one activity read two different starts; if nothing was started the intent is null and
        // the check fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building from the app's own intent passes its extras to onCreate, and setup drives the
        // screen through create, start and resume.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }



    /**
     * Sends one touch event with the given action at the view's origin; a press and release take
     * two calls.
     */
    static void touch(View v, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** The message types the stand-in holds from alice to bob, in order. */
    java.util.List<Integer> sentToBob() {
        // Keeps only the types of messages from 1001 to 1002, so the size counts the user's sends
        // and the order is the order the server stored them.
        return server.chatMessages().stream().filter(m -> m.from == 1001 && m.to == 1002).map(m -> m.type).collect(Collectors.toList());
    }

    /** As await, with the main looper's clock kept up with the time waited, so delayed posts run too. */
    static void awaitInTime(String what, long ms, java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms; each round advances the main looper by 20 ms before sleeping, so
        // delayed handlers become due at about wall-clock pace, and an AssertionError naming what
        // is thrown once the deadline passes.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    static String shown(ListView list) {
        String all = "";
        // Each row is built fresh with a null convert view, so rows not laid out on screen are
        // still included.
        for (int i = 0; i < list.getAdapter().getCount(); i++) all += texts(list.getAdapter().getView(i, null, list));
        return all;
    }


    /** Types into the name/intro screen that the settings started for a result and hands the result back. */
    static void change(ChatRoomSettingActivity settings, int row, String text) {
        // The row starts the editor for a result; the editor is built from that request, given the
        // text and saved, and its result code and data go back to the settings screen as a real
        // return would deliver them. Without receiveResult the settings screen never sees the new
        // value.
        settings.findViewById(row).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(settings).getNextStartedActivityForResult();
        ChangeTeamNameActivity edit = Robolectric.buildActivity(ChangeTeamNameActivity.class, asked.intent).setup().get();
        ((EditText) edit.findViewById(R.id.et_groupchang)).setText(text);
        edit.findViewById(R.id.button_changesave).performClick();
        shadowOf(settings).receiveResult(asked.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    /** The team as the stand-in's API gives it, null once it is gone. */
    String teamOnServer(int id) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.httpBase() + "api/teaminfo?teamid=" + id).openConnection();
            // Any status other than 200 is read as the team being gone, while I/O errors are
            // rethrown so a polling await fails instead of treating them as absence.
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) {
                // The body is returned as UTF-8 text; tests search it for attribute text such as
                // name="Renamed Team".
                return new String(in.readAllBytes(), "UTF-8");
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** 我的群 → the team the user created: its chat. */
    ChatTeamActivity openTeamChat() throws Exception {
        return openTeamChat(openMain());
    }

    ChatTeamActivity openTeamChat(MainActivity main) throws Exception {
        // Waits until exactly one team row is stored, so the created-teams list has a row 0 to
        // click.
        await("team stored", 5000, () -> count("SELECT count(0) FROM [sl_team]") == 1);
        main.findViewById(R.id.main_teams).performClick();
        UserTeamActivity teams = next(main, UserTeamActivity.class);
        ListView created = teams.findViewById(R.id.list1_user_create_team);
        // Row 0 is the only team counted above; clicking it opens that team's chat.
        created.getAdapter().getView(0, null, created).performClick();
        ChatTeamActivity chat = next(teams, ChatTeamActivity.class);
        return chat;
    }

    @Test
    public void oneToOneChatShowsHistoryAndOlderMessagesReceivesSendsEachKindAndDeletes() throws Exception {
        // Twelve old messages from 1002 to 1001 is more than one page, so the chat opens on the
        // newest ten and the other two load on scrolling up.
        for (int i = 1; i <= 12; i++) server.postChat(1002, 1001, MessageType.COMMON_CHAT_MSG.getCode(), "old " + i);
        MainActivity main = openMain();
        await("bob's conversation", 5000, () -> MainFlowTest.conversationWith(main, 1002) != null);
        clickRow(main.findViewById(R.id.main_chatlist), "Bob Li");
        ChatActivity chat = next(main, ChatActivity.class);
        ListView list = chat.findViewById(R.id.chatlist);
        assertEquals(10, list.getAdapter().getCount());
        long second = System.currentTimeMillis() / 1000;     // the live message comes a second later than the old ones
        while (System.currentTimeMillis() / 1000 == second) Thread.sleep(20);
        // Ten history rows plus this live one make the 11 awaited next.
        server.postChat(1002, 1001, MessageType.COMMON_CHAT_MSG.getCode(), "live one");
        await("live message shown", 5000, () -> list.getAdapter().getCount() == 11);

        list.setSelection(0);                    // scrolled to the top: the older page comes in, none twice
        // Lets the selection settle before the scroll listener is told the list stopped.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // The listener is called directly with the idle state, as a finished scroll would call it;
        // the two remaining old messages are added, so 10 + 1 + 2 = 13 rows, each once.
        chat.scrollListener.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(13, list.getAdapter().getCount());
        // The trailing space keeps "old 1" from matching inside "old 10", "old 11" or "old 12".
        for (int i = 1; i <= 12; i++) assertTrue(shown(list).contains("old " + i + " "));

        View bar = chat.findViewById(R.id.chatbar);
        find(bar, EmojiEditText.class).setText("hello bob");
        withText(bar, "发送").performClick();
        // Each send is checked by the server's count of messages to 1002 growing by one.
        await("text at bob", 5000, () -> sentToBob().size() == 1);

        withText(bar, "拍照").performClick();
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The camera answers with a 40×30 bitmap in the data extra, the thumbnail form of an
        // image-capture result.
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        await("photo at bob", 5000, () -> sentToBob().size() == 2);

        withText(bar, "相册").performClick();
        ShadowActivity.IntentForResult album = shadowOf(chat).getNextStartedActivityForResult();
        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The album answers with a file URI to a PNG written from the same bitmap.
        shadowOf(chat).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        await("album photo at bob", 5000, () -> sentToBob().size() == 3);

        View voice = withText(bar, "按住说话");
        touch(voice, MotionEvent.ACTION_DOWN);
        // The voice button is held for 1.1 s between press and release; the recorder shadow above
        // fills the file when recording stops.
        Thread.sleep(1100);
        touch(voice, MotionEvent.ACTION_UP);
        await("voice at bob", 5000, () -> sentToBob().size() == 4);

        withText(bar, "文件").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        File doc = new File(app.getCacheDir(), "report.txt");
        Files.write(doc.toPath(), "file body".getBytes("UTF-8"));
        // The file picker answers with a URI to a small text file whose body is checked on the
        // server below.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        await("file at bob", 5000, () -> sentToBob().size() == 5);
        // Camera and album photos share one type, so the five sends read text, photo, photo,
        // voice, file.
        assertEquals(java.util.Arrays.asList(MessageType.COMMON_CHAT_MSG.getCode(), MessageType.PHOTO_CHAT_MSG.getCode(),
                MessageType.PHOTO_CHAT_MSG.getCode(), MessageType.VOICE_CHAT_MSG.getCode(), MessageType.FILE_CHAT_MSG.getCode()), sentToBob());
        // The picked file's bytes reached the server's file store unchanged.
        assertTrue(server.files().values().stream().anyMatch(b -> new String(b).equals("file body")));

        // delete the text sent: long-press its bubble, then the menu's delete
        list.setSelection(13);
        // Runs the pending layout so the selected rows, including the sent text, have views to
        // long-press.
        shadowOf(Looper.getMainLooper()).idle();
        withText(list, "hello bob").performLongClick();
        // The long-press opens a popup window; its delete item is found in that window's content
        // view.
        View delete = shadowOf((android.app.Application) app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_delete_tv);
        // The delete item is driven by a raw press and release rather than performClick.
        touch(delete, MotionEvent.ACTION_DOWN);
        touch(delete, MotionEvent.ACTION_UP);
        assertEquals(0, count("SELECT count(0) FROM [sl_message] WHERE [content]='hello bob'"));
        // 13 earlier rows plus 5 sends is 18, less the deleted text gives 17.
        assertEquals(17, list.getAdapter().getCount());
    }

    @Test
    public void aContactChatShowsAVideoAsAFileAndKeepsToItsPeerWhileOthersWriteAndTeamsChange() throws Exception {
        // A video message whose content is JSON naming clip.mp4, with its size and file path.
        server.postChat(1002, 1001, MessageType.VIDEO_CHAT_MSG.getCode(), "{\"filename\":\"clip.mp4\",\"filesize\":2048,\"url\":\"files/9/clip.mp4\"}");
        MainActivity main = openMain();
        await("bob's conversation", 5000, () -> MainFlowTest.conversationWith(main, 1002) != null);
        clickRow(main.findViewById(R.id.main_chatlist), "Bob Li");
        ChatActivity chat = next(main, ChatActivity.class);
        ListView list = chat.findViewById(R.id.chatlist);
        // The video's file name appears in the list; the message argument prints the rows on
        // failure.
        assertTrue(shown(list), shown(list).contains("clip.mp4"));

        // carol writes while bob's chat is open: the read receipts name bob with bob's messages only
        StandInServer.ChatMsg carols = server.postChat(1003, 1001, MessageType.COMMON_CHAT_MSG.getCode(), "from carol");
        StandInServer.ChatMsg bobs = server.postChat(1002, 1001, MessageType.COMMON_CHAT_MSG.getCode(), "from bob");
        // The read receipt names 1002 as peer with that message's time and id, in the form "chat
        // 1001 1002 <time> <id>".
        await("bob's message read", 5000, () -> server.receipts().contains("chat 1001 1002 " + bobs.time + " " + bobs.id));
        // No receipt ends with the id of the 1003 message, so the open chat acknowledged only its
        // own peer's messages.
        assertTrue(server.receipts().toString(), server.receipts().stream().noneMatch(r -> r.endsWith(" " + carols.id)));

        // the team's leader changes and its chat goes back while bob's chat is open: bob's chat stays his
        ChatTeamActivity team = openTeamChat(main);
        team.findViewById(R.id.navmore).performClick();
        ChatRoomSettingActivity settings = next(team, ChatRoomSettingActivity.class);
        // Waits for the member total to show three before acting on the member list.
        await("members", 5000, () -> "(3人)".contentEquals(((TextView) settings.findViewById(R.id.tv_grouptotal)).getText()));
        settings.findViewById(R.id.re_select_new_groupleader).performClick();
        SelectNewTeamleaderActivity leader = next(settings, SelectNewTeamleaderActivity.class);
        clickRow(leader.findViewById(R.id.member_list), "Bob Li");
        // The leader change is confirmed in the dialog it raises.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ok).performClick();
        // Both the server's admin becoming 1002 and the picker finishing are awaited, so the
        // change is complete before going back.
        await("bob leads", 5000, () -> server.team(5001).adminId == 1002 && leader.isFinishing());
        team.findViewById(R.id.btnBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the team chat closes, the one-to-one chat still shows its own peer's title and is
        // still open.
        assertEquals("Bob Li", ((TextView) chat.findViewById(R.id.txtTitle)).getText().toString());
        assertTrue(!chat.isFinishing());
    }

    @Test
    public void aTeamChatWithNoMessagesYetPassesOverAnotherTeamsMessage() throws Exception {
        ChatTeamActivity chat = openTeamChat();
        // bob makes a team of his own with alice, as his client does, and writes there first
        new URL(server.httpBase() + "api/teamop?ac=bob&teamid=0&action=create&value=1001").openStream().close();
        // The first message goes to team 5002, not to the open team chat.
        teamMessageFromBob(5002, "in bob's team");
        // Waits until the app has broadcast a received team message, so the 5002 message was
        // handled before the next is sent.
        awaitInTime("bob's team message passed round", 5000, () -> shadowOf((android.app.Application) app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.obvovik.ttstorage.CHAT_TEAM_RECEIVED_ACTION".equals(i.getAction())));
        // Lets any delayed handling of that broadcast run before the second message arrives.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        teamMessageFromBob("then here");
        ListView list = chat.findViewById(R.id.chatlist);
        awaitInTime("bob's message shown", 5000, () -> shown(list).contains("then here"));
        // Only one row: the open chat, empty until now, took the second message and passed over
        // the 5002 one.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void teamChatSendsAndShowsAMembersMessageWithTheirName() throws Exception {
        ChatTeamActivity chat = openTeamChat();
        View bar = chat.findViewById(R.id.chatbar);
        find(bar, EmojiEditText.class).setText("hello team");
        withText(bar, "发送").performClick();
        // The send is checked by the server holding a team message from 1001 with that text.
        await("sent to the team", 5000, () -> server.teamMessages().stream().anyMatch(m -> m.from == 1001 && m.content.equals("hello team")));

        teamMessageFromBob("hi from bob");
        ListView list = chat.findViewById(R.id.chatlist);
        awaitInTime("bob's message shown", 5000, () -> shown(list).contains("hi from bob"));
        // A member's message is shown together with the sender's display name.
        assertTrue(shown(list), shown(list).contains("Bob Li"));
    }

    @Test
    public void aStrangersMessageNamesThemOnTheConversationListAndInTheNotification() throws Exception {
        LoginActivity login = logInFully("bob", "bob123");
        // The main screen is built from the intent the log-in screen started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // A message from 1003, who has no stored relation to 1002, so the app has to learn the
        // sender's name itself.
        server.postChat(1003, 1002, MessageType.COMMON_CHAT_MSG.getCode(), "hello stranger");
        await("named row", 5000, () -> MainFlowTest.conversationWith(main, 1003) != null
                && "Carol Zhang".equals(MainFlowTest.conversationWith(main, 1003).contact.info.nickName));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await("notification", 5000, () -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The notification text is the sender's account, a colon and the message content.
        assertEquals("carol:hello stranger", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // Reads the relation stored for 1003, which must be the stranger code.
        assertEquals(ContactRelation.STRANGER.getCode(), count("SELECT [groupid] FROM [sl_friends] WHERE [uid]=1003"));
    }

    @Test
    public void officialAccountOpensItsNewsItemAndAWebAccountItsUrl() throws Exception {
        // A news item whose body lists one entry with its title and URL.
        server.postOfficial(9001, 0, "News", "<body><list><title>Item one</title><url>http://127.0.0.1/news/1</url></list></body>");
        MainActivity main = openMain();
        // Waits for two accounts and two system messages stored, the seeded ones plus the one
        // posted above.
        await("accounts and news stored", 10000, () -> count("SELECT count(0) FROM [sl_offical]") == 2
                && count("SELECT count(0) FROM [sl_sysmessage]") == 2);
        main.findViewById(R.id.main_officals).performClick();
        OfficalActivity accounts = next(main, OfficalActivity.class);
        ListView list = accounts.findViewById(R.id.publiclist);

        clickRow(list, "TT News");
        ChatOfficalActivity news = next(accounts, ChatOfficalActivity.class);
        ListView messages = news.findViewById(R.id.chatlist);
        // The last row is the newest message, the one just posted.
        NewsListView item = find(messages.getAdapter().getView(messages.getAdapter().getCount() - 1, null, messages), NewsListView.class);
        clickRow(item, "Item one");
        Intent page = shadowOf(news).getNextStartedActivity();
        assertEquals(MyWebBrowserActivity.class.getName(), page.getComponent().getClassName());
        // The item's URL opens with the app's query appended: .../news/1 becomes
        // .../news/1?isapp=true&accountno=alice.
        assertEquals("http://127.0.0.1/news/1?isapp=true&accountno=alice", page.getStringExtra("url"));
        // a new source is what the item shows and opens
        item.setDataSource("<body><list><title>Item two</title><url>http://127.0.0.1/news/2</url></list></body>");
        clickRow(item, "Item two");
        assertEquals("http://127.0.0.1/news/2?isapp=true&accountno=alice", shadowOf(news).getNextStartedActivity().getStringExtra("url"));

        // A web account opens its own URL straight from the account list, with the same query
        // appended.
        clickRow(list, "TT Shop");
        Intent web = shadowOf(accounts).getNextStartedActivity();
        assertEquals(MyWebBrowserActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1/shop?isapp=true&accountno=alice", web.getStringExtra("url"));
    }

    @Test
    public void aTextOfficialAccountShowsTheFacesInTheUsersOwnText() throws Exception {
        MainActivity main = openMain();
        // Three accounts, counting the extra one seedData adds for this test.
        await("accounts stored", 10000, () -> count("SELECT count(0) FROM [sl_offical]") == 3);
        main.findViewById(R.id.main_officals).performClick();
        OfficalActivity accounts = next(main, OfficalActivity.class);
        clickRow(accounts.findViewById(R.id.publiclist), "TT Help");
        ChatOfficalActivity help = next(accounts, ChatOfficalActivity.class);
        View bar = help.findViewById(R.id.chatbar);
        // Text with a face code, which the bubble is expected to render as an image.
        find(bar, EmojiEditText.class).setText("hi [微笑]");
        withText(bar, "发送").performClick();
        ListView list = help.findViewById(R.id.chatlist);
        // the user's text, before the account's fixed answer
        TextView own = list.getAdapter().getView(list.getAdapter().getCount() - 2, null, list).findViewById(R.id.tv_chatcontent);
        CharSequence text = own.getText();
        // Exactly one ImageSpan means the single face code became one image in the user's own
        // text.
        assertTrue(text.toString(), text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length == 1);
    }

    @Test
    public void roomSettingsRenameKeepTheIntroRemoveAMemberAndDissolve() throws Exception {
        ChatTeamActivity chat = openTeamChat();
        chat.findViewById(R.id.navmore).performClick();
        Intent open = shadowOf(chat).getNextStartedActivity();
        // Built from the kept intent rather than through next, so the same intent can reopen the
        // screen later.
        ChatRoomSettingActivity settings = Robolectric.buildActivity(ChatRoomSettingActivity.class, open).setup().get();
        TextView memberCount = settings.findViewById(R.id.tv_grouptotal);
        await("members", 5000, () -> "(3人)".contentEquals(memberCount.getText()));
        assertTrue(((android.widget.ImageView) settings.findViewById(R.id.iv_avatar_qr_code)).getDrawable() != null);
        // With no intro set, the field shows its default prompt text.
        assertEquals("点击这里可以设置群介绍", ((TextView) settings.findViewById(R.id.tv_group_present)).getText().toString());
        // every member is stored with the relation they have: the user is no friend of their own
        assertEquals(ContactRelation.STRANGER.getCode(), count("SELECT [groupid] FROM [sl_friends] WHERE [uid]=1001"));
        // The two other members are stored as friends.
        assertEquals(2, count("SELECT count(0) FROM [sl_friends] WHERE [groupid]=" + ContactRelation.FRIEND.getCode()));
        settings.findViewById(R.id.iv_arrow).performClick();
        ListView members = next(settings, TeamMemberListActivity.class).findViewById(R.id.member_list);
        // The member list's first row is the signed-in user.
        assertTrue(texts(members.getAdapter().getView(0, null, members)).contains("Alice Wang"));

        change(settings, R.id.re_change_groupname, "Renamed Team");
        // Each change is checked on the server's team info, not just on screen.
        await("renamed", 5000, () -> teamOnServer(5001).contains("name=\"Renamed Team\""));
        change(settings, R.id.tv_group_present, "Our intro");
        await("intro", 5000, () -> teamOnServer(5001).contains("sign=\"Our intro\""));
        // the screen shows the server's answer in the step that stores it, which the reopened screen reads
        TextView intro = settings.findViewById(R.id.tv_group_present);
        await("intro stored", 5000, () -> "Our intro".contentEquals(intro.getText()));
        // A second screen from the same intent shows the stored intro, which proves the value was
        // saved and not only displayed.
        ChatRoomSettingActivity reopened = Robolectric.buildActivity(ChatRoomSettingActivity.class, open).setup().get();
        assertEquals("Our intro", ((TextView) reopened.findViewById(R.id.tv_group_present)).getText().toString());
        reopened.finish();
        Robolectric.buildActivity(ChatRoomSettingActivity.class).setup().destroy();   // no team given: it closes all the same

        AdapterView<?> grid = settings.findViewById(R.id.gridview);
        // The last grid cell is the remove-member entry.
        View remove = grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid);
        remove.findViewById(R.id.iv_avatar).performClick();
        DeleteTeamMemberActivity delete = next(settings, DeleteTeamMemberActivity.class);
        clickRow(delete.findViewById(R.id.select_deletemember_list), "Carol Zhang");
        delete.findViewById(R.id.btn_ok).performClick();
        // After removing 1003 the server's member list holds 1001 and 1002 only.
        await("removed", 5000, () -> teamOnServer(5001).contains("members=\"1001,1002\""));

        settings.findViewById(R.id.btn_exit_grp).performClick();
        ExitsTeamActivity exit = next(settings, ExitsTeamActivity.class);
        exit.findViewById(R.id.btn_exit_disband).performClick();
        // Disbanding asks for confirmation in a dialog.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ok).performClick();
        await("dissolved", 10000, () -> teamOnServer(5001) == null);
        // Dissolving closes the exit screen, the settings and the team chat together.
        await("screens closed", 5000, () -> exit.isFinishing() && settings.isFinishing() && chat.isFinishing());
    }
}
