package com.obvovik.ttstorage.chat;

import android.content.Context;

import com.obvovik.ttstorage.constants.UserInfo;

/**
 * The signed-in account, as ChatService holds it.
 */
public class AccountStore {
    private static AccountStore instance = null;
    private Context context;

    public AccountStore(Context context) {
        this.context = context;
    }

    /**
     * Later calls replace the stored context.
     */
    public static AccountStore getInstance(Context context) {
        if (instance == null) {
            instance = new AccountStore(context);
        } else
            instance.context = context;
        return instance;
    }

    /**
     * Same as ChatService.getUserInfo: name is the account, title the saved token or password.
     * Null until a user has been set there.
     */
    public UserInfo getUserInfo() {
        return ChatService.getInstance(context).getUserInfo();
    }
}
