package com.obvovik.ttstorage.db;

import android.content.Context;

import com.obvovik.ttstorage.cache.ContactDatabase;

/**
 * The user names that the team screens show, read through ContactDatabase from [sl_friends].
 */
public class TeamDatabase {
    private static TeamDatabase instance = null;
    private Context context;

    public TeamDatabase(Context context) {
        this.context = context;
    }

    /**
     * Later calls replace the stored context.
     */
    public static TeamDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new TeamDatabase(context);
        } else
            instance.context = context;
        return instance;
    }

    /**
     * Same as ContactDatabase.getUserName: [username], or "" when the user is unknown.
     */
    public String getUserName(int uid) {
        return ContactDatabase.getInstance(context).getUserName(uid);
    }
}
