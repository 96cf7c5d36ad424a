package com.obvovik.ttstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.ttstorage.Base.NewsListView;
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
import com.obvovik.ttstorage.View.UserTeamActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The chat screens, official accounts and team settings, used from a log-in against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatFlowTest extends StandInTestBase {

    MainActivity openMain() throws Exception {
        LoginActivity login = logInFully("alice", "alice123");
        await("friends stored", 5000, () -> count("SELECT count(0) FROM [sl_friends]") == 2);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /** Builds the screen that the activity started last, checking that it is the expected one. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Clicks the list row whose texts contain the given text. */
    static void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (MainFlowTest.texts(row).contains(text)) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no row with " + text);
    }

    static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) return found;
            }
        return null;
    }

    /** Types into the name/intro screen that the settings started for a result and hands the result back. */
    static void change(ChatRoomSettingActivity settings, int row, String text) {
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
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), "UTF-8");
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Test
    public void officialAccountOpensItsNewsItemAndAWebAccountItsUrl() throws Exception {
        server.postOfficial(9001, 0, "News", "<body><list><title>Item one</title><url>http://127.0.0.1/news/1</url></list></body>");
        MainActivity main = openMain();
        await("accounts and news stored", 10000, () -> count("SELECT count(0) FROM [sl_offical]") == 2
                && count("SELECT count(0) FROM [sl_sysmessage]") == 2);
        main.findViewById(R.id.main_officals).performClick();
        OfficalActivity accounts = next(main, OfficalActivity.class);
        ListView list = accounts.findViewById(R.id.publiclist);

        clickRow(list, "TT News");
        ChatOfficalActivity news = next(accounts, ChatOfficalActivity.class);
        ListView messages = news.findViewById(R.id.chatlist);
        NewsListView item = find(messages.getAdapter().getView(messages.getAdapter().getCount() - 1, null, messages), NewsListView.class);
        clickRow(item, "Item one");
        Intent page = shadowOf(news).getNextStartedActivity();
        assertEquals(MyWebBrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1/news/1?isapp=true&accountno=alice", page.getStringExtra("url"));

        clickRow(list, "TT Shop");
        Intent web = shadowOf(accounts).getNextStartedActivity();
        assertEquals(MyWebBrowserActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1/shop?isapp=true&accountno=alice", web.getStringExtra("url"));
    }

    @Test
    public void roomSettingsRenameKeepTheIntroRemoveAMemberAndDissolve() throws Exception {
        MainActivity main = openMain();
        await("team stored", 5000, () -> count("SELECT count(0) FROM [sl_team]") == 1);
        main.findViewById(R.id.main_teams).performClick();
        UserTeamActivity teams = next(main, UserTeamActivity.class);
        ListView created = teams.findViewById(R.id.list1_user_create_team);
        created.getAdapter().getView(0, null, created).performClick();
        ChatTeamActivity chat = next(teams, ChatTeamActivity.class);
        chat.findViewById(R.id.navmore).performClick();
        Intent open = shadowOf(chat).getNextStartedActivity();
        ChatRoomSettingActivity settings = Robolectric.buildActivity(ChatRoomSettingActivity.class, open).setup().get();
        TextView memberCount = settings.findViewById(R.id.tv_grouptotal);
        await("members", 5000, () -> "(3人)".contentEquals(memberCount.getText()));
        // members are stored with the relation they have: the user is no contact of their own
        assertEquals(0, count("SELECT count(0) FROM [sl_friends] WHERE [uid]=1001"));
        assertEquals(2, count("SELECT count(0) FROM [sl_friends] WHERE [groupid]=0"));

        change(settings, R.id.re_change_groupname, "Renamed Team");
        await("renamed", 5000, () -> teamOnServer(5001).contains("name=\"Renamed Team\""));
        change(settings, R.id.tv_group_present, "Our intro");
        await("intro", 5000, () -> teamOnServer(5001).contains("sign=\"Our intro\""));
        ChatRoomSettingActivity reopened = Robolectric.buildActivity(ChatRoomSettingActivity.class, open).setup().get();
        assertEquals("Our intro", ((TextView) reopened.findViewById(R.id.tv_group_present)).getText().toString());
        reopened.finish();

        AdapterView<?> grid = settings.findViewById(R.id.gridview);
        View remove = grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid);
        remove.findViewById(R.id.iv_avatar).performClick();
        DeleteTeamMemberActivity delete = next(settings, DeleteTeamMemberActivity.class);
        clickRow(delete.findViewById(R.id.select_deletemember_list), "Carol Zhang");
        delete.findViewById(R.id.btn_ok).performClick();
        await("removed", 5000, () -> teamOnServer(5001).contains("members=\"1001,1002\""));

        settings.findViewById(R.id.btn_exit_grp).performClick();
        ExitsTeamActivity exit = next(settings, ExitsTeamActivity.class);
        exit.findViewById(R.id.btn_exit_disband).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ok).performClick();
        await("dissolved", 10000, () -> teamOnServer(5001) == null);
        await("screens closed", 5000, () -> exit.isFinishing() && settings.isFinishing() && chat.isFinishing());
    }
}
