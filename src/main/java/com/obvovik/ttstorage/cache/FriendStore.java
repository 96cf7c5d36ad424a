/*
 * Reads the signed-in user's friends out of the local user database and turns each row into a
 * TextHolder for list display. The query goes through UserDb.query, which opens and closes the
 * database around the call. Each row's contact fields come from ContactDatabase.readUser and its
 * display text from the row's sort letter. One shared instance is kept, and each getInstance call
 * replaces its context.
 */
package com.obvovik.ttstorage.cache;

import android.content.Context;
import android.text.TextUtils;

import com.obvovik.ttstorage.constants.ContactRelation;
import com.obvovik.ttstorage.constants.TextHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友列表的读取：[sl_friends] 中分组为 ContactRelation.FRIEND 的用户
 *
 * The user columns map as in ContactDatabase. Each TextHolder's text is the row's [sortLetters],
 * or "#" when that is empty, the letter PinyinComparator and the side bar file it under.
 */
public class FriendStore {
    /**
     * Each method opens the database at AppConfig.userSession.userName and closes it before
     * returning, so nothing is held between calls.
     */
    private static FriendStore instance = null;
    private Context context;

    /**
     * The constructor is public, so other instances can exist besides the one getInstance shares.
     */
    public FriendStore(Context context) {
        this.context = context;
    }

    /**
     * Later calls replace the stored context.
     */
    public static FriendStore getInstance(Context context) {
        if (instance == null) {
            instance = new FriendStore(context);
        } else
            instance.context = context;
        return instance;
    }

    /**
     * 读取所有好友，按入库顺序；avatar 不在这里读取，保持为null
     */
    public List<TextHolder> getFriends() {
        // The same list is both the fallback handed to UserDb.query and the list the reader fills.
        // That is how a failure part way through the loop still returns the rows already added.
        List<TextHolder> result = new ArrayList<TextHolder>();
        // On a failure, the friends read up to that point are still returned.
        return UserDb.query("SELECT * FROM [sl_friends] WHERE [groupid]=? ORDER BY [id] ASC",
                new String[] { String.valueOf(ContactRelation.FRIEND.getCode()) }, result, c -> {
            // The cursor starts before the first row, so moveToNext both advances it and ends the
            // loop after the last row.
            while (c.moveToNext()) {
                TextHolder item = new TextHolder();
                item.contact.info = ContactDatabase.readUser(c);
                String letter = ContactDatabase.text(c, c.getColumnIndex("sortLetters"));
                // A row whose sortLetters is null or "" shows "#". A row with "B" shows "B".
                item.setText(TextUtils.isEmpty(letter) ? "#" : letter);
                result.add(item);
            }
            return result;
        });
    }
}
