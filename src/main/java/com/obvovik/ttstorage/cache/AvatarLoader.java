/*
 * Supplies avatar bytes for contacts and teams, taking them from a local cache file when one
 * exists and otherwise downloading them on a background thread. The queue methods skip ids that
 * are already pending and hand off to enqueue*, which reads the cache and adds a ChatItem to
 * pendingTasks only on a miss. startWorker starts DownloadThread, which about once a second
 * downloads the head task's image and saves it under the cache path. On success it passes the
 * bytes to each pending task with the same URL and announces each one by a broadcast. pendingTasks
 * is shared by caller threads and the worker, and most accesses to it lock on the list itself.
 */
package com.obvovik.ttstorage.cache;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.obvovik.ttstorage.Base.ChatItem;
import com.obvovik.ttstorage.Base.TeamItem;
import com.obvovik.ttstorage.Base.ContactItem;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ChatType;
import com.obvovik.ttstorage.constants.Flags;
import com.obvovik.utils.Utils.BitmapUtils;
import com.obvovik.utils.Utils.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AvatarLoader {
    private Context context;
    /**
     * Set lazily by getInstance, but the constructor stays public, so other loaders with their own
     * queues can still be created.
     */
    public static AvatarLoader instance = null;
    /**
     * Tasks waiting for download, in arrival order; the worker always takes index 0 and removes it
     * afterwards, and the needs* methods scan it so that the same id is not queued twice.
     */
    private List<ChatItem> pendingTasks = new ArrayList<ChatItem>();
    /**
     * Items that dispatchAvatar has already served; at the start of each round the worker removes
     * from pendingTasks every element equal to one of these.
     */
    private List<ChatItem> finishedTasks = new ArrayList<ChatItem>();

    // 构造
    public AvatarLoader(Context context) {
        this.context = context;
    }

    /**
     * Creates the shared loader on the first call; later calls swap in the given context, so
     * broadcasts go out through whichever context was passed last.
     */
    public static AvatarLoader getInstance(Context context) {
        if (instance == null) {
            instance = new AvatarLoader(context);
        } else
            instance.context = context;
        return instance;
    }

    /**
     * Skipped when a task for the same userId is already pending; with an empty avatar URL nothing
     * is loaded or queued.
     */
    public void queueContact(ContactItem contact) {
        if (needsContactAvatar(contact)) {
            enqueueContact(contact);
        }
    }

    /**
     * A repeat of a contact in the same list is normally skipped when the earlier copy was queued,
     * but cache hits never enter pendingTasks, so they are not deduplicated.
     */
    public void queueContacts(List<ContactItem> contacts) {
        for (int i = 0; i < contacts.size(); i++) {
            if (needsContactAvatar(contacts.get(i))) {
                enqueueContact(contacts.get(i));
            }
        }
    }

    /**
     * The log line is written whenever the team passes the duplicate check, whether or not
     * enqueueTeam actually queued it.
     */
    public void queueTeam(TeamItem team) {
        if (needsTeamAvatar(team)) {
            enqueueTeam(team);
            Log.i("tt", "下载群组头像==1==" + team.settings.icon);
        }
    }

    public void queueTeams(List<TeamItem> teamList) {
        for (int i = 0; i < teamList.size(); i++) {
            if (needsTeamAvatar(teamList.get(i))) {
                enqueueTeam(teamList.get(i));
            }
        }
    }

    /**
     * Returns false when any pending CONTACT task carries the same userId, and true otherwise,
     * including when the queue is empty; TEAM tasks are passed over by the type check.
     */
    public boolean needsContactAvatar(ContactItem contact) {
        synchronized (pendingTasks) {
            for (int i = 0; i < pendingTasks.size(); i++) {
                if (pendingTasks.get(i).type == ChatType.CONTACT.getCode()) {
                    if (contact.info.userId == pendingTasks.get(i).contact.info.userId) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Team counterpart of needsContactAvatar, matching on settings.id.
     */
    public boolean needsTeamAvatar(TeamItem team) {
        synchronized (pendingTasks) {
            for (int i = 0; i < pendingTasks.size(); i++) {
                if (pendingTasks.get(i).type == ChatType.TEAM.getCode()) {
                    if (team.settings.id == pendingTasks.get(i).team.settings.id) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * On a cache hit the bytes go straight into contact.avatar and no task is made; only a miss
     * adds a CONTACT task. The cache lookup keys on userName, while the duplicate check keys on
     * userId.
     */
    private void enqueueContact(ContactItem contact) {
        String accountId = contact.info.userName;
        String avatarUrl = contact.info.avatarUrl;
        if (!TextUtils.isEmpty(avatarUrl)) {
            contact.avatar = loadAvatarBytes(accountId, avatarUrl);
            if (contact.avatar == null) {
                ChatItem item = new ChatItem();
                item.type = ChatType.CONTACT.getCode();
                item.contact = contact;
                synchronized (pendingTasks) {
                    pendingTasks.add(item);
                }
            }
        }
    }

    /**
     * Queues a TEAM task only when no cached file was found and the icon has non-blank text; the
     * bytes read here only decide whether to queue, and they are logged.
     */
    private void enqueueTeam(TeamItem team) {
        byte[] bytes = loadAvatarBytesById(team.settings.id, team.settings.icon);
        Log.i("tt", "下载群组头像==2.0==" + team.settings.icon + "==" + bytes);
        if (bytes == null) {
            if (team.settings.icon != null && !TextUtils.isEmpty(team.settings.icon.trim())) {
                ChatItem item = new ChatItem();
                item.type = ChatType.TEAM.getCode();
                item.team = team;
                synchronized (pendingTasks) {
                    Log.i("tt", "下载群组头像==2==" + team.settings.icon);
                    pendingTasks.add(item);
                }
            }
        }
    }

    /**
     * Derives the cache name from the last URL segment. For ".../img/face.jpg" the name is
     * "face.jpg", dotIndex is 4 and the prefix is "face", so the file looked up is the contact
     * path for accountId and "face64". Returns null when the file is missing or when the name has
     * no dot past its first character, as with ".../avatar" or ".../.png".
     */
    public byte[] loadAvatarBytes(String accountId, String url) {
        byte[] avatar = null;
        String filename = url.substring(url.lastIndexOf("/") + 1, url.length());
        int dotIndex = filename.lastIndexOf(".");
        if (dotIndex > 0) {
            String prefix = filename.substring(0, dotIndex);
            String savePath = FileUtils.getContactAvatarPath(accountId, prefix + "64");
            File file = new File(savePath);
            if (file.exists()) {
                avatar = BitmapUtils.readBytes(file);
            }
        }
        return avatar;
    }

    /**
     * Same derivation as loadAvatarBytes, keyed by the team id as a string under the team avatar
     * path; a null or empty url returns null without touching the disk.
     */
    public byte[] loadAvatarBytesById(int teamId, String url) {

        byte[] avatar = null;
        if (!TextUtils.isEmpty(url)) {
            String filename = url.substring(url.lastIndexOf("/") + 1, url.length());
            int dotIndex = filename.lastIndexOf(".");
            if (dotIndex > 0) {
                String prefix = filename.substring(0, dotIndex);
                prefix = prefix + "64";
                String savePath = FileUtils.getTeamAvatarPath(String.valueOf(teamId), prefix);
                File file = new File(savePath);
                if (file.exists()) {
                    avatar = BitmapUtils.readBytes(file);
                }
            }
        }
        return avatar;
    }

    /**
     * Each call starts another worker thread, and each worker loops only while
     * AppConfig.currentActivity is non-null, checked at the top of each round.
     */
    public void startWorker() {
        new DownloadThread().start();
    }

    // 每秒从队列头部取出一个头像下载任务处理
    public class DownloadThread extends Thread {

        /**
         * Each round sleeps about one second first, so a worker fetches at most one avatar per
         * second; an interrupt is only printed and the loop goes on.
         */
        public void run() {
            while (AppConfig.currentActivity != null) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.i("tt", "imageDownQueue+==" + pendingTasks.size());
                synchronized (pendingTasks) {
                    // Drops tasks already served by dispatchAvatar before the next head is chosen.
                    pendingTasks.removeAll(finishedTasks);
                }
                ChatItem item = null;
                // Only reads the head: the item stays in the list during the download, so the
                // needs* methods still see it as pending and dispatchAvatar can match it.
                synchronized (pendingTasks) {
                    if (pendingTasks.size() > 0) {
                        item = pendingTasks.get(0);
                    }
                }
                if (item != null) {
                    if (item.type == ChatType.CONTACT.getCode()) {
                        // The download runs outside the pendingTasks lock, so needs* and enqueue*
                        // calls on other threads (the UI's among them) don't wait for the network.
                        downloadContactAvatar(item);
                    } else if (item.type == ChatType.TEAM.getCode()) {
                        downloadTeamAvatar(item);
                    }
                    // The task is removed whether the download succeeded, failed or was skipped,
                    // and the returned boolean is ignored, so a failed avatar is tried again only
                    // if a caller queues it anew.
                    synchronized (pendingTasks) {
                        pendingTasks.remove(item);
                    }
                }
            }
        }
    }

    /**
     * Returns true when the cached file already exists or when the fetch finished without an
     * exception, even if nothing decoded. Returns false on an exception or when the filename has
     * no usable dot.
     */
    private boolean downloadContactAvatar(ChatItem item) {
        String accountId = item.contact.info.userName;
        String avatarUrl = item.contact.info.avatarUrl;
        String filename = avatarUrl.substring(avatarUrl.lastIndexOf("/") + 1, avatarUrl.length());
        int dotIndex = filename.lastIndexOf(".");
        if (dotIndex > 0) {
            String prefix = filename.substring(0, dotIndex);
            String savePath = FileUtils.getContactAvatarPath(accountId, prefix + "64");
            Log.i("tt", "好友头像下载==" + accountId);
            File file = new File(savePath);
            if (!file.exists()) {
                String url = item.contact.info.avatarUrl;
                if (Flags.logEnabled)
                    Log.i("tt", "去服务器下载url图片：" + url);
                String imgUrl = url.substring(0, url.lastIndexOf("."));
                imgUrl = imgUrl + "64.png";
                if (Flags.logEnabled)
                    Log.i("tt", "去服务器下载url小图片：" + imgUrl + "保存成：" + savePath);
                HttpURLConnection conn = null;
                try {
                    URL u = new URL(imgUrl);
                    conn = (HttpURLConnection) u.openConnection();
                    // A stalled server is given up after these times, so the worker goes on to the
                    // next avatar.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(30000);
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(is); // 取得图片
                    if (bitmap != null) { // what is no image is not cached as the avatar
                        BitmapUtils.saveBitmap(bitmap, savePath);
                    }
                    // The broadcasts below run only when this conversion yields bytes.
                    item.contact.avatar = BitmapUtils.bitmapToBytes(bitmap);
                    if (item.contact.avatar != null) {
                        // 保存成功之后，立即将头像放到元素里面更新
                        synchronized (pendingTasks) {
                            dispatchAvatar(item, bitmap);
                        }
                        // 通过广播更新界面
                        Intent intent = new Intent("com.obvovik.ttstorage.FRIEND_DATA_READY");
                        intent.putExtra("object", item.contact);
                        context.sendBroadcast(intent);
                    }
                    return true;
                } catch (Exception e) {
                    Log.e("ERR", "下载好友最新资料失败=" + e.toString());
                    return false;
                } finally {
                    // The connection is released on every path out of the try, including decode
                    // and save failures.
                    if (conn != null) conn.disconnect();
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Team counterpart of downloadContactAvatar: the cache file is keyed by the team id, the bytes
     * go to team.payload and the broadcast action is TEAM_DATA_READY, with the same return rules.
     */
    private boolean downloadTeamAvatar(ChatItem item) {
        int teamId = item.team.settings.id;
        String avatarUrl = item.team.settings.icon;
        String filename = avatarUrl.substring(avatarUrl.lastIndexOf("/") + 1, avatarUrl.length());
        int dotIndex = filename.lastIndexOf(".");
        if (dotIndex > 0) {
            String prefix = filename.substring(0, dotIndex);
            prefix = prefix + "64";
            String savePath = FileUtils.getTeamAvatarPath(String.valueOf(teamId), prefix);
            File file = new File(savePath);
            if (!file.exists()) {
                // Appending "64.png" after the last dot of the full URL mirrors the "<prefix>64"
                // cache name derived above.
                String imgUrl = avatarUrl.substring(0, avatarUrl.lastIndexOf("."));
                imgUrl = imgUrl + "64.png";
                if (Flags.logEnabled)
                    Log.i("tt", "去服务器下载群组url图片：" + imgUrl + "保存成：" + savePath);
                HttpURLConnection conn = null;
                try {
                    URL u = new URL(imgUrl);
                    conn = (HttpURLConnection) u.openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(30000);
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(is); // 取得图片

                    if (bitmap != null) { // what is no image is not cached as the avatar
                        BitmapUtils.saveBitmap(bitmap, savePath);
                    }
                    item.team.payload = BitmapUtils.bitmapToBytes(bitmap);
                    if (item.team.payload != null) {
                        synchronized (pendingTasks) {
                            dispatchAvatar(item, bitmap);
                        }
                        Log.i("tt", "下载群组头像==4==" + item.team.settings.icon);
                        Intent intent = new Intent("com.obvovik.ttstorage.TEAM_DATA_READY");
                        intent.putExtra("object", item.team);
                        context.sendBroadcast(intent);
                    }
                    return true;
                } catch (Exception e) {
                    Log.i("tt", "下载64位图片异常" + e);
                    return false;
                } finally {
                    if (conn != null) conn.disconnect();
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Called only from the download methods, which call it inside the pendingTasks lock.
     * Every pending task of the same type with an equal avatar URL gets the bytes and its own
     * broadcast. The downloaded head matches itself, so it is also broadcast here, before the
     * caller's own broadcast.
     */
    private void dispatchAvatar(ChatItem item, Bitmap bitmap) {
        // Relies on the caller's lock on pendingTasks, since it reads and writes task fields by
        // index over the live list.
        for (int i = 0; i < pendingTasks.size(); i++) {
            if (pendingTasks.get(i).type == item.type) {
                if (item.type == ChatType.CONTACT.getCode()) {
                    // Matching is by URL, so contacts with different ids that share one avatar URL
                    // all receive the same bytes.
                    if (item.contact.info.avatarUrl.equals(pendingTasks.get(i).contact.info.avatarUrl)) {
                        // The head item is recorded, once per match, rather than the matched task.
                        finishedTasks.add(item);
                        pendingTasks.get(i).contact.avatar = BitmapUtils.bitmapToBytes(bitmap);
                        Intent intent = new Intent("com.obvovik.ttstorage.FRIEND_DATA_READY");
                        intent.putExtra("object", pendingTasks.get(i).contact);
                        context.sendBroadcast(intent);
                    }
                } else if (item.type == ChatType.TEAM.getCode()) {
                    if (item.team.settings.icon.equals(pendingTasks.get(i).team.settings.icon)) {
                        finishedTasks.add(item);
                        pendingTasks.get(i).team.payload = BitmapUtils.bitmapToBytes(bitmap);
                        Intent intent = new Intent("com.obvovik.ttstorage.TEAM_DATA_READY");
                        intent.putExtra("object", pendingTasks.get(i).team);
                        context.sendBroadcast(intent);
                    }
                }
            }
        }
    }
}
