/*
 * Exercises the storage layer against a Robolectric application context. It covers saved log-in
 * accounts, and the per-user database that setUp creates, read back through the official-account,
 * message, contact, team and avatar stores. setUp sets the session user name before creating the
 * database, so every store in a test works on that one user's data. Most tests save a record
 * twice, or from several threads, and then check that one row results. They also check that
 * lookups of unknown ids return -1, a negative index or null.
 */
package com.obvovik.ttstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.obvovik.ttstorage.Base.OfficialItem;
import com.obvovik.ttstorage.Base.TeamItem;
import com.obvovik.ttstorage.Utils.DBHelper;
import com.obvovik.ttstorage.Utils.LoginInfoHelper;
import com.obvovik.ttstorage.cache.TeamStore;
import com.obvovik.ttstorage.cache.AvatarLoader;
import com.obvovik.ttstorage.cache.ContactDatabase;
import com.obvovik.ttstorage.cache.OfficialAccountDb;
import com.obvovik.ttstorage.constants.ContactRelation;
import com.obvovik.ttstorage.constants.ExtendedInfo;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.OfficialAccount;
import com.obvovik.ttstorage.constants.TeamInfo;
import com.obvovik.ttstorage.constants.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Accounts, and the user's database as DBHelper lays it out, read back through the stores. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    /**
     * Application context from Robolectric, fetched anew before each test; every store and helper
     * below is reached through it.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The session user is set before the database is created, so both refer to the same
        // account for every store used below.
        AppConfig.userSession.userName = "alice";
        DBHelper.createDB(context, "alice");
    }

    @Test
    public void accountsAreSavedOnceEachAndReadBack() {
        // Saving a name already present replaces its entry. After three saves over two names, two
        // accounts remain, the re-saved name now sits behind the other at index 1, and its token
        // is the latest one.
        LoginInfoHelper.save(context, "alice", "pw1");
        LoginInfoHelper.save(context, "bob", "pw2");
        LoginInfoHelper.save(context, "alice", "pw3");

        List<UserInfo> accounts = LoginInfoHelper.get(context);
        assertEquals(2, accounts.size());
        assertEquals("bob", accounts.get(0).name);
        assertEquals("pw3", LoginInfoHelper.getUserByName(context, "alice").passwordHash);

        // Removing one account leaves the other in place, and a lookup of the removed name returns
        // null.
        LoginInfoHelper.remove(context, "bob");
        assertNull(LoginInfoHelper.getUserByName(context, "bob"));
        assertEquals(1, LoginInfoHelper.get(context).size());

        LoginInfoHelper.save(context, "carol", "");                // no token: the entry ends with its separator
        assertEquals("", LoginInfoHelper.getUserByName(context, "carol").passwordHash);
        // The empty token must not disturb parsing of the neighbouring entry, whose token still
        // reads back unchanged.
        assertEquals("pw3", LoginInfoHelper.getUserByName(context, "alice").passwordHash);
    }

    @Test
    public void officialAccountsAreStoredOnceAndFound() throws Exception {
        OfficialAccount official = new OfficialAccount();
        official.oid = 7;
        official.type = 2;
        official.title = "News";
        OfficialAccountDb store = OfficialAccountDb.getInstance(context);
        // Saved twice with the same oid, yet takeAllOfficials returns one item; findOfficialId
        // returns the oid when present and -1 when absent.
        store.saveOfficial(official);
        store.saveOfficial(official);

        assertEquals(Integer.valueOf(7), store.findOfficialId(7));
        assertEquals(Integer.valueOf(-1), store.findOfficialId(8));
        assertEquals("News", store.loadOfficial(7).title);
        List<OfficialItem> all = store.takeAllOfficials();
        assertEquals(1, all.size());
        assertEquals(7, all.get(0).state.oid);
    }

    @Test
    public void anOfficialAccountsLatestMessageKeepsItsTime() {
        // A system message with a fixed millisecond time is saved under group 9001 and read back
        // as that group's latest; the assert checks that the Date survives the round trip.
        com.obvovik.ttstorage.Base.ChatMessage news = new com.obvovik.ttstorage.Base.ChatMessage();
        news.msgId = 41;
        news.groupId = 9001;
        news.time = new java.util.Date(1700000000000L);
        com.obvovik.ttstorage.chat.MessageStore store = com.obvovik.ttstorage.chat.MessageStore.getInstance(context);
        store.saveSysMessage(news);
        assertEquals(news.time, store.getLatestSysMessage(9001).time);
    }

    @Test
    public void contactsAreSavedOncePerUidAndFound() {
        ExtendedInfo bob = new ExtendedInfo();
        bob.userId = 1002;
        bob.userName = "bob";
        bob.nickName = "Bob Li";
        bob.relation = ContactRelation.BLACKLIST.getCode();
        ContactDatabase contacts = ContactDatabase.getInstance(context);
        // The second save with the same userId updates the stored contact, so the nickname read
        // back is the later one.
        contacts.saveUser(bob);
        bob.nickName = "Bobby";
        contacts.saveUser(bob);

        assertEquals("Bobby", contacts.findUser(1002).nickName);
        assertEquals("bob", contacts.findContactByAccount("bob").info.userName);
        assertEquals(ContactRelation.BLACKLIST.getCode(), contacts.getContactType(1002));
        // getUserIndex is positive for a stored uid and negative for an unknown one; findUser
        // returns null for the unknown one.
        assertTrue(contacts.getUserIndex(1002) > 0);
        assertTrue(contacts.getUserIndex(1003) < 0);
        assertNull(contacts.findUser(1003));
    }

    @Test
    public void aContactSavedByManyThreadsAtOnceHasOneRow() throws Exception {
        // log-in stores a sender from each offline message's thread while the contacts sync stores friends
        for (int uid = 2000; uid < 2050; uid++) {
            // A fresh user for each uid is shared by four threads that save it at once; 50 uids
            // with one row each must give exactly 50 rows.
            ExtendedInfo user = new ExtendedInfo();
            user.userId = uid;
            Thread[] savers = new Thread[4];
            for (int i = 0; i < savers.length; i++) {
                savers[i] = new Thread(() -> ContactDatabase.getInstance(context).saveUser(user));
                savers[i].start();
            }
            // Joining before the next uid keeps each race to the four saves of a single user.
            for (Thread saver : savers) saver.join();
        }
        // Counted straight from the table, so duplicate rows would show even where lookups return
        // only one of them.
        assertEquals(50, StandInTestBase.count("SELECT count(0) FROM [sl_friends]"));
    }

    @Test
    public void aTeamWithNoAvatarIsNotQueuedForOne() {
        TeamItem team = new TeamItem();
        team.settings.id = 5001;
        team.settings.icon = null;
        // With a null icon, queueTeam leaves the team still reported as needing an avatar.
        AvatarLoader.getInstance(context).queueTeam(team);
        assertTrue(AvatarLoader.getInstance(context).needsTeamAvatar(team));
    }

    @Test
    public void teamsAndTheirMembersAreSavedAndFound() {
        TeamInfo team = new TeamInfo();
        team.id = 5001;
        team.adminId = 1001;
        team.name = "Project Team";
        team.memberCount = 2;
        TeamStore teams = TeamStore.getInstance(context);
        teams.saveTeamInfo(team);
        // Member 1002 is added twice, yet getMembers lists two members. The stored count follows
        // saveTeamInfo's 2 plus adjustMemberCount's 1, giving 3, so it is kept apart from the
        // member rows.
        teams.addMember(5001, 1001);
        teams.addMember(5001, 1002);
        teams.addMember(5001, 1002);
        teams.adjustMemberCount(5001, 1);

        assertEquals("Project Team", teams.findTeam(5001).name);
        assertEquals(1001, teams.getTeamOwner(5001));
        assertEquals(3, teams.getMemberCount(5001));
        assertEquals(2, teams.getMembers(5001).size());
        // Removing a member, then the whole team, shrinks the list to one and then makes findTeam
        // return null.
        teams.removeMember(5001, 1002);
        assertEquals(1, teams.getMembers(5001).size());
        teams.deleteTeamInfo(5001);
        assertNull(teams.findTeam(5001));
    }
}
