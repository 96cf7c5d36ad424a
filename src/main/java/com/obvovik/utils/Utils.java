package com.obvovik.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The app's small helpers, grouped by what they work on.
 */
public class Utils {

    /** Ints on the chat links: 4 bytes, least significant first. */
    public static class BitmapEncoder {
        public static byte[] intToBytes(int value) {
            return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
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

        /** The running application, which every path is taken from. */
        static Context appContext() {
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

        public static String getContactAvatarPath(String account, String name) {
            return getFilePath(avatarDir + File.separator + account, name);
        }

        public static String getTeamAvatarPath(String teamId, String name) {
            return getFilePath(avatarDir + File.separator + "team" + File.separator + teamId, name);
        }
    }

    public static class LogUtils {
        public static void e(String tag, String message) {
            Log.e(tag, String.valueOf(message));
        }

        public static void logException(String tag, Throwable e) {
            Log.e(tag, String.valueOf(e), e);
        }
    }
}
