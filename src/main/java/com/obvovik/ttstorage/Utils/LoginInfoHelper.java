/*
 * Keeps a list of saved logins (name plus password hash) in the private "SETTING_Infos"
 * preferences under the key "members". The list is stored as one "name/hash" string with entries
 * joined by commas, written with Java object serialization and then Base64. get decodes and parses
 * that string into new UserInfo objects. save and remove rebuild the string from a list and write
 * it back with commit. save relies on checkUser first filling the shared static list
 * memberBaseInfos, which getUserByName also overwrites. Entries keep insertion order, and a user
 * who is saved again moves to the end.
 */
package com.obvovik.ttstorage.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.obvovik.ttstorage.constants.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

/**
 * 保存和读取用户登录信息.
 */
public class LoginInfoHelper {

    public static final String SETTING_INFOS = "SETTING_Infos";
    /**
     * Shared static list. checkUser refills it and save serializes it, so it only holds what save
     * will write right after checkUser runs; getUserByName also replaces it with a fresh read.
     */
    private static List<UserInfo> memberBaseInfos = new ArrayList<UserInfo>();

    /**
     * 读取用户登录信息.
     *
     * @param context 上下文
     * @return 返回用户登录信息
     */
    public static List<UserInfo> get(Context context) {
        // Local list that shadows the static field, so get never changes shared state.
        List<UserInfo> memberBaseInfos = new ArrayList<UserInfo>();
        SharedPreferences sp = context.getSharedPreferences(SETTING_INFOS, Context.MODE_PRIVATE);
        String members = sp.getString("members", "");
        byte[] data;
        // A missing or empty stored value gives null, not an empty list, so every caller checks
        // for null.
        if (TextUtils.isEmpty(members)) {
            return null;
        } else {
            // Turns the Base64 text back into the bytes that ObjectOutputStream wrote in save or
            // remove.
            data = Base64.decodeBase64(members.getBytes());
        }
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        ObjectInputStream objInput;
        try {
            objInput = new ObjectInputStream(is);
            // The stream holds a single String object: the whole comma-joined entry list.
            String tempStr = (String) objInput.readObject();

            if (!TextUtils.isEmpty(tempStr)) {
                // Each comma-separated piece is "name/hash". Split with limit -1 keeps a trailing
                // empty hash, so "amy/x1,bob/" gives amy with hash "x1" and bob with hash "".
                if (tempStr.contains(",")) {
                    String[] tempStrs = tempStr.split(",");
                    for (String str : tempStrs) {
                        UserInfo memberBaseInfo = new UserInfo();
                        String[] infos = str.split("/", -1);
                        memberBaseInfo.name = infos[0];
                        memberBaseInfo.passwordHash = infos[1];
                        // extra is not stored; it is rebuilt from the device manufacturer on every
                        // read.
                        memberBaseInfo.extra = "android-" + Build.MANUFACTURER;
                        memberBaseInfos.add(memberBaseInfo);
                    }
                } else {
                    UserInfo memberBaseInfo = new UserInfo();
                    String[] infos = tempStr.split("/", -1);
                    memberBaseInfo.name = infos[0];
                    memberBaseInfo.passwordHash = infos[1];
                    memberBaseInfo.extra = "android-" + Build.MANUFACTURER;
                    memberBaseInfos.add(memberBaseInfo);
                }
            } else {
                // An empty serialized string, which remove writes after dropping the last entry,
                // also reads back as null.
                return null;
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (EOFException e) {
            // The stream ended before the string object was complete; this is logged and the empty
            // list is returned.
            Log.i("tt", "\u8bfb\u53d6\u7528\u6237\u767b\u5f55\u6570\u636e\u5df2\u5230\u8fbe\u6587\u4ef6\u7ed3\u5c3e.");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return memberBaseInfos;
    }

    /**
     * Reads the stored list, drops the matching entry and writes the rest back in the same format.
     * Nothing is written when nothing is stored.
     */
    public static void remove(Context context, String name) {
        List<UserInfo> memberBaseInfos = get(context);
        if (memberBaseInfos != null && memberBaseInfos.size() > 0) {
            for (int i = 0; i < memberBaseInfos.size(); i++) {
                if (memberBaseInfos.get(i).getName().equals(name)) {
                    memberBaseInfos.remove(i);
                }
            }

            // For entries amy/x1 and bob/y2 this builds "amy/x1,bob/y2". An empty list leaves "",
            // which get later reads as null.
            String joined = "";

            // 以","连接各个"用户名/信息"
            for (UserInfo memberBaseInfo : memberBaseInfos) {
                String item = memberBaseInfo.name + "/" + memberBaseInfo.passwordHash;
                if (joined != "") {
                    item = joined + "," + item;
                }
                joined = item;
            }
            final ByteArrayOutputStream bao = new ByteArrayOutputStream();
            final ObjectOutputStream oos;
            try {
                // Writes the same serialized String wrapped in Base64 that get expects.
                oos = new ObjectOutputStream(bao);

                oos.writeObject(joined);

                String members = new String(Base64.encodeBase64(bao.toByteArray()));

                SharedPreferences sp = context.getSharedPreferences(SETTING_INFOS, Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
                ed.putString("members", members);
                // commit writes synchronously, so the new value is stored before the method
                // returns.
                ed.commit();
            } catch (IOException e) {
                // 保存失败时忽略
            }
        }

    }

    /**
     * checkUser puts name and token at the end of the static list and replaces any earlier entry
     * for that name. The token is kept in the passwordHash field, and the whole list is serialized
     * as in remove.
     */
    public static void save(Context context, String name, String token) {
        checkUser(context, name, token);
        String joined = "";
        // 以","连接各个"用户名/信息"
        for (UserInfo memberBaseInfo : memberBaseInfos) {
            String item = memberBaseInfo.name + "/" + memberBaseInfo.passwordHash;
            if (joined != "") {
                item = joined + "," + item;
            }
            joined = item;
        }
        final ByteArrayOutputStream bao = new ByteArrayOutputStream();
        final ObjectOutputStream oos;
        try {
            oos = new ObjectOutputStream(bao);

            oos.writeObject(joined);

            String members = new String(Base64.encodeBase64(bao.toByteArray()));
            SharedPreferences sp = context.getSharedPreferences(SETTING_INFOS, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("members", members);
            ed.commit();
        } catch (IOException e) {
            // 保存失败时忽略
        }

    }

    /**
     * Loads the saved list into the static field and moves or adds the given user to the end with
     * the new token. Nothing is written here; save does that. For example, stored [amy, bob] with
     * checkUser("amy", t) gives [bob, amy(t)].
     */
    public static void checkUser(Context context, String name, String token) {
        // 读取已保存的登录信息
        memberBaseInfos = get(context);
        if (memberBaseInfos != null) {
            // -1 means not found. The break means only the first entry with this name is removed.
            int memberBaseIndex = -1; // 原列表中已存在该用户时的位置，存在则删除掉该用户
            // 检查是否存在当前用户，
            if (memberBaseInfos.size() > 0) {
                for (int i = 0; i < memberBaseInfos.size(); i++) {
                    if (memberBaseInfos.get(i).getName().equals(name)) {
                        memberBaseIndex = i;
                        break;
                    }
                }
            }

            if (memberBaseIndex >= 0) {
                memberBaseInfos.remove(memberBaseIndex);
            }

            UserInfo memberBase = new UserInfo();
            memberBase.name = name;
            memberBase.passwordHash = token;
            memberBaseInfos.add(memberBase);
        } else {
            // Nothing is stored yet, so a new list starts with only this user.
            memberBaseInfos = new ArrayList<UserInfo>();
            UserInfo memberBase = new UserInfo();
            memberBase.name = name;
            memberBase.passwordHash = token;
            memberBaseInfos.add(memberBase);
        }
    }

    /**
     * 从本地储存的登陆信息中获取用户信息.
     *
     * @param memberName 用户名
     * @return 用户信息
     */
    public static UserInfo getUserByName(Context context, String memberName) {
        // 读取已保存的登录信息
        memberBaseInfos = get(context);
        // Returns the first entry whose name matches, with extra filled in by get. Returns null
        // when nothing is stored or no name matches.
        if (memberBaseInfos != null && memberBaseInfos.size() > 0) {
            // 检查是否存在当前用户，
            for (int i = 0; i < memberBaseInfos.size(); i++) {
                if (memberBaseInfos.get(i).getName().equals(memberName)) {
                    return memberBaseInfos.get(i);
                }
            }
        }
        return null;
    }
}
