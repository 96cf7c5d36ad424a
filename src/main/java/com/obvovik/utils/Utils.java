package com.obvovik.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The app's small helpers, grouped by what they work on.
 */
public class Utils {

    /** Ints on the chat links: 4 bytes, least significant first. */
    public static class BitmapEncoder {
        public static byte[] intToBytes(int value) {
            return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
        }

        public static String toHex(byte[] bytes) {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        }
    }

    public static class BitmapUtils {
        /** The file's bytes, or null when it can't be read. */
        public static byte[] readBytes(File file) {
            try {
                return Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                return null;
            }
        }

        public static byte[] bitmapToBytes(Bitmap bitmap) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return out.toByteArray();
        }

        public static void saveBitmap(Bitmap bitmap, String path) {
            File file = new File(path);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bitmapToBytes(bitmap));
            } catch (IOException e) {
                LogUtils.logException("tt", e);
            }
        }
    }

    /**
     * Where the app keeps its files: the signed-in user's database, and avatars and other files
     * under the app's files folder.
     */
    public static class FileUtils {
        public static final String avatarDir = "avatar";

        /** The running application, which every path is taken from (and tasks started without a Context use). */
        public static Context appContext() {
            try {
                return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The file name of a user's database. */
        public static String getDbName(String user) {
            return "tt_" + user + ".db";
        }

        /** The full path of a user's database, the file that DBHelper creates. */
        public static String getDatabasePath(String user) {
            File file = appContext().getDatabasePath(getDbName(user));
            file.getParentFile().mkdirs();
            return file.getPath();
        }

        /** A file in a folder under the app's files folder; the folder is made if missing. */
        public static String getFilePath(String dir, String name) {
            File folder = new File(appContext().getFilesDir(), dir);
            folder.mkdirs();
            return new File(folder, name).getPath();
        }

        /** A path as stored with a message: absolute as it is, else a file in the user's folder. */
        public static String resolveFilePath(String name, String user) {
            if (name == null || name.startsWith(File.separator)) {
                return name;
            }
            return getFilePath(user, name);
        }

        /** The app's foreground flag and the notices switch; each holds a number. */
        public static final String stateFile = "state";
        public static final String statusPath = "status";

        public static String getContactAvatarPath(String account, String name) {
            return getFilePath(avatarDir + File.separator + account, name);
        }

        public static String getTeamAvatarPath(String teamId, String name) {
            return getFilePath(avatarDir + File.separator + "team" + File.separator + teamId, name);
        }
    }

    public static class FileUtils2 {
        public static boolean exists(String path) {
            return !TextUtils.isEmpty(path) && new File(path).exists();
        }

        public static byte[] readBytes(File file) {
            return BitmapUtils.readBytes(file);
        }

        /** The extension of a file name or URL, without the dot; "" when it has none. */
        public static String getFileExtension(String name) {
            String last = name.substring(name.lastIndexOf('/') + 1);
            int dot = last.lastIndexOf('.');
            return dot < 0 ? "" : last.substring(dot + 1);
        }
    }

    public static class CommonUtils {
        /** Quotes for a literal inside '...' in SQL. */
        public static String escapeSql(String text) {
            return text == null ? "" : text.replace("'", "''");
        }

        /** Text as stored by escapeSql: SQLite has already undone the quoting. */
        public static String decodeDbText(String text) {
            return text == null ? "" : text;
        }

        /** Text from the server's XML and JSON, which their parsers have already unescaped. */
        public static String decodeServerText(String text) {
            return text == null ? "" : text;
        }

        /** The number kept in a file under the files folder, 0 when there is none. */
        public static int checkStatus(String file) {
            byte[] bytes = BitmapUtils.readBytes(new File(FileUtils.getFilePath("", file)));
            try {
                return bytes == null ? 0 : Integer.parseInt(new String(bytes, StandardCharsets.UTF_8).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public static int getAppState(String file) {
            return checkStatus(file);
        }

        public static void setAppState(int state, String file) {
            try (FileOutputStream out = new FileOutputStream(FileUtils.getFilePath("", file))) {
                out.write(String.valueOf(state).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                LogUtils.logException("tt", e);
            }
        }

        public static boolean isServiceRunning(Context context, String className) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (info.service.getClassName().equals(className)) {
                    return true;
                }
            }
            return false;
        }
    }

    public static class NetworkUtils {
        /** -1 without a connectivity service, 0 when offline, else 1 for Wi-Fi and 2 for others. */
        public static int getNetworkType(Context context) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return -1;
            }
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return 0;
            }
            return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
        }
    }

    public static class TimeUtils {
        /** Seconds since 1970, as the chat links and the database keep time. */
        public static int currentTime() {
            return (int) (System.currentTimeMillis() / 1000);
        }

        public static long getCurrentTime() {
            return System.currentTimeMillis();
        }
    }

    public static class HashUtils {
        /** MD5 of the text, in hex. */
        public static String hash(String text) throws NoSuchAlgorithmException {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return BitmapEncoder.toHex(md5.digest(text.getBytes(StandardCharsets.UTF_8)));
        }
    }

    public static class StringUtils {
        public static boolean isEmpty(String text) {
            return text == null || text.trim().length() == 0;
        }
    }

    public static class LogUtils {
        public static void e(String tag, String message) {
            Log.e(tag, String.valueOf(message));
        }

        public static void logException(String tag, Throwable e) {
            Log.e(tag, String.valueOf(e), e);
        }

        public static void logError(String tag, Throwable e) {
            logException(tag, e);
        }

        public static void logDebug(String tag, String message) {
            Log.d(tag, String.valueOf(message));
        }
    }
}
