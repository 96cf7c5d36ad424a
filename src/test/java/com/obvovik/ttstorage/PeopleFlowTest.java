/*
 * Drives the app's people and team screens under Robolectric after a log-in, and checks each
 * outcome on the screen, on the server and in the local database. openMain logs alice in and waits
 * until her friends and team members are stored. It then builds the main screen from the intent
 * the log-in started and keeps its controller in main. Every later screen is reached by a click
 * followed by opened, which builds whatever activity the application started last, so each click
 * must be followed by opened in the order the screens were started. draw turns grid cells into
 * touch events on the gesture pad, and await polls with a timeout because server replies arrive on
 * other threads.
 */
package com.obvovik.ttstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.Base.FXAlertDialog;
import com.obvovik.ttstorage.View.AboutTTActivity;
import com.obvovik.ttstorage.View.AvatarPreviewActivity;
import com.obvovik.ttstorage.View.ChatActivity;
import com.obvovik.ttstorage.View.ChatRoomSettingActivity;
import com.obvovik.ttstorage.View.ChatTeamActivity;
import com.obvovik.ttstorage.View.CheckoutGestureLockActivity;
import com.obvovik.ttstorage.View.CreatChatRoomActivity;
import com.obvovik.ttstorage.View.DeleteTeamMemberActivity;
import com.obvovik.ttstorage.View.LoginActivity;
import com.obvovik.ttstorage.View.MainActivity;
import com.obvovik.ttstorage.View.MyUserInfoActivity;
import com.obvovik.ttstorage.View.MyWebBrowserActivity;
import com.obvovik.ttstorage.View.ProfileActivity;
import com.obvovik.ttstorage.View.ProfileAvatarPrevActivity;
import com.obvovik.ttstorage.View.SetGestureLockActivity;
import com.obvovik.ttstorage.View.SettingActivity;
import com.obvovik.ttstorage.View.UserTeamActivity;
import com.obvovik.ttstorage.cache.ContactDatabase;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ContactRelation;
import com.obvovik.ttstorage.constants.MessageType;
import com.obvovik.utils.Utils.FileUtils;
import com.obvovik.utils.Utils.GestureLockView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StandInServer;

/** Profile, my info, settings, the gesture lock and teams, from a log-in against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PeopleFlowTest extends StandInTestBase {
    /**
     * Set only by openMain; deletedFriendLeavesTheContactsTab pauses and resumes it around the
     * delete.
     */
    ActivityController<MainActivity> main;

    /** The seed data with a fourth user, dave, who is nobody's friend, and bob's team 读书会 with alice in it. */
    @Override
    String seedData(String seed) {
        // Appends two lines to the seed: the team line names 1002 (bob) as owner and lists
        // 1001,1002 as members. The leading newline keeps the added lines apart even if the seed
        // does not end with one.
        return seed + "\nuser 1004 dave dave123 13800000004 Dave Zhao\nteam 5002 1002 1001,1002 读书会\n";
    }

    @Override
    MainActivity openMain() throws Exception {
        LoginActivity login = logInFully("alice", "alice123");
        // Friends and team rows are filled in by the log-in's background sync: two friends (bob
        // and carol) and three members of team 5001. Waiting for both counts keeps the screens
        // from reading a half-filled database.
        await("friends stored", 5000, () -> count("SELECT count(0) FROM [sl_friends]") == 2);
        await("team stored", 5000, () -> count("SELECT count(0) FROM [sl_team_user] WHERE [teamid]=5001") == 3);
        // Built from the intent the log-in screen started, so the main screen gets the same extras
        // it gets in the app.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        return main.get();
    }

    /** The screen that the last action started, as Android would build it. */
    static <T extends Activity> ActivityController<T> openedScreen(Class<T> screen) {
        // Reads the application's queue of started intents, whichever screen made the call. Each
        // read takes one intent off the queue, so successive calls return successive starts.
        Intent next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails with both class names if another screen was started; if nothing was started, next
        // is null and the test fails here.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup();
    }

    static <T extends Activity> T opened(Class<T> screen) {
        return openedScreen(screen).get();
    }

    static ListView contactsList(MainActivity main) {
        main.findViewById(R.id.main_tab_contacts).performClick();
        // Relies on the contacts fragment being the first fragment after the tab click and on its
        // root view being the ListView.
        return (ListView) main.getSupportFragmentManager().getFragments().get(0).getView();
    }

    ProfileActivity bobsProfile(MainActivity main) {
        clickRow(contactsList(main), "Bob Li");
        return opened(ProfileActivity.class);
    }

    /** Draws a pattern through the points (0-8, row by row) as a finger would. */
    static void draw(GestureLockView view, int... points) {
        long t = SystemClock.uptimeMillis();
        // The pad is treated as a centred 3x3 grid on its shorter side. For a 900x600 view, cell
        // is 200, left is 150 and top is 0, so point 5 (column 2, row 1) lands at x=650, y=300.
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        float left = (view.getWidth() - 3 * cell) / 2, top = (view.getHeight() - 3 * cell) / 2;
        for (int i = 0; i < points.length; i++) {
            float x = left + (points[i] % 3 + 0.5f) * cell, y = top + (points[i] / 3 + 0.5f) * cell;
            // The first point is a press and every later point a move; all events share one
            // timestamp, so the pattern takes no time.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            // The lift comes at the last point and ends the pattern; a single point gives a press
            // then a lift.
            if (i == points.length - 1) view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    @Test
    public void blacklistedFriendsMessagesAreKeptOut() throws Exception {
        ProfileActivity profile = bobsProfile(openMain());
        profile.findViewById(R.id.profilerelation).performClick();
        // Picks the third entry of the relation chooser; the label checked next shows which
        // relation it set.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("黑名单", ((TextView) profile.findViewById(R.id.tv_profilerelation_name)).getText().toString());
        await("server unfriends", 5000, () -> !server.friends(1001).contains(1002));
        // The blacklist is recorded locally as the contact's type, not only on the server.
        assertEquals(ContactRelation.BLACKLIST.getCode(), ContactDatabase.getInstance(app).getContactType(1002));
        StandInServer.ChatMsg m = server.postChat(1002, 1001, MessageType.COMMON_CHAT_MSG.getCode(), "let me in");
        await("delivered", 5000, () -> m.delivered);
        // Waits until the app has broadcast that a chat arrived, so the message has been handled.
        // Without this wait, the zero count below could only mean that handling had not run yet.
        await("handled", 5000, () -> shadowOf((android.app.Application) app).getBroadcastIntents().stream()
                .anyMatch(i -> ttapplication.ACTION_CHAT_RECEIVED.equals(i.getAction())));
        assertEquals(0, count("SELECT count(0) FROM [sl_message] WHERE [content]='let me in'"));
    }

    @Test
    public void deletedFriendLeavesTheContactsTab() throws Exception {
        MainActivity home = openMain();
        ProfileActivity profile = bobsProfile(home);
        // The main screen is paused during the delete and resumed after it, so the contacts tab is
        // read after its resume has run.
        main.pause();
        profile.findViewById(R.id.btn_del).performClick();
        await("profile closed", 5000, profile::isFinishing);
        assertFalse(server.friends(1001).contains(1002));
        main.resume();
        ListView list = contactsList(home);
        // Of the two seeded friends, only carol remains.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("Carol Zhang"));
    }

    @Test
    public void strangerFromHisCodeIsAdded() throws Exception {
        MainActivity home = openMain();
        home.findViewById(R.id.main_scan).performClick();
        // The scan button starts a picker for a result; the test answers it with an image file
        // instead of a camera.
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        // The code's URL carries dave's id 1004 in its parameters, so decoding it leads to his
        // profile.
        Bitmap code = com.obvovik.thirdpart.qrcode.QrcodeUtils.encodeQrCode(AppConfig.qrCodeUrl + "?a=0&v=1004&m=1004", 300, 300, null, null);
        File png = new File(app.getCacheDir(), "dave.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            code.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returning the file's URI as the picker's result makes the main screen decode the image
        // and open the profile it names.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        ActivityController<ProfileActivity> profile = openedScreen(ProfileActivity.class);
        TextView name = profile.get().findViewById(R.id.txtprofilename);
        // The name is filled in only after the server answers, so it is polled rather than read at
        // once.
        await("dave's data", 5000, () -> "Dave Zhao".equals(name.getText().toString()));
        profile.get().findViewById(R.id.btn_add).performClick();
        // Adding finishes the profile at once, without waiting for the server.
        assertTrue(profile.get().isFinishing());
        profile.pause().stop().destroy();
        await("friends on the server", 5000, () -> server.friends(1001).contains(1004));
        // The add opens a chat whose withitem extra names dave, and the local contact type becomes
        // friend.
        ChatActivity chat = opened(ChatActivity.class);
        assertEquals(1004, ((ChatItem) chat.getIntent().getSerializableExtra("withitem")).contact.info.userId);
        assertEquals(ContactRelation.FRIEND.getCode(), ContactDatabase.getInstance(app).getContactType(1004));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does: what is no image gives no bitmap
    public void anAvatarThatIsNoImageIsNotKeptAsTheCachedAvatar() throws Exception {
        // Bob's avatar URL points at a zip file on the server, so the download returns bytes that
        // are not an image.
        server.user(1002).icon = server.httpBase() + "webapp/webapp.zip";
        bobsProfile(openMain()).findViewById(R.id.profileimgFace).performClick();
        opened(ProfileAvatarPrevActivity.class);
        // Joins every live downloader thread, up to 10 s each, so the download has ended before
        // the file check.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof ProfileAvatarPrevActivity.AvatarDownloader) t.join(10000);
        // The cached avatar path built from "bob" and "webapp" must not exist: a download that
        // gives no bitmap is not saved.
        assertFalse(new File(FileUtils.getContactAvatarPath("bob", "webapp")).exists());
    }

    @Test
    public void newAvatarFromTheAlbumReachesTheServer() throws Exception {
        openMain().findViewById(R.id.main_myinfo).performClick();
        MyUserInfoActivity info = opened(MyUserInfoActivity.class);
        info.findViewById(R.id.re_changeemail).performClick();
        // The change-mail row opens a web screen on the change-mail page with the Android
        // parameter appended.
        assertEquals(AppConfig.changeMailPagePath + "?" + AppConfig.androidParam,
                shadowOf(info).getNextStartedActivity().getStringExtra("url"));
        info.findViewById(R.id.re_avatar).performClick();
        AvatarPreviewActivity preview = opened(AvatarPreviewActivity.class);
        preview.findViewById(R.id.navmore).performClick();
        android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Menu item 2 is the album choice; the click goes straight to the menu's listener.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(2));
        Intent album = shadowOf(preview).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        // A content URI stands for the chosen photo; the preview answers by starting a crop for a
        // result.
        shadowOf(preview).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/photo/1")));
        Intent crop = shadowOf(preview).getNextStartedActivityForResult().intent;
        // No crop app runs, so the test writes a 48x48 solid JPEG to tempphoto.jpg, the file the
        // preview reads once the crop returns.
        Bitmap photo = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(FileUtils.tempFilePath("tempphoto.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The crop result carries no data, so the image must come from the temp file.
        shadowOf(preview).receiveResult(crop, Activity.RESULT_OK, null);
        await("icon on the server", 5000, () -> !server.user(1001).icon.isEmpty());
        // The upload is stored on the server under a name ending in user1001.png, and the server
        // then sets alice's icon.
        assertTrue(server.files().keySet().stream().anyMatch(f -> f.endsWith("/user1001.png")));
        // The avatar is also kept locally under alice's login name.
        await("saved locally", 5000, () -> new File(FileUtils.getFilePath(FileUtils.avatarDir, "alice")).exists());
    }

    @Test
    public void savePasswordOffLeavesThePasswordOutAfterARestart() throws Exception {
        openMain().findViewById(R.id.main_settings).performClick();
        SettingActivity settings = opened(SettingActivity.class);
        settings.findViewById(R.id.rl_AboutTT).performClick();
        assertEquals("版本 1.0", ((TextView) opened(AboutTTActivity.class).findViewById(R.id.tv_version)).getText().toString());
        // Turns saving the password off.
        settings.findViewById(R.id.tgbtnSavePass).performClick();
        // The process dies; the saved account and the settings stay. Its poll dies with it.
        endSession();
        // A log-in screen built with no intent, as at a fresh start of the app.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("alice", ((EditText) login.findViewById(R.id.login_account)).getText().toString());
        // The account is kept but the password field stays empty, and the log-in screen does not
        // finish on its own.
        assertEquals("", ((EditText) login.findViewById(R.id.login_password)).getText().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void gestureLockIsSetOnTheWayToTheWalletThenUnlocksIt() throws Exception {
        MainActivity home = openMain();
        home.findViewById(R.id.main_settings).performClick();
        // Turns the gesture lock on; no pattern is set yet.
        opened(SettingActivity.class).findViewById(R.id.tgbtnOpenGestrue).performClick();
        // With the lock on and no pattern, the wallet first asks for a new pattern.
        home.findViewById(R.id.main_wallet).performClick();
        SetGestureLockActivity set = opened(SetGestureLockActivity.class);
        GestureLockView pad = set.findViewById(R.id.gestureLockView);
        TextView tip = set.findViewById(R.id.gv_textview);
        // Two points are too few: the tip asks for at least four.
        draw(pad, 0, 1);
        assertEquals("绘制的个数不能低于4个", tip.getText().toString());
        draw(pad, 0, 1, 2, 5);
        assertEquals("请再次绘制手势密码", tip.getText().toString());
        draw(pad, 0, 1, 2, 5);
        assertTrue(set.isFinishing());
        assertEquals(AppConfig.walletPagePath, opened(MyWebBrowserActivity.class).getIntent().getStringExtra("url"));

        // The pattern is now set, so the wallet asks to check it.
        home.findViewById(R.id.main_wallet).performClick();
        CheckoutGestureLockActivity lock = opened(CheckoutGestureLockActivity.class);
        pad = lock.findViewById(R.id.gestureLockView);
        // The left column plus the bottom middle cell is wrong and counts one failure; the right
        // pattern then opens the wallet.
        draw(pad, 0, 3, 6, 7);
        assertEquals("密码错误1次", ((TextView) lock.findViewById(R.id.textview)).getText().toString());
        draw(pad, 0, 1, 2, 5);
        assertEquals(AppConfig.walletPagePath, opened(MyWebBrowserActivity.class).getIntent().getStringExtra("url"));
    }

    @Test
    public void wrongPasswordKeepsTheGestureLockOn() throws Exception {
        openMain().findViewById(R.id.main_settings).performClick();
        SettingActivity settings = opened(SettingActivity.class);
        android.widget.ToggleButton toggle = settings.findViewById(R.id.tgbtnOpenGestrue);
        // The first click turns the lock on; the second asks for the account password before
        // turning it off.
        toggle.performClick();
        toggle.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.dialg_input_edit)).setText("not-my-password");
        ask.findViewById(R.id.btn_ok).performClick();
        // A wrong password opens the alert screen.
        FXAlertDialog box = opened(FXAlertDialog.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main thread, so the box can finish after its button is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(box.isFinishing());
        assertTrue(toggle.isChecked());
        // The toggle and the saved setting both stay on.
        assertTrue(AppConfig.settings.gestureLock);
    }

    @Test
    public void teamIsCreatedWithTwoFriends() throws Exception {
        openMain().findViewById(R.id.main_teams).performClick();
        opened(UserTeamActivity.class).findViewById(R.id.rl_add_create).performClick();
        CreatChatRoomActivity pick = opened(CreatChatRoomActivity.class);
        ListView friends = pick.findViewById(R.id.member_list);
        clickRow(friends, "Bob Li");
        clickRow(friends, "Carol Zhang");
        pick.findViewById(R.id.btn_ok).performClick();
        // The picker finishes only after the server has created the team, so the finish is polled.
        await("chat opened", 5000, pick::isFinishing);
        ChatItem item = (ChatItem) opened(ChatTeamActivity.class).getIntent().getSerializableExtra("withitem");
        StandInServer.Team team = server.team(item.team.settings.id);
        assertEquals(1001, team.adminId);
        // The members are the creator plus both chosen friends, and alice is the admin.
        assertEquals(java.util.Set.of(1001, 1002, 1003), team.members);
        assertEquals(3, count("SELECT count(0) FROM [sl_team_user] WHERE [teamid]=" + team.id));
    }

    @Test
    public void ownerRemovesAMember() throws Exception {
        openMain().findViewById(R.id.main_teams).performClick();
        UserTeamActivity teams = opened(UserTeamActivity.class);
        // Project Team (5001) is in alice's own-teams list because she is its owner.
        clickRow(teams.findViewById(R.id.list1_user_create_team), "Project Team");
        opened(ChatTeamActivity.class).findViewById(R.id.navmore).performClick();
        ChatRoomSettingActivity roomSettings = opened(ChatRoomSettingActivity.class);
        android.widget.GridView grid = roomSettings.findViewById(R.id.gridview);
        // The member grid gets its adapter only after the members load.
        await("members shown", 5000, () -> grid.getAdapter() != null);
        // The last cell of the grid is the remove cell; tapping its avatar opens the removal list.
        View minus = grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid);
        minus.findViewById(R.id.iv_avatar).performClick();
        DeleteTeamMemberActivity remove = opened(DeleteTeamMemberActivity.class);
        clickRow(remove.findViewById(R.id.select_deletemember_list), "Bob Li");
        remove.findViewById(R.id.btn_ok).performClick();
        await("removed", 5000, remove::isFinishing);
        assertEquals(java.util.Set.of(1001, 1003), server.team(5001).members);
        // Bob is gone from the server's members and from the local member rows.
        assertEquals(0, count("SELECT count(0) FROM [sl_team_user] WHERE [teamid]=5001 AND [uid]=1002"));
    }

    @Test
    public void aMemberFindsTheTeamSheJoinedUntilSheLeavesIt() throws Exception {
        LoginActivity login = logInFully("carol", "carol123");
        // Carol's sync stores team 5001, which she is a member of but did not create.
        await("team stored", 5000, () -> count("SELECT count(0) FROM [sl_team] WHERE [teamid]=5001") == 1);
        Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get()
                .findViewById(R.id.main_teams).performClick();
        UserTeamActivity teams = opened(UserTeamActivity.class);
        // The no-teams placeholder is hidden because she has a team.
        assertEquals(View.GONE, teams.findViewById(R.id.rl_noadd_nocreate).getVisibility());
        EditText search = teams.findViewById(R.id.searchEditText_team);
        ListView found = teams.findViewById(R.id.list1_user_create_team);
        search.setText("Project");
        // A search shows the own-teams section with the match; clearing it hides the section
        // again, since carol created no team.
        assertEquals(View.VISIBLE, teams.findViewById(R.id.ll_user_create_team).getVisibility());
        assertEquals(1, found.getAdapter().getCount());
        search.setText("");
        assertEquals(View.GONE, teams.findViewById(R.id.ll_user_create_team).getVisibility());
        clickRow(teams.findViewById(R.id.list2_user_add_team), "Project Team");
        opened(ChatTeamActivity.class).findViewById(R.id.navmore).performClick();
        ChatRoomSettingActivity settings = opened(ChatRoomSettingActivity.class);
        settings.findViewById(R.id.btn_exit_grp).performClick();
        // Confirms leaving in the exit dialog.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ok).performClick();
        await("left the team", 5000, settings::isFinishing);
        search.setText("Project");
        // After leaving, searching again finds nothing.
        assertEquals(0, found.getAdapter().getCount());
    }

    @Test
    public void aTeamAvatarThatNeverComesHoldsUpNoScreen() throws Exception {
        // done is released when the test ends. asked is set once the app connects, and outwaited
        // becomes true if the socket thread waited 8 s with the test still running.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.atomic.AtomicBoolean asked = new java.util.concurrent.atomic.AtomicBoolean();
        java.util.concurrent.atomic.AtomicBoolean outwaited = new java.util.concurrent.atomic.AtomicBoolean();
        // Port 0 takes any free port.
        try (java.net.ServerSocket avatars = new java.net.ServerSocket(0)) {
            new Thread(() -> {
                // The thread takes over the server socket and closes it when it ends. accept
                // blocks until the app asks for the avatar, and no reply is ever written, so the
                // app's read stays pending.
                try (java.net.ServerSocket open = avatars; java.net.Socket call = avatars.accept()) {     // takes the call, never answers
                    asked.set(true);
                    outwaited.set(!done.await(8, java.util.concurrent.TimeUnit.SECONDS));
                } catch (Exception e) {
                    // the test has ended
                }
            }).start();
            synchronized (server) {
                // Team 5001's icon now points at the socket that never answers.
                server.team(5001).icon = "http://127.0.0.1:" + avatars.getLocalPort() + "/team.png";
            }
            openMain().findViewById(R.id.main_teams).performClick();
            clickRow(opened(UserTeamActivity.class).findViewById(R.id.list1_user_create_team), "Project Team");
            ChatTeamActivity chat = opened(ChatTeamActivity.class);
            chat.findViewById(R.id.navmore).performClick();
            opened(ChatRoomSettingActivity.class);
            await("avatar asked for", 5000, asked::get);
            // A second settings screen must still load its members while the first avatar request
            // hangs.
            chat.findViewById(R.id.navmore).performClick();
            android.widget.GridView grid = opened(ChatRoomSettingActivity.class).findViewById(R.id.gridview);
            // The 15 s wait is longer than the socket's 8 s, so the outwaited check below decides
            // the test.
            await("members shown again", 15000, () -> grid.getAdapter() != null);
            assertFalse(outwaited.get());
            // Lets the socket thread end and close both sockets.
            done.countDown();
        }
    }

    @Test
    public void myTeamsAreFoundByPinyinAndTheExitScreenCountsTheOwnerOnce() throws Exception {
        MainActivity home = openMain();
        // Bob's team 5002 must be stored before the search can find it.
        await("bob's team stored", 5000, () -> count("SELECT count(0) FROM [sl_team] WHERE [teamid]=5002") == 1);
        home.findViewById(R.id.main_teams).performClick();
        UserTeamActivity teams = opened(UserTeamActivity.class);
        ListView shown = teams.findViewById(R.id.list1_user_create_team);
        ((EditText) teams.findViewById(R.id.searchEditText_team)).setText("DuShu");
        assertEquals(1, shown.getAdapter().getCount());
        assertTrue(texts(shown.getAdapter().getView(0, null, shown)).contains("读书会"));
        ((EditText) teams.findViewById(R.id.searchEditText_team)).setText("");
        // With no search, the own-teams list shows only Project Team; 读书会 belongs to bob.
        assertEquals(1, shown.getAdapter().getCount());
        clickRow(shown, "Project Team");
        opened(ChatTeamActivity.class).findViewById(R.id.navmore).performClick();
        opened(ChatRoomSettingActivity.class).findViewById(R.id.btn_exit_grp).performClick();
        // The exit screen shows three for team 5001's three members; the owner, also a member, is
        // counted once.
        assertEquals("(3人)", ((TextView) opened(com.obvovik.ttstorage.View.ExitsTeamActivity.class).findViewById(R.id.tv_grouptotal)).getText().toString());
    }
}
