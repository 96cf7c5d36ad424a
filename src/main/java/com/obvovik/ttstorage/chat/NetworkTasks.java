/*
 * Sends every call to the app's HTTP API: get and post build "api/<name>?k=v" from key and value
 * pairs, exchange runs it on an HttpURLConnection, and a Reply holds the status and body text,
 * with the JSON fields ResponseCode and ResponseData read on demand. Each task runs one or two
 * exchanges on its own thread and reports by sending a Message with a fixed what code to the
 * caller's Handler, by posting a Runnable, or through a callback. Some tasks also write to the
 * local stores: saveTeam keeps the local no-disturb flag, and the users' relation reads and saves
 * happen while holding the shared ContactDatabase instance. Tasks read
 * AppConfig.userSession.userName when they run, so the session must be set before they start.
 */
package com.obvovik.ttstorage.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.obvovik.ttstorage.Base.TeamItem;
import com.obvovik.ttstorage.cache.TeamStore;
import com.obvovik.ttstorage.cache.ContactDatabase;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ContactRelation;
import com.obvovik.ttstorage.constants.ExtendedInfo;
import com.obvovik.ttstorage.constants.GroupRecord;
import com.obvovik.ttstorage.constants.TeamInfo;
import com.obvovik.utils.Utils.FileUtils;
import com.obvovik.utils.Utils.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The app's calls to the HTTP API at AppConfig.chatUploadUrl + "api/<name>". Each task is a
 * Thread: start() runs the exchange and hands the result to the caller's Handler or callback in
 * the shape the caller reads. A failed request posts nothing (it is logged) unless the caller has a
 * failure branch, which the task notes.
 */
public class NetworkTasks {
    private static final String TAG = "NetworkTasks";
    /**
     * Timeouts are in milliseconds: 10 seconds to connect and 30 seconds per read, so a stalled
     * server holds a task's thread that long before it fails.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    /** While true, MessageStore's timer starts no PollTask. */
    public static volatile boolean stopped = false;

    /** Result of an UploadTask, called on the task's thread. */
    public interface UploadCallback {
        /** json is the server's reply; its ResponseData is the file's path relative to chatUploadUrl. */
        void onSuccess(int statusCode, String json);

        /**
         * statusCode is -1 when the request threw before any reply arrived; otherwise it is the
         * HTTP status, with the body as error.
         */
        void onFailure(int statusCode, String error);
    }

    /** One exchange with the API: the HTTP status and the body as text. */
    public static final class Reply {
        public final int status;
        /**
         * The body is "" when the server sent no body; it is never null.
         */
        public final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public boolean ok() {
            // Only 200 counts. A 201 or 204 reply is treated as not ok.
            return status == HttpURLConnection.HTTP_OK;
        }

        /** ResponseCode of a JSON reply, "" when the body is not one. */
        public String responseCode() {
            try {
                // optString gives "" when the key is missing. A body that is not a JSON object
                // throws and also gives "", so an XML body never matches "0".
                return new JSONObject(body).optString("ResponseCode");
            } catch (Exception e) {
                return "";
            }
        }

        /** ResponseData of a JSON reply, "" when the body is not one. */
        public String responseData() {
            try {
                return new JSONObject(body).optString("ResponseData");
            } catch (Exception e) {
                return "";
            }
        }
    }

    /** GET api/<api>?k=v&...; params are key, value pairs, encoded here. */
    public static Reply get(String api, String... params) throws IOException {
        // With no params the URL ends in a bare "?".
        return exchange("GET", api + "?" + query(params), null, null);
    }

    /** POST of a raw body to api/<api>?k=v&... */
    public static Reply post(String api, byte[] body, String contentType, String... params) throws IOException {
        return exchange("POST", api + "?" + query(params), body, contentType);
    }

    private static String query(String... params) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Pairs are read two at a time, so an odd trailing key is dropped: ("a", "1", "b") gives
        // "a=1". A null value is sent as an empty value.
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (sb.length() > 0) sb.append('&');
            // URLEncoder encodes a space as "+", so "a b" is sent as "a+b".
            sb.append(URLEncoder.encode(params[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
        }
        return sb.toString();
    }

    /** path is "<api>?<query>"; the body of an error status is read too. */
    private static Reply exchange(String method, String path, byte[] body, String contentType) throws IOException {
        // chatUploadUrl is followed directly by "api/", so it has to end with the path separator
        // itself.
        HttpURLConnection conn = (HttpURLConnection) new URL(AppConfig.chatUploadUrl + "api/" + path).openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod(method);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                // Fixed-length mode sends a Content-Length header and does not use chunked
                // transfer.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            // Reading the status sends the request, and the body if there is one, when it has not
            // been sent yet.
            int status = conn.getResponseCode();
            // For statuses of 400 and above the body is on the error stream, which can be null;
            // the check below handles that case.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) data.write(buf, 0, n);
                in.close();
            }
            // The body is always decoded as UTF-8, whatever charset the reply declares.
            return new Reply(status, new String(data.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            // Runs on every path, including after an IOException, so the connection is released
            // either way.
            conn.disconnect();
        }
    }

    private static void post(Handler handler, int what, Object obj) {
        // The Message carries only what and obj; arg1 and arg2 are left at 0.
        handler.sendMessage(handler.obtainMessage(what, obj));
    }

    private static void failed(String task, Object why) {
        // Only logs. Callers decide whether anything else happens.
        LogUtils.e(TAG, task + " failed: " + why);
    }

    /** The elements named tag in an XML document, document order. */
    static List<Element> elements(String xml, String tag) throws Exception {
        // Parses the whole body into a DOM; a body that is not XML throws.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        List<Element> result = new ArrayList<Element>();
        // getElementsByTagName returns only descendants, so a root element with the wanted tag is
        // added first. For "<users><user/><user/></users>" and "user" the result has two elements,
        // and for a lone "<user/>" it has one.
        if (tag.equals(root.getTagName())) result.add(root);
        NodeList nodes = root.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) result.add((Element) nodes.item(i));
        return result;
    }

    /** A <user/> as MessageStore.parseUserDetailXml and parseUserXml read it. */
    static ExtendedInfo parseUser(Element e) {
        ExtendedInfo user = new ExtendedInfo();
        // getAttribute gives "" for a missing attribute, and parseInt then throws. So id,
        // usertype, isreal and sex must be present and numeric, or the whole task fails.
        user.userId = Integer.parseInt(e.getAttribute("id"));
        user.userName = e.getAttribute("account");
        user.nickName = e.getAttribute("realname");
        user.avatarUrl = e.getAttribute("icon");
        user.sign = e.getAttribute("sign");
        // Any non-empty status attribute gives 1, and an absent or empty one gives 0.
        user.onlineStatus = e.getAttribute("status").isEmpty() ? 0 : 1;
        user.userType = Integer.parseInt(e.getAttribute("usertype"));
        user.mail = e.getAttribute("mail");
        user.mobile = e.getAttribute("mobile");
        user.isReal = Integer.parseInt(e.getAttribute("isreal"));
        user.sex = Integer.parseInt(e.getAttribute("sex"));
        user.surname = e.getAttribute("surname");
        user.givenName = e.getAttribute("givename");
        return user;
    }

    /** The user's relation kept locally, STRANGER for a user not stored yet. */
    public static int localRelation(int uid) {
        int type = ContactDatabase.getInstance(FileUtils.appContext()).getContactType(uid);
        // getContactType returns a negative value for a user that is not stored, and that case
        // maps to STRANGER's code.
        return type < 0 ? ContactRelation.STRANGER.getCode() : type;
    }

    /** Stores a team and its member rows, keeping the local no-disturb setting. */
    public static void saveTeam(TeamInfo team) {
        TeamStore store = TeamStore.getInstance(FileUtils.appContext());
        // The stored team is read before the save, so the local no-disturb choice survives the
        // server's copy.
        TeamInfo old = store.findTeam(team.id);
        if (old != null) team.noDisturb = old.noDisturb;
        store.saveTeamInfo(team);
        // "3, 5,,7" adds members 3, 5 and 7. addMember skips members already stored, and nothing
        // here removes members missing from the list.
        for (String uid : team.members.split(",")) {
            if (!uid.trim().isEmpty()) store.addMember(team.id, Integer.parseInt(uid.trim()));
        }
    }

    /**
     * Asks whether the server holds a sent message: posts what=0 (it does) or what=-2 (send it
     * again), obj = localId. query is the caller's "?tid=..&type=..&id=..&time=..&ac=..&sb=1", for a
     * team message "?teamid=..&id=..&type=..&time=..&ac=..&sb=1".
     */
    public static class MessageQueryTask extends Thread {
        private final Handler handler;
        private final String query;
        private final int localId;
        private final boolean team;

        /** team: the query is a team message's (api/teamquery) rather than a 1:1 one (api/msgquery). */
        public MessageQueryTask(Handler handler, String query, int localId, boolean team) {
            this.handler = handler;
            this.query = query;
            this.localId = localId;
            this.team = team;
        }

        @Override
        public void run() {
            try {
                // query is appended right after the api name, so it must start with "?" and
                // already be encoded.
                Reply r = exchange("GET", (team ? "teamquery" : "msgquery") + query, null, null);
                String code = r.responseCode();
                // localId is boxed into an Integer for obj. Any other code, including a body that
                // is not JSON, posts nothing.
                if ("0".equals(code)) post(handler, 0, localId);
                else if ("-2".equals(code)) post(handler, -2, localId);
                else failed("message query", r.status + " " + r.body);
            } catch (IOException e) {
                failed("message query", e);
            }
        }
    }

    /** Tells the server a pushed message was shown. Fire and forget. */
    public static class MessageAckTask extends Thread {
        private final int messageId, teamId;
        private final String uniqueId;

        public MessageAckTask(int messageId, int teamId, String uniqueId) {
            this.messageId = messageId;
            this.teamId = teamId;
            this.uniqueId = uniqueId;
        }

        @Override
        public void run() {
            try {
                Reply r = get("msgack", "id", String.valueOf(messageId), "teamid", String.valueOf(teamId), "uid", uniqueId);
                // Only ResponseCode "0" counts as success; anything else is only logged.
                if (!"0".equals(r.responseCode())) failed("message ack", r.status + " " + r.body);
            } catch (IOException e) {
                failed("message ack", e);
            }
        }
    }

    /**
     * Uploads a file's bytes. onSuccess gets the HTTP status and the JSON reply (ResponseData = the
     * remote path); onFailure gets the status (-1 when no reply came) and the reason.
     */
    public static class UploadTask extends Thread {
        private final UploadCallback callback;
        private final String token, fileName;
        private final byte[] data;

        public UploadTask(UploadCallback callback, String token, String fileName, byte[] data) {
            this.callback = callback;
            this.token = token;
            this.fileName = fileName;
            this.data = data;
        }

        @Override
        public void run() {
            Reply r;
            try {
                // A null data array is sent as an empty body.
                r = post("upload", data == null ? new byte[0] : data, "application/octet-stream",
                        "token", token, "name", fileName, "ac", AppConfig.userSession.userName);
            } catch (IOException e) {
                failed("upload", e);
                // onFailure runs on this worker thread, as onSuccess does.
                callback.onFailure(-1, String.valueOf(e));
                return;
            }
            // Success needs both HTTP 200 and ResponseCode "0". A 200 reply with code "1" goes to
            // onFailure(200, body).
            if (r.ok() && "0".equals(r.responseCode())) callback.onSuccess(r.status, r.body);
            else callback.onFailure(r.status, r.body);
        }
    }

    /**
     * One poll: posts what=0 with the official messages document (<msgs><msg ..>) and what=400
     * with the 1:1 <messages> document, each only when it holds a message.
     */
    public static class PollTask extends Thread {
        private final Handler handler;

        public PollTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            // The account is read once, so both polls use the same account.
            String ac = AppConfig.userSession.userName;
            try {
                // An IOException on the official poll skips the chat poll as well.
                Reply official = get("poll", "ac", ac, "type", "official");
                // Checking for "<msg " with its trailing space means an empty "<msgs></msgs>"
                // reply posts nothing, and a non-200 reply posts nothing either.
                if (official.ok() && official.body.contains("<msg ")) post(handler, 0, official.body);
                Reply chat = get("poll", "ac", ac, "type", "chat");
                if (chat.ok() && chat.body.contains("<msg ")) post(handler, 400, chat.body);
            } catch (IOException e) {
                failed("poll", e);
            }
        }
    }

    /**
     * Loads the signed-in user's own profile into AppConfig.userSession through
     * MessageStore.updateSelfInfo. That runs on the handler's thread as a posted Runnable: any
     * message to ChatService's handler would take its reconnect branch.
     */
    public static class UserDetailTask extends Thread {
        private final Handler handler;
        private final String token, account;

        /** token: the user's password or auth token; account: null for the signed-in user. */
        public UserDetailTask(Handler handler, String token, String account) {
            this.handler = handler;
            this.token = token;
            this.account = account;
        }

        @Override
        public void run() {
            try {
                // A null account is replaced by the signed-in user's name.
                final Reply r = get("userdetail", "token", token,
                        "ac", account == null ? AppConfig.userSession.userName : account);
                // Only the status is checked here; updateSelfInfo gets the body as it is.
                if (!r.ok()) {
                    failed("user detail", r.status + " " + r.body);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MessageStore.getInstance(FileUtils.appContext()).updateSelfInfo(r.body);
                    }
                });
            } catch (IOException e) {
                failed("user detail", e);
            }
        }
    }

    /**
     * Fetches one user: posts what=20 with an ExtendedInfo (fields as parseUserDetailXml fills
     * them), its relation the one stored locally or STRANGER.
     */
    public static class FriendInfoTask extends Thread {
        private final Handler handler;
        private final String uid, token, teamId;

        public FriendInfoTask(Handler handler, String uid, String token, String teamId) {
            this.handler = handler;
            this.uid = uid;
            this.token = token;
            this.teamId = teamId;
        }

        @Override
        public void run() {
            try {
                // A null teamId is sent as an empty value.
                Reply r = get("friendinfo", "uid", uid, "token", token, "teamid", teamId, "ac", AppConfig.userSession.userName);
                if (!r.ok()) {
                    failed("friend info " + uid, r.status + " " + r.body);
                    return;
                }
                // With no <user> element, get(0) throws; the catch below logs it and nothing is
                // posted.
                ExtendedInfo user = parseUser(elements(r.body, "user").get(0));
                // The relation comes from the local store, not from the server.
                user.relation = localRelation(user.userId);
                post(handler, 20, user);
            } catch (Exception e) {
                failed("friend info " + uid, e);
            }
        }
    }

    /**
     * For a team message that came in before its team was stored: stores the team and its members
     * (users kept with their local relation, STRANGER when new), then hands the message to
     * TeamChatService.dispatchMessages on the main thread, which saves and announces it.
     */
    public static class UserFetchTask extends Thread {
        private final GroupRecord record;
        private final Context context;

        public UserFetchTask(GroupRecord record, Context context) {
            this.record = record;
            this.context = context;
        }

        @Override
        public void run() {
            try {
                // record.type is what this task uses as the team id.
                String teamId = String.valueOf(record.type), ac = AppConfig.userSession.userName;
                Reply team = get("teaminfo", "teamid", teamId, "ac", ac);
                if (!team.ok()) {
                    failed("team " + teamId, team.status + " " + team.body);
                    return;
                }
                saveTeam(MessageStore.parseTeamInfo(team.body));
                // If the member list fails, the member users are not saved, but the message is
                // still dispatched below.
                Reply members = get("teammembers", "teamid", teamId, "ac", ac);
                if (members.ok()) {
                    ContactDatabase users = ContactDatabase.getInstance(context);
                    for (Element e : elements(members.body, "user")) {
                        ExtendedInfo user = parseUser(e);
                        // ContactsSyncTask locks the same shared instance, so one task's
                        // read-then-save cannot interleave with the other's.
                        synchronized (users) { // the relation read and the save are one step
                            user.relation = localRelation(user.userId);
                            users.saveUser(user);
                        }
                    }
                }
                // dispatchMessages takes a list, so the single record is wrapped in one.
                final List<GroupRecord> list = new ArrayList<GroupRecord>();
                list.add(record);
                // The Handler is bound to the main looper, so dispatch runs on the main thread
                // whatever thread started the task.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        TeamChatService.getInstance(context).dispatchMessages(list);
                    }
                });
            } catch (Exception e) {
                failed("team members " + record.type, e);
            }
        }
    }

    /**
     * Stores the teams the user belongs to (members included, local no-disturb kept) and
     * broadcasts TEAM_LIST_DOWN_LOAD_OK; then posts what=7000 with the JSON array of team messages
     * queued while offline, when there are any.
     */
    public static class TeamFetchTask extends Thread {
        private final Handler handler;
        private final String token, type;

        public TeamFetchTask(Handler handler, String token, String type) {
            this.handler = handler;
            this.token = token;
            this.type = type;
        }

        @Override
        public void run() {
            String ac = AppConfig.userSession.userName;
            try {
                Reply teams = get("teamlist", "token", token, "ac", ac, "type", type);
                if (teams.ok()) {
                    // The broadcast is sent only after every team in a 200 reply has been saved.
                    for (TeamItem t : MessageStore.parseTeamList(teams.body)) saveTeam(t.settings);
                    FileUtils.appContext().sendBroadcast(new Intent("com.obvovik.ttstorage.TEAM_LIST_DOWN_LOAD_OK"));
                } else {
                    failed("team list", teams.status + " " + teams.body);
                }
                // Offline messages are fetched even when the team list failed.
                Reply offline = get("teamoffline", "token", token, "ac", ac);
                // The body is trimmed first, so a padded "[]" posts nothing and "  [{..}]" is
                // posted trimmed.
                String json = offline.body.trim();
                if (offline.ok() && json.startsWith("[") && !json.equals("[]")) post(handler, 7000, json);
            } catch (Exception e) {
                failed("team list", e);
            }
        }
    }

    /** Stores the user's friends from the server (relation FRIEND unless blacklisted locally). */
    public static class ContactsSyncTask extends Thread {
        @Override
        public void run() {
            try {
                Reply r = get("friends", "ac", AppConfig.userSession.userName);
                if (!r.ok()) {
                    failed("friends", r.status + " " + r.body);
                    return;
                }
                ContactDatabase users = ContactDatabase.getInstance(FileUtils.appContext());
                for (Element e : elements(r.body, "user")) {
                    ExtendedInfo user = parseUser(e);
                    synchronized (users) { // the relation read and the save are one step
                        // A locally blacklisted user stays blacklisted. Every other local
                        // relation, including a missing one, becomes FRIEND.
                        boolean blocked = users.getContactType(user.userId) == ContactRelation.BLACKLIST.getCode();
                        user.relation = blocked ? ContactRelation.BLACKLIST.getCode() : ContactRelation.FRIEND.getCode();
                        users.saveUser(user);
                    }
                }
            } catch (Exception e) {
                failed("friends", e);
            }
        }
    }

    /** Reports the push registration id and the app version. Fire and forget. */
    public static class RegistrationIdTask extends Thread {
        private final String regId, version;

        public RegistrationIdTask(String regId, String version) {
            this.regId = regId;
            this.version = version;
        }

        @Override
        public void run() {
            try {
                Reply r = get("regid", "regid", regId, "version", version, "ac", AppConfig.userSession.userName);
                if (!"0".equals(r.responseCode())) failed("registration id", r.status + " " + r.body);
            } catch (IOException e) {
                failed("registration id", e);
            }
        }
    }

    /** Fetches a team: posts what=10030 with its TeamInfo. */
    public static class TeamInfoTask extends Thread {
        /**
         * The fields are package-private so that the subclasses' run methods can use them.
         */
        final int teamId;
        final Handler handler;

        public TeamInfoTask(int teamId, Context context, Handler handler) {
            this.teamId = teamId;
            this.handler = handler;
        }

        /** The team, or null when the server has none by that id; throws when no reply came. */
        TeamInfo fetch() throws Exception {
            // fetch is shared by the three team tasks. A 404 returns null, another non-200 status
            // throws, and a body that parseTeamInfo cannot read throws too, so callers can tell
            // "no such team" from a failed request.
            Reply r = get("teaminfo", "teamid", String.valueOf(teamId), "ac", AppConfig.userSession.userName);
            if (r.status == HttpURLConnection.HTTP_NOT_FOUND) return null;
            if (!r.ok()) throw new IOException(r.status + " " + r.body);
            TeamInfo team = MessageStore.parseTeamInfo(r.body);
            if (team == null) throw new IOException("unreadable team: " + r.body);
            return team;
        }

        @Override
        public void run() {
            try {
                TeamInfo team = fetch();
                // A missing team is only logged here; ApplyTeamTask posts it instead.
                if (team != null) post(handler, 10030, team);
                else failed("team " + teamId, "no such team");
            } catch (Exception e) {
                failed("team " + teamId, e);
            }
        }
    }

    /**
     * Fetches a team: posts a TeamItem (settings = the team) as what=10, which
     * ChatTeamActivity reads, and as what=10002, which ApplyforTeamQrActivity reads.
     */
    public static class TeamSyncTask extends TeamInfoTask {
        public TeamSyncTask(int teamId, Context context, Handler handler) {
            super(teamId, context, handler);
        }

        @Override
        public void run() {
            try {
                TeamInfo team = fetch();
                if (team == null) {
                    failed("team " + teamId, "no such team");
                    return;
                }
                TeamItem data = new TeamItem();
                data.settings = team;
                // The same TeamItem instance goes into both messages, so a change made by one
                // reader is seen by the other.
                post(handler, 10, data);
                post(handler, 10002, data);
            } catch (Exception e) {
                failed("team " + teamId, e);
            }
        }
    }

    /** Before joining a team: posts what=10030 with its TeamInfo, or what=10040 with null when it is gone. */
    public static class ApplyTeamTask extends TeamInfoTask {
        public ApplyTeamTask(int teamId, Context context, Handler handler) {
            super(teamId, context, handler);
        }

        @Override
        public void run() {
            try {
                TeamInfo team = fetch();
                if (team != null) post(handler, 10030, team);
                else post(handler, 10040, null);
            } catch (Exception e) {
                failed("team " + teamId, e);
            }
        }
    }

    /** Fetches a team's members: posts what=20 with the <users><user .../>...</users> document. */
    public static class TeamMembersTask extends Thread {
        private final Handler handler;
        private final String account, teamId;

        public TeamMembersTask(Handler handler, String account, String teamId) {
            this.handler = handler;
            this.account = account;
            this.teamId = teamId;
        }

        @Override
        public void run() {
            try {
                Reply r = get("teammembers", "teamid", teamId, "ac", account);
                // obj is the raw XML body, and it is posted unparsed.
                if (r.ok()) post(handler, 20, r.body);
                else failed("team members " + teamId, r.status + " " + r.body);
            } catch (IOException e) {
                failed("team members " + teamId, e);
            }
        }
    }

    /**
     * A team operation by account. On success posts, with obj = value: removeuser 1, modname 2,
     * modintro 3, dissolved 7, adduser 8, nodisturb 9, modicon 11, setadmin 12; create 13 (teamId
     * "0", value the members' ids) with obj = the new team's id.
     */
    public static class TeamOperationTask extends Thread {
        private final Handler handler;
        private final String account, teamId, action, value;

        public TeamOperationTask(Handler handler, String account, String teamId, String action, String value) {
            this.handler = handler;
            this.account = account;
            this.teamId = teamId;
            this.action = action;
            this.value = value;
        }

        private static int what(String action) {
            // An unknown action returns -1, which run treats as a failure.
            switch (action) {
                case "removeuser": return 1;
                case "modname": return 2;
                case "modintro": return 3;
                case "dissolved": return 7;
                case "adduser": return 8;
                case "nodisturb": return 9;
                case "modicon": return 11;
                case "setadmin": return 12;
                case "create": return 13;
                default: return -1;
            }
        }

        @Override
        public void run() {
            try {
                Reply r = get("teamop", "ac", account, "teamid", teamId, "action", action, "value", value);
                // An unknown action still sends the request, and the reply is then only logged.
                if (!"0".equals(r.responseCode()) || what(action) < 0) {
                    failed("team " + action, r.status + " " + r.body);
                    return;
                }
                // For "modname" with value "Team A", this posts what=2 with obj "Team A". For
                // "create", obj is ResponseData, the new team's id.
                post(handler, what(action), "create".equals(action) ? r.responseData() : value);
            } catch (IOException e) {
                failed("team " + action, e);
            }
        }
    }

    /**
     * Uploads a team's avatar (base64 image): posts what=10 with the reply
     * <Data><Head><RETCODE/></Head><Body><URL/></Body></Data> ("" when no reply came).
     */
    public static class TeamAvatarUploadTask extends Thread {
        private final Handler handler;
        private final String teamId, imageData;
        private final int setAdmin;

        public TeamAvatarUploadTask(Handler handler, String teamId, String imageData, int setAdmin) {
            this.handler = handler;
            this.teamId = teamId;
            this.imageData = imageData;
            this.setAdmin = setAdmin;
        }

        @Override
        public void run() {
            // Starts as "" so the handler still gets what=10 when the request throws. The status
            // is not checked, so an error body is posted as it came.
            String reply = "";
            try {
                reply = post("avatar", imageData.getBytes(StandardCharsets.UTF_8), "text/plain", "teamid", teamId,
                        "setadmin", String.valueOf(setAdmin), "ac", AppConfig.userSession.userName).body;
            } catch (IOException e) {
                failed("team avatar", e);
            }
            post(handler, 10, reply);
        }
    }

    /** Uploads the user's avatar (base64 image): posts what=0 with the RETCODE reply ("" when none came). */
    public static class UserAvatarUploadTask extends Thread {
        private final Handler handler;
        private final String userId, imageData;

        public UserAvatarUploadTask(Handler handler, String userId, String imageData) {
            this.handler = handler;
            this.userId = userId;
            this.imageData = imageData;
        }

        @Override
        public void run() {
            // Starts as "" so that what=0 is always posted, even after an IOException. Error
            // bodies are posted as they came.
            String reply = "";
            try {
                reply = post("avatar", imageData.getBytes(StandardCharsets.UTF_8), "text/plain", "uid", userId,
                        "ac", AppConfig.userSession.userName).body;
            } catch (IOException e) {
                failed("user avatar", e);
            }
            post(handler, 0, reply);
        }
    }
}
