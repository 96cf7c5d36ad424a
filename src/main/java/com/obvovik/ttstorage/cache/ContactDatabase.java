/*
 * Keeps user rows in sl_friends and answers single-column and whole-row lookups by uid or account
 * through UserDb.query. Each lambda reads only the first row and returns the same fallback that is
 * passed to the query. readUser and text turn a cursor row into an ExtendedInfo. saveUser writes
 * every mapped column through UserDb.save. getInstance shares one instance across callers.
 */
package com.obvovik.ttstorage.cache;

import android.content.Context;
import android.database.Cursor;

import com.obvovik.ttstorage.Base.ContactItem;
import com.obvovik.ttstorage.constants.ExtendedInfo;
import com.obvovik.utils.Utils.FileUtils;

import java.io.File;

/**
 * 联系人（用户）的本地化存储，表 [sl_friends]，每个 uid 一行
 *
 * Columns and the ExtendedInfo fields they hold (the same mapping MessageStore uses):
 * uid=userId, groupid=relation (a ContactRelation code), username=userName,
 * nickname=nickName (the real name), icon=avatarUrl, sign=sign, isrealman=isReal, sex=sex,
 * surname=surname, displayname=displayName, usertype=userType, onlinestatus=onlineStatus. sortLetters is
 * not written here.
 */
public class ContactDatabase {
    /**
     * Each method opens the database at AppConfig.userSession.userName and closes it before
     * returning, so nothing is held between calls.
     */
    private static ContactDatabase instance = null;
    private Context context;

    public ContactDatabase(Context context) {
        this.context = context;
    }

    /**
     * Later calls replace the stored context.
     */
    public static ContactDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ContactDatabase(context);
        } else
            instance.context = context;
        return instance;
    }

    /**
     * 读取联系人的分组（ContactRelation 的代码）
     *
     * @return [groupid]，没有该用户时返回-1
     */
    public int getContactType(int uid) {
        // The lambda returns -1 when there is no row, matching the fallback passed to
        // UserDb.query.
        return UserDb.query("SELECT [groupid] FROM [sl_friends] WHERE [uid]=?", new String[] { String.valueOf(uid) }, -1,
                c -> c.moveToNext() ? c.getInt(0) : -1);
    }

    /**
     * 读取用户的账号
     *
     * @return [username]，没有该用户时返回""
     */
    public String getUserName(int uid) {
        return readText("username", uid);
    }

    /**
     * 读取用户显示用的名字，即真实姓名（与 AppConfig.userSession.nickName 同义）
     *
     * @return [nickname]，没有该用户时返回""
     */
    public String getDisplayName(int uid) {
        // TeamRedPacketDetailsActivity treats an empty result as unknown and shows the id instead.
        return readText("nickname", uid);
    }

    /**
     * 读取用户的头像地址
     *
     * @return [icon]，没有该用户时返回""
     */
    public String getAvatarUrl(int uid) {
        return readText("icon", uid);
    }

    /**
     * 用户头像的本地目录（相对于应用的文件目录），即 AvatarLoader 存放该账号头像的目录
     */
    public String getAvatarDir(int uid) {
        // Built from the stored user name, so for a uid that is not in the table the result is the
        // avatar directory followed by a bare separator.
        return FileUtils.avatarDir + File.separator + getUserName(uid);
    }

    /**
     * 判断用户是否已存在
     *
     * @return 该用户行的 [id]，不存在时返回-1
     */
    public Integer getUserIndex(int uid) {
        // Returns the row's own id column, not the uid; compare the result with -1 to test whether
        // the user exists.
        return UserDb.query("SELECT [id] FROM [sl_friends] WHERE [uid]=?", new String[] { String.valueOf(uid) }, -1,
                c -> c.moveToNext() ? c.getInt(0) : -1);
    }

    /**
     * 根据 uid 读取用户资料
     *
     * @return 没有该用户或查询失败时返回null
     */
    public ExtendedInfo findUser(int uid) {
        return UserDb.query("SELECT * FROM [sl_friends] WHERE [uid]=?", new String[] { String.valueOf(uid) }, null,
                c -> c.moveToNext() ? readUser(c) : null);
    }

    /**
     * 根据账号读取联系人；avatar 不在这里读取，保持为null
     *
     * @return 没有该账号或查询失败时返回null
     */
    public ContactItem findContactByAccount(String account) {
        return UserDb.query("SELECT * FROM [sl_friends] WHERE [username]=?", new String[] { String.valueOf(account) }, null, c -> {
            if (!c.moveToNext())
                return null;
            ContactItem result = new ContactItem();
            // Reuses readUser, so lookups by account and by uid fill the same fields.
            result.info = readUser(c);
            return result;
        });
    }

    /**
     * 保存用户：uid 已存在时更新该行（所有映射的列，包括 groupid），否则插入新行。
     * Holds this store's lock, which a caller also holds to read a relation and save in one step.
     */
    public synchronized void saveUser(ExtendedInfo user) {
        // Names and values pair up by position, with uid last. A new column must be added to both
        // arrays and to readUser.
        UserDb.save("sl_friends", new String[] { "groupid", "username", "icon", "nickname", "sign", "isrealman", "sex",
                "surname", "displayname", "usertype", "onlinestatus", "uid" }, new Object[] { user.relation, user.userName,
                user.avatarUrl, user.nickName, user.sign, user.isReal, user.sex, user.surname, user.displayName,
                user.userType, user.onlineStatus, user.userId });
    }

    /**
     * One text column of the user's row, or "" when there is no row or the value is NULL.
     */
    private String readText(String column, int uid) {
        // The column name is placed into the SQL text, and only the literal names from this
        // class's getters reach it; the uid is bound as a parameter.
        return UserDb.query("SELECT [" + column + "] FROM [sl_friends] WHERE [uid]=?", new String[] { String.valueOf(uid) }, "",
                c -> c.moveToNext() ? text(c, 0) : "");
    }

    /**
     * Reads the current row of a cursor over [sl_friends] columns into an ExtendedInfo. NULL text
     * becomes "" and NULL numbers become 0. Also used by FriendStore and TeamStore.
     */
    static ExtendedInfo readUser(Cursor c) {
        ExtendedInfo user = new ExtendedInfo();
        // Columns are found by name, so any query that selects all of these columns works
        // regardless of their order.
        user.userId = c.getInt(c.getColumnIndex("uid"));
        user.relation = c.getInt(c.getColumnIndex("groupid"));
        user.userName = text(c, c.getColumnIndex("username"));
        user.nickName = text(c, c.getColumnIndex("nickname"));
        user.avatarUrl = text(c, c.getColumnIndex("icon"));
        user.sign = text(c, c.getColumnIndex("sign"));
        user.isReal = c.getInt(c.getColumnIndex("isrealman"));
        user.sex = c.getInt(c.getColumnIndex("sex"));
        user.surname = text(c, c.getColumnIndex("surname"));
        user.displayName = text(c, c.getColumnIndex("displayname"));
        user.userType = c.getInt(c.getColumnIndex("usertype"));
        user.onlineStatus = c.getInt(c.getColumnIndex("onlinestatus"));
        return user;
    }

    static String text(Cursor c, int column) {
        // getString gives null for a NULL cell. Mapping it to an empty string spares callers a
        // null check.
        String value = c.getString(column);
        return value == null ? "" : value;
    }
}
