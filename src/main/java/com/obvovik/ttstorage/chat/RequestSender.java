/*
 * Runs one userdata request per send call on a fresh thread, then broadcasts the result through
 * the given Context. setUserInfo, setUserData and setFlag only store fields, and exchange reads
 * them when the thread runs, so they must be set before send. A missing user or a failed request
 * throws inside the thread, where it is only logged. In that case no broadcast is sent, so
 * listeners hear nothing.
 */
package com.obvovik.ttstorage.chat;

import android.content.Context;
import android.content.Intent;

import com.obvovik.ttstorage.Base.ContactItem;
import com.obvovik.ttstorage.cache.ContactDatabase;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ExtendedInfo;
import com.obvovik.ttstorage.constants.SyncOperation;
import com.obvovik.ttstorage.constants.UserInfo;
import com.obvovik.utils.Utils.LogUtils;

import java.io.Serializable;

/**
 * Syncs one contact with the server (api/userdata) on its own thread, as the signed-in user, and
 * reports back by broadcast:
 * <li>USERDATA_GET: COMMON_OBJECT_ACTION, "object" = a ContactItem with the fresh user data, its
 * relation the one stored locally (STRANGER for a new user); stored first unless setFlag(false)</li>
 * <li>USERDATA_EDIT: the user's relation goes to the server, then USER_EDITED, "object" = the user</li>
 * <li>USERDATA_DELETE: unfriends, then USER_DELETED, "object" = the user</li>
 * The user is named by its userId (uid).
 */
public class RequestSender {
    private static final String TAG = "RequestSender";
    private final Context context;
    private UserInfo self;
    private ExtendedInfo user;
    /**
     * Stays true unless setFlag(false) is called. Only the GET branch reads it.
     */
    private boolean store = true;

    public RequestSender(Context context) {
        this.context = context;
    }

    /** The signed-in user: name is the account, passwordHash the password's hash, which serves as its token. */
    public void setUserInfo(UserInfo self) {
        this.self = self;
    }

    /** The contact the request is about. */
    public void setUserData(ExtendedInfo user) {
        this.user = user;
    }

    /** false: a fetched user is only broadcast, not stored locally. */
    public void setFlag(boolean store) {
        this.store = store;
    }

    /** operation is a SyncOperation code. */
    public void send(final int operation) {
        // Each call starts its own thread, so two sends can run at the same time and their
        // broadcasts may arrive in either order.
        new Thread() {
            @Override
            public void run() {
                try {
                    exchange(operation);
                } catch (Exception e) {
                    LogUtils.e(TAG, "userdata " + operation + " failed: " + e);
                }
            }
        }.start();
    }

    void exchange(int operation) throws Exception {
        // Reading user.userId here makes a null user throw before any request is made. The caught
        // exception is logged like any other failure.
        String uid = String.valueOf(user.userId);
        // With no signed-in user set, the session's userName is used as the account, with an empty
        // token.
        String ac = self != null ? self.name : AppConfig.userSession.userName;
        String token = self != null ? self.passwordHash : "";
        if (operation == SyncOperation.USERDATA_GET.getCode()) {
            NetworkTasks.Reply r = NetworkTasks.get("userdata", "op", "get", "uid", uid, "ac", ac, "token", token);
            // GET is judged by r.ok(), while edit and delete are judged by the reply's response
            // code being "0". Any other reply throws, so nothing is broadcast.
            if (!r.ok()) throw new Exception(r.status + " " + r.body);
            ContactItem contact = new ContactItem();
            // Only the first user element of the reply is parsed.
            contact.info = NetworkTasks.parseUser(NetworkTasks.elements(r.body, "user").get(0));
            ContactDatabase users = ContactDatabase.getInstance(context);
            synchronized (users) { // no other save comes between the relation read and this save
                // The relation sent by the server is replaced with the one stored locally. Holding
                // the database lock keeps another save from slipping in between this read and the
                // save below.
                contact.info.relation = NetworkTasks.localRelation(contact.info.userId);
                if (store) users.saveUser(contact.info);
            }
            broadcast("com.obvovik.ttstorage.COMMON_OBJECT_ACTION", contact);
        } else {
            // Any code other than USERDATA_GET and USERDATA_EDIT is sent as "delete". For example,
            // USERDATA_DELETE gives op=delete.
            boolean edit = operation == SyncOperation.USERDATA_EDIT.getCode();
            // The type parameter carries the user's relation as its number. It is sent for both
            // edit and delete.
            NetworkTasks.Reply r = NetworkTasks.get("userdata", "op", edit ? "edit" : "delete", "uid", uid,
                    "type", String.valueOf(user.relation), "ac", ac, "token", token);
            if (!"0".equals(r.responseCode())) throw new Exception(r.status + " " + r.body);
            // The broadcast carries the ExtendedInfo that was passed in, not anything parsed from
            // the reply.
            broadcast(edit ? "com.obvovik.ttstorage.USER_EDITED" : "com.obvovik.ttstorage.USER_DELETED", user);
        }
    }

    /**
     * Every broadcast puts its payload under the single extra "object". Receivers tell the
     * payloads apart by the action.
     */
    private void broadcast(String action, Serializable object) {
        Intent intent = new Intent(action);
        intent.putExtra("object", object);
        context.sendBroadcast(intent);
    }
}
