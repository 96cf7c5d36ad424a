/*
 * Signs the user in over the chat link and moves on to MainActivity. The first login call only
 * starts a one-time version check on a background thread. That check resumes the log-in directly,
 * or through updateHandler once an offered update is declined, cancelled or fails. login then
 * hashes the password unless it is the saved hash, records the user in both session configs,
 * resets ChatService with that user and reconnects with waiting set. The link's end-of-connect or
 * no-network broadcast decides the outcome from ChatService's state. On success the account is
 * saved and the team chat link starts.
 */
package com.obvovik.ttstorage.View;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obvovik.jsapi.config.AppState;
import com.obvovik.jsapi.webview.JsBridge;
import com.obvovik.jsapi.webview.WebBrowserActivity;
import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.Utils.DBHelper;
import com.obvovik.ttstorage.Utils.LoginFailReasonUtil;
import com.obvovik.ttstorage.Utils.LoginInfoHelper;
import com.obvovik.ttstorage.Utils.UpdateManager;
import com.obvovik.ttstorage.chat.ChatService;
import com.obvovik.ttstorage.chat.NetworkTasks;
import com.obvovik.ttstorage.chat.TeamChatService;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.MessageType;
import com.obvovik.ttstorage.constants.Settings;
import com.obvovik.ttstorage.constants.UserInfo;
import com.obvovik.ttstorage.ttapplication;

import com.obvovik.utils.Utils.HashUtils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONObject;

/**
 * The launcher: account and password in, then the log-in on the chat link. The server answers the
 * verify packet with "OK", after which ChatService asks for the queued messages; any other answer
 * leaves it verifying, and that is a refusal.
 * Extras: "action" ("logout" keeps the saved account from signing in by itself, "jslogin" answers the
 * web page that asked for it), "user", "pass".
 */
public class LoginActivity extends Activity {
    private EditText accountEdit;
    private EditText passwordEdit;
    private ChatService chatService;
    /**
     * True only between a log-in attempt and its outcome; outside that window the receiver ignores
     * link broadcasts.
     */
    private boolean waiting = false;
    /** The saved account's password hash, as filled in; a typed password is hashed first. */
    private String savedPasswordHash = null;
    /** Whether the server was asked for the app's current version (once, before the first sign-in). */
    private boolean versionChecked = false;
    /** UpdateManager's messages: the update declined (-999), cancelled (4) or failed (5): the log-in goes on. */
    private final Handler updateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Other messages are ignored, so the log-in does not resume for them.
            if (msg.what == UpdateManager.CANCEL_UPDATEMSG || msg.what == UpdateManager.UPDATING_CANCEL
                    || msg.what == UpdateManager.DOWNLOAD_FAIL) {
                login();
            }
        }
    };

    private final BroadcastReceiver linkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!waiting) {
                return;
            }
            // No network fails at once; any state other than VERIFYUSERDATA counts as success.
            if (ttapplication.ACTION_NETWORK_NOT_CONNECT.equals(intent.getAction())) {
                onLoginFailed(getString(R.string.login_no_network));
            } else if (chatService.state != MessageType.VERIFYUSERDATA.getCode()) {
                onLoginSucceeded();
            } else {
                onLoginFailed(getString(R.string.login_failed));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        accountEdit = (EditText) findViewById(R.id.login_account);
        passwordEdit = (EditText) findViewById(R.id.login_password);
        Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        IntentFilter filter = new IntentFilter(ttapplication.ACTION_MESSAGE_RRESHEN_CONNECT_END);
        filter.addAction(ttapplication.ACTION_NETWORK_NOT_CONNECT);
        // From Android 13 the receiver is registered as not exported; older versions instead only
        // accept senders holding the app-private permission named here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(linkReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(linkReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        Intent intent = getIntent();
        String user = intent.getStringExtra(ttapplication.EXTRA_USER);
        String pass = intent.getStringExtra(ttapplication.EXTRA_PASS);
        // Account and password passed as extras sign in at once, ahead of any saved account;
        // savedPasswordHash is still null here, so the password is always hashed.
        if (!TextUtils.isEmpty(user)) {
            accountEdit.setText(user);
            passwordEdit.setText(pass);
            login();
            return;
        }
        List<UserInfo> accounts = LoginInfoHelper.get(this);
        if (accounts != null && !accounts.isEmpty()) {
            // The last stored account is taken as the most recent one.
            UserInfo last = accounts.get(accounts.size() - 1);
            accountEdit.setText(last.name);
            // With savePassword off the field stays empty, but savedPasswordHash is still kept for
            // the comparison in login.
            passwordEdit.setText(loadSettings().savePassword ? last.passwordHash : "");
            savedPasswordHash = last.passwordHash;
            // Auto log-in is skipped when this launch came from a logout.
            if (!"logout".equals(intent.getStringExtra("action")) && loadSettings().autoLogin) {
                login();
            }
        }
    }

    private Settings loadSettings() {
        try {
            // A settings file that cannot be read falls back to the in-memory instance.
            return Settings.getInstance().loadFromFile();
        } catch (IOException e) {
            return Settings.getInstance();
        }
    }

    private void login() {
        // The first call only starts the version check; login is called again from its result or
        // from updateHandler, and the flag then lets that call through.
        if (!versionChecked) {
            checkVersion();
            return;
        }
        String name = accountEdit.getText().toString().trim();
        String pass = passwordEdit.getText().toString();
        // An empty account or password fails before anything is sent.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pass)) {
            new LoginFailReasonUtil(this).failLogin(getString(R.string.login_failed));
            return;
        }
        UserInfo user = new UserInfo();
        user.name = name;
        // passwordHash is the password's MD5 in hex, as the settings and gesture screens compare it.
        try {
            // A field still holding the saved hash is used as is, while anything typed is hashed,
            // so a saved hash is never hashed twice.
            user.passwordHash = pass.equals(savedPasswordHash) ? pass : HashUtils.hash(pass);
        } catch (NoSuchAlgorithmException e) {
            new LoginFailReasonUtil(this).failLogin(getString(R.string.login_failed));
            return;
        }
        AppConfig.userSession.userName = name;
        // the web pages' session/apptoken: this user and the token the app signs with (ttapplication.buildAuthToken)
        com.obvovik.jsapi.config.AppConfig.userInfo = new com.obvovik.jsapi.config.AppConfig.UserInfo();
        com.obvovik.jsapi.config.AppConfig.userInfo.userName = name;
        // The web pages' token is the password hash.
        com.obvovik.jsapi.config.AppConfig.userInfo.userToken = user.passwordHash;
        // The link's first replies (the friends sync) are stored as soon as it connects.
        DBHelper.createDB(this, name);
        chatService = ChatService.getInstance(getApplicationContext());
        // Any previous link is stopped before the user is swapped, so the reconnect verifies this
        // user.
        chatService.stopChat();
        chatService.setUserInfo(user);
        AppConfig.chatSession = chatService;
        // Set before reconnect, so a broadcast fired by the connect is not ignored.
        waiting = true;
        chatService.reconnect();
    }

    /**
     * Asks the server for the app's current version; when it is newer than this one, UpdateManager
     * offers it (it must be installed when the answer says so), else the log-in goes on.
     */
    private void checkVersion() {
        // Set at once, so a login call made while the check runs goes straight on to signing in.
        versionChecked = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String version = "";
                boolean mustUpdate = false;
                try {
                    // Any exception leaves version empty and mustUpdate false.
                    JSONObject answer = new JSONObject(NetworkTasks.get("appversion").body);
                    version = answer.optString("ResponseData");
                    // Only the exact string "1" makes the update mandatory.
                    mustUpdate = "1".equals(answer.optString("MustUpdate"));
                } catch (Exception e) {
                    // no answer: the log-in goes on
                }
                // newVersion stays null unless the server's version is newer than the installed
                // one; the final copies let the inner Runnable use the values.
                final String newVersion = WebBrowserActivity.isServerVersionNewer(MainActivity.getVersionName(LoginActivity.this), version) ? version : null;
                final boolean must = mustUpdate;
                // Dialogs and login touch views, so they run on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (newVersion == null) {
                            login();
                        } else if (must) {
                            new UpdateManager(LoginActivity.this, updateHandler).showMustUpdateDialog(newVersion);
                        } else {
                            new UpdateManager(LoginActivity.this, updateHandler).showUpdataDialog(newVersion);
                        }
                    }
                });
            }
        }).start();
    }

    private void onLoginSucceeded() {
        waiting = false;
        String name = accountEdit.getText().toString().trim();
        // The account is saved with the hash actually used, so the next launch prefills it and
        // does not hash it again.
        LoginInfoHelper.save(this, name, chatService.getUserInfo().passwordHash);
        AppConfig.settings = loadSettings();
        TeamChatService teamChat = TeamChatService.getInstance(getApplicationContext());
        // The team link, like the chat link, is stopped and given the user before reconnecting; it
        // starts only after the chat log-in succeeded.
        teamChat.stopChat();
        teamChat.setCurrentUser(chatService.getUserInfo());
        AppConfig.teamChatSession = teamChat;
        teamChat.reconnect();
        chatService.loadUserInfo();
        answerPage(null, "ok");
        startActivity(new Intent(this, MainActivity.class));
        // finish keeps back from MainActivity from returning to this screen.
        finish();
    }

    private void onLoginFailed(String reason) {
        waiting = false;
        // The failed link is stopped before the reason is reported.
        chatService.stopChat();
        answerPage(reason, null);
        new LoginFailReasonUtil(this).failLogin(reason);
    }

    /** A log-in a web page asked for ("jslogin", postmessage "login"): the page's parked callback hears how it ended. */
    private void answerPage(String error, Object result) {
        JsBridge.JsCallback callback = AppState.getNavCallback();
        // Only a launch with action jslogin answers; otherwise a parked callback is left
        // untouched.
        if ("jslogin".equals(getIntent().getStringExtra("action")) && callback != null) {
            callback.respond(error, result);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(linkReceiver);
        super.onDestroy();
    }
}
