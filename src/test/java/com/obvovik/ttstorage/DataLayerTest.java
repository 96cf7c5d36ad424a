package com.obvovik.ttstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.obvovik.ttstorage.Base.CachedData;
import com.obvovik.ttstorage.Utils.DBHelper;
import com.obvovik.ttstorage.Utils.LoginInfoHelper;
import com.obvovik.ttstorage.cache.OfficialAccountDb;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.NetworkData;
import com.obvovik.ttstorage.constants.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Accounts, and the user's database as DBHelper lays it out, read back through the stores. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppConfig.userSession.userName = "alice";
        DBHelper.createDB(context, "alice");
    }

    @Test
    public void accountsAreSavedOnceEachAndReadBack() {
        LoginInfoHelper.save(context, "alice", "pw1");
        LoginInfoHelper.save(context, "bob", "pw2");
        LoginInfoHelper.save(context, "alice", "pw3");

        List<UserInfo> accounts = LoginInfoHelper.get(context);
        assertEquals(2, accounts.size());
        assertEquals("bob", accounts.get(0).name);
        assertEquals("pw3", LoginInfoHelper.getUserByName(context, "alice").title);

        LoginInfoHelper.remove(context, "bob");
        assertNull(LoginInfoHelper.getUserByName(context, "bob"));
        assertEquals(1, LoginInfoHelper.get(context).size());
    }

    @Test
    public void officialAccountsAreStoredOnceAndFound() throws Exception {
        NetworkData official = new NetworkData();
        official.oid = 7;
        official.type = 2;
        official.title = "News";
        OfficialAccountDb store = OfficialAccountDb.getInstance(context);
        store.saveOfficial(official);
        store.saveOfficial(official);

        assertEquals(Integer.valueOf(7), store.findOfficialId(7));
        assertEquals(Integer.valueOf(-1), store.findOfficialId(8));
        assertEquals("News", store.loadOfficial(7).title);
        List<CachedData> all = store.takeAllOfficials();
        assertEquals(1, all.size());
        assertEquals(7, all.get(0).state.oid);
    }
}
