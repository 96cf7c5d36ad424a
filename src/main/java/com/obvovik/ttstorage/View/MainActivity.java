/*
 * Hosts four tabs in one layout: the conversation list, one container for the contacts and shop
 * fragments (both added lazily), and a panel of entry buttons. A single receiver registered in
 * onCreate routes link state, session loss, official messages, shop page messages and conversation
 * changes. These go to the title, to dialogs, to the message store, to the shop fragment, or to a
 * full refreshChats. refreshChats merges contact, team and official items, sorts them newest
 * first, publishes the unread total and hands the list to ConversationAdapter. onResume and
 * onPause relay appear and disappear events to the shop fragment through onResult. onCreate also
 * records the screen as AppConfig.currentActivity and starts the store's timer and the avatar
 * worker.
 */
package com.obvovik.ttstorage.View;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.obvovik.jsapi.webview.JsBridge;
import com.obvovik.thirdpart.qrcode.QrCodeDecoder;
import com.obvovik.ttstorage.Base.BaseActivity;
import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.Base.ChatMessage;
import com.obvovik.ttstorage.Base.DataCallback;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.Utils.LoginFailReasonUtil;
import com.obvovik.ttstorage.cache.AvatarLoader;
import com.obvovik.ttstorage.cache.ContactDatabase;
import com.obvovik.ttstorage.chat.MessageStore;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ChatType;
import com.obvovik.ttstorage.constants.ContactRelation;
import com.obvovik.ttstorage.constants.ExtendedInfo;
import com.obvovik.ttstorage.ttapplication;
import com.obvovik.utils.Utils.PreferenceUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * The screen reached after log-in. While it is open (AppConfig.currentActivity), the message
 * store polls the server and the avatar loader downloads what is queued.
 * Tabs: the conversations (contacts, teams and officials with their unread counts), the
 * contacts, the shop page, and the entries to the user's own screens.
 */
public class MainActivity extends BaseActivity implements DataCallback {
    /**
     * Decoded in onCreate and read by ConversationAdapter when a row's avatar bytes give no
     * bitmap; null until then.
     */
    public static Bitmap defaultAvatar = null;
    public static Bitmap defaultGroupAvatar = null;
    /** The last text relayed to the shop page: one that is no message of its own becomes that page's broadcast module (ShopFragment.onResult). */
    public static String lastMessage = "";

    private static final int REQUEST_SCAN_PICTURE = 1;
    /**
     * Indexes into tabs and the values showTab switches on; the order matches tabIds in onCreate.
     */
    private static final int TAB_CHAT = 0, TAB_CONTACTS = 1, TAB_SHOP = 2, TAB_ME = 3;

    private TextView titleText;
    private ConversationAdapter chatAdapter;
    private final TextView[] tabs = new TextView[4];
    private ContactsFragment contactsFragment;
    private ShopFragment shopFragment;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ttapplication.ACTION_COMMON_STRING.equals(action)) {
                String message = intent.getStringExtra(ttapplication.EXTRA_MESSAGE);
                // Session-ending messages go to LoginFailReasonUtil's callback form; other strings
                // are ignored.
                if ("online_somewhere".equals(message)) {
                    new LoginFailReasonUtil(MainActivity.this).failLoginCallback(getString(R.string.main_online_somewhere));
                } else if ("timeout".equals(message)) {
                    new LoginFailReasonUtil(MainActivity.this).failLoginCallback(getString(R.string.main_timeout));
                } else if ("refresh".equals(message)) {
                    refreshChats();
                }
            } else if (ttapplication.ACTION_SYSTEM_MESSAGE_RECEIVED.equals(action)) {
                // The polled official messages arrive here unsaved: store them, and fetch the
                // official accounts when one of them is not known yet.
                Object list = intent.getSerializableExtra(ttapplication.EXTRA_LIST);
                // Only an array extra is stored; anything else skips storing, but the list is
                // still refreshed.
                if (list instanceof Object[]) {
                    MessageStore store = MessageStore.getInstance(getApplicationContext());
                    boolean unknown = false;
                    for (Object o : (Object[]) list) {
                        if (o instanceof ChatMessage) {
                            store.saveSysMessage((ChatMessage) o);
                            // One unknown group id is enough for a single sync after the loop,
                            // e.g. three messages from two known accounts and one new account give
                            // one sync.
                            unknown |= store.findOfficalItem(((ChatMessage) o).groupId) == null;
                        }
                    }
                    if (unknown) {
                        store.syncOfficialAccounts();
                    }
                }
                refreshChats();
            } else if (ttapplication.ACTION_MESSAGE_RRESHEN_CONNECT_START.equals(action)) {
                setLinkState(getString(R.string.main_connecting));
                // Network is back (TTReceiver) or a link is connecting: each closed link
                // reconnects, an open one ignores this.
                if (AppConfig.settings != null && AppConfig.chatSession != null) {
                    AppConfig.chatSession.reconnect();
                }
                if (AppConfig.settings != null && AppConfig.teamChatSession != null) {
                    AppConfig.teamChatSession.reconnect();
                }
            } else if (ttapplication.ACTION_MESSAGE_RRESHEN_CONNECT_END.equals(action)) {
                // An empty state leaves just the user name in the title.
                setLinkState("");
            } else if (ttapplication.ACTION_NETWORK_NOT_CONNECT.equals(action)) {
                setLinkState(getString(R.string.main_no_network));
            } else if (ttapplication.ACTION_HYBIRD_MESSAGE_RECEIVED.equals(action)) {
                // Messages that arrive before the shop tab was first opened are dropped, since the
                // fragment is created lazily.
                if (shopFragment != null) {
                    shopFragment.onResult(intent);
                }
            } else if (ttapplication.ACTION_FIRST_USERSETTING_GUIDENCE.equals(action)) {
                // The key is per user, so each account sees the guidance once on this device.
                String key = AppConfig.userSession.userName + "usersetting_guidence";
                // An empty stored value means the guidance was not shown yet; it is marked before
                // the dialog, so a repeated broadcast does not show it twice.
                if (TextUtils.isEmpty(PreferenceUtils.getString(getApplicationContext(), key))) {
                    PreferenceUtils.putString(getApplicationContext(), key, "1");
                    new AlertDialog.Builder(MainActivity.this).setMessage(intent.getStringExtra(ttapplication.EXTRA_MESSAGE))
                            .setPositiveButton("确定", null).show();
                }
            } else if (ttapplication.ACTION_DELETE_LOCAL_FRIEND_DATA.equals(action)) {
                // A friend deleted on his profile stays known as a stranger: the contacts tab drops him.
                Object user = intent.getSerializableExtra(ttapplication.EXTRA_MESSAGE);
                if (user instanceof ExtendedInfo) {
                    ((ExtendedInfo) user).relation = ContactRelation.STRANGER.getCode();
                    ContactDatabase.getInstance(getApplicationContext()).saveUser((ExtendedInfo) user);
                }
            } else {
                // Every remaining registered action changes a conversation row and rebuilds the
                // whole list.
                refreshChats();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Decoded before the adapter is set, so the first getView can fall back to them.
        defaultAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar);
        defaultGroupAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.default_group_avatar);
        titleText = (TextView) findViewById(R.id.main_title);
        // The title shows the user name alone until the link reports a state.
        setLinkState("");

        chatAdapter = new ConversationAdapter(this);
        ListView chatList = (ListView) findViewById(R.id.main_chatlist);
        chatList.setAdapter(chatAdapter);
        chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatItem item = chatAdapter.getItem(position);
                // Contact is the default screen; the item's type picks team or official instead,
                // matching ConversationAdapter's branches.
                Class<?> screen = ChatActivity.class;
                if (item.type == ChatType.TEAM.getCode()) {
                    screen = ChatTeamActivity.class;
                } else if (item.type == ChatType.OFFICAL.getCode()) {
                    screen = ChatOfficalActivity.class;
                }
                startActivity(new Intent(MainActivity.this, screen).putExtra("withitem", item));
            }
        });

        int[] tabIds = {R.id.main_tab_chat, R.id.main_tab_contacts, R.id.main_tab_shop, R.id.main_tab_me};
        for (int i = 0; i < tabs.length; i++) {
            // Copied into a final local so each listener captures its own index.
            final int tab = i;
            tabs[i] = (TextView) findViewById(tabIds[i]);
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(tab);
                }
            });
        }
        // The chat tab shows first; no fragment is created until its tab is opened.
        showTab(TAB_CHAT);

        View.OnClickListener entries = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.main_myinfo) {
                    startActivity(new Intent(MainActivity.this, MyUserInfoActivity.class));
                } else if (id == R.id.main_wallet) {
                    openWallet();
                } else if (id == R.id.main_teams) {
                    startActivity(new Intent(MainActivity.this, UserTeamActivity.class));
                } else if (id == R.id.main_search_team) {
                    startActivity(new Intent(MainActivity.this, SearchAddTeamActivity.class));
                } else if (id == R.id.main_officals) {
                    startActivity(new Intent(MainActivity.this, OfficalActivity.class));
                } else if (id == R.id.main_scan) {
                    // The code reads QR codes from pictures (QrCodeDecoder): pick one to scan.
                    Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                    pick.setType("image/*");
                    startActivityForResult(pick, REQUEST_SCAN_PICTURE);
                } else if (id == R.id.main_settings) {
                    startActivity(new Intent(MainActivity.this, SettingActivity.class));
                }
            }
        };
        int[] entryIds = {R.id.main_myinfo, R.id.main_wallet, R.id.main_teams, R.id.main_search_team,
                R.id.main_officals, R.id.main_scan, R.id.main_settings};
        for (int id : entryIds) {
            findViewById(id).setOnClickListener(entries);
        }

        IntentFilter filter = new IntentFilter(ttapplication.ACTION_COMMON_STRING);
        String[] actions = {ttapplication.ACTION_SYSTEM_MESSAGE_RECEIVED, ttapplication.ACTION_MESSAGE_RRESHEN_CONNECT_START,
                ttapplication.ACTION_MESSAGE_RRESHEN_CONNECT_END, ttapplication.ACTION_NETWORK_NOT_CONNECT,
                ttapplication.ACTION_HYBIRD_MESSAGE_RECEIVED, ttapplication.ACTION_FIRST_USERSETTING_GUIDENCE,
                // these change a conversation row
                ttapplication.ACTION_CHAT_RECEIVED, ttapplication.ACTION_CHAT_TEAM_RECEIVED,
                ttapplication.ACTION_CHAT_SEND_RESULT_RECEIVED, ttapplication.ACTION_COMMON_OBJECT,
                ttapplication.ACTION_OFFICAL_DATA_READY, ttapplication.ACTION_TEAM_LIST_DOWN_LOAD_OK,
                ttapplication.ACTION_TEAM_UPDATE_ITEM, ttapplication.ACTION_TEAM_DELETED,
                ttapplication.ACTION_CHAT_LASTMESSAGE_MESSAGE_DELETED, ttapplication.ACTION_DELETE_LOCAL_FRIEND_DATA};
        // Added alongside ACTION_COMMON_STRING; all of them share the one receiver.
        for (String action : actions) {
            filter.addAction(action);
        }
        // The receiver is kept private to the app, as in LoginActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        // Recorded before the store timer and the avatar worker start.
        AppConfig.currentActivity = this;
        MessageStore.getInstance(getApplicationContext()).startTimer();
        AvatarLoader.getInstance(getApplicationContext()).startWorker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is rebuilt on every return, so changes missed while paused still appear.
        refreshChats();
        onResult("main_appear");
    }

    @Override
    protected void onPause() {
        super.onPause();
        onResult("main_disappear");
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        // Cleared only if no newer MainActivity has taken the slot, so a late destroy does not
        // erase the current screen.
        if (AppConfig.currentActivity == this) {
            AppConfig.currentActivity = null;
        }
        super.onDestroy();
    }

    /** The conversations of all three kinds, newest first; the tab shows the unread total. */
    private void refreshChats() {
        MessageStore store = MessageStore.getInstance(getApplicationContext());
        List<ChatItem> items = new ArrayList<ChatItem>(store.getContactMessageItemList());
        items.addAll(store.getTeamMessageItemList());
        items.addAll(store.getOfficalMessageItemList());
        Collections.sort(items, new Comparator<ChatItem>() {
            @Override
            public int compare(ChatItem a, ChatItem b) {
                // b before a gives descending order, and items without a message have time 0, so
                // they sink to the end.
                return Long.compare(ConversationAdapter.timeOf(b), ConversationAdapter.timeOf(a));
            }
        });
        int unread = 0;
        for (ChatItem item : items) {
            unread += item.unreadCount;
        }
        // e.g. rows with 2 and 3 unread give 5, and the tab reads its label plus (5); at 0 the
        // label stands alone.
        MessageStore.unreadTotal = unread;
        tabs[TAB_CHAT].setText(getString(R.string.main_tab_chat) + (unread > 0 ? "(" + unread + ")" : ""));
        chatAdapter.setItems(items);
    }

    private void setLinkState(String state) {
        // The state text is appended straight after the user name.
        titleText.setText(AppConfig.userSession.userName + state);
    }

    private void showTab(int tab) {
        findViewById(R.id.main_chatlist).setVisibility(tab == TAB_CHAT ? View.VISIBLE : View.GONE);
        // Contacts and shop share one container; the transaction below decides which fragment in
        // it is shown.
        findViewById(R.id.main_fragments).setVisibility(tab == TAB_CONTACTS || tab == TAB_SHOP ? View.VISIBLE : View.GONE);
        findViewById(R.id.main_me).setVisibility(tab == TAB_ME ? View.VISIBLE : View.GONE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Each fragment is added once, on its first visit, and after that only shown or hidden, so
        // its state survives tab switches.
        if (tab == TAB_CONTACTS && contactsFragment == null) {
            contactsFragment = new ContactsFragment();
            transaction.add(R.id.main_fragments, contactsFragment);
        }
        if (tab == TAB_SHOP && shopFragment == null) {
            shopFragment = new ShopFragment(AppConfig.shopPagePath);
            transaction.add(R.id.main_fragments, shopFragment);
        }
        if (contactsFragment != null) {
            if (tab == TAB_CONTACTS) transaction.show(contactsFragment); else transaction.hide(contactsFragment);
        }
        if (shopFragment != null) {
            if (tab == TAB_SHOP) transaction.show(shopFragment); else transaction.hide(shopFragment);
        }
        // Committed synchronously, even after state was saved, so shopFragment is attached before
        // later messages reach it.
        transaction.commitNowAllowingStateLoss();
        for (int i = 0; i < tabs.length; i++) {
            // The selected tab is blue and the others are grey.
            tabs[i].setTextColor(i == tab ? 0xFF1E88E5 : 0xFF888888);
        }
    }

    /** The wallet page, behind the gesture lock when it is on: with no pattern yet, one is set first. */
    private void openWallet() {
        String key = PreferenceUtils.getString(this, AppConfig.userSession.userName + "gesture_key");
        Intent intent = new Intent(this, MyWebBrowserActivity.class);
        intent.putExtra("url", AppConfig.walletPagePath);
        intent.putExtra("title", "我的钱包");
        // With the lock on and a saved pattern, the check screen opens without the wallet intent.
        // With the lock on and no pattern, the set screen receives the wallet intent as next. With
        // the lock off or settings not loaded, the wallet opens directly.
        if (AppConfig.settings != null && AppConfig.settings.gestureLock && !TextUtils.isEmpty(key)) {
            startActivity(new Intent(this, CheckoutGestureLockActivity.class));
        } else if (AppConfig.settings != null && AppConfig.settings.gestureLock) {
            startActivity(new Intent(this, SetGestureLockActivity.class).putExtra("next", intent));
        } else {
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick that carries a content URI is decoded.
        if (requestCode == REQUEST_SCAN_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Bitmap picture = null;
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                // A failed read or decode leaves picture null, and that is what the decoder is
                // given.
                picture = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Result result = new QrCodeDecoder(this).decode(picture);
            // A missing result passes null to showResult; otherwise the result is turned into its
            // parsed text form.
            QRcodeScanActivity.showResult(result == null ? null : ResultParser.parseResult(result).toString(), this);
        }
    }

    /** The shop page's messages (main_appear/main_disappear, refresh, broadcasts) go to it. */
    @Override
    public void onResult(Object object) {
        if (object instanceof String) {
            // Every string is kept as lastMessage, including main_appear and main_disappear.
            lastMessage = (String) object;
        }
        // Before the shop tab exists nothing is forwarded; only lastMessage records the string.
        if (shopFragment != null) {
            shopFragment.onResult(object);
        }
    }

    /** The shop page's share (page command "share"), handed on to the browser page's code. */
    public void shareContent(JSONObject params, JsBridge.JsCallback callback) {
        MyWebBrowserActivity.shareContent(this, params, callback);
    }

    /** The shop page's friend picker (page command "selfriends"), handed on to the browser page's code. */
    public void toSelectContact() {
        MyWebBrowserActivity.toSelectContact(this);
    }

    /** Called by the browser page's showHdbExperience (page command "hdbexperience") after it has brought this screen to the front: the shop page is shown. */
    public void openHdbExperience() {
        // Creates the shop fragment if it was never shown before.
        showTab(TAB_SHOP);
    }

    public void closeActivity() {
        finish();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string when the package cannot be found; checkVersion compares this
            // value with the server's.
            return "";
        }
    }
}
