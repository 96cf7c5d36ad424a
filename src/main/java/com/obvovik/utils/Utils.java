/*
 * Gathers static helpers in nested classes: bitmap bytes, scaling, blurring and masking; paths
 * under the app's files, cache and database folders, all taken from the running Application found
 * by reflection; file, zip and asset I/O; SQL quoting, XML parsing and state numbers kept in
 * files; time formatting, hashing, pinyin and lookup tables; and a few views and background tasks.
 * The path helpers create their folders as they go, so callers can open the files straight away.
 * The AsyncTasks do network work in doInBackground and touch views and listeners only in
 * onPostExecute, on the main thread.
 */
package com.obvovik.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.AudioAttributes;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obvovik.ttstorage.R;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ContactRelation;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The app's small helpers, grouped by what they work on.
 */
public class Utils {

    /** Ints on the chat links: 4 bytes, least significant first. */
    public static class ByteUtils {
        /**
         * Little-endian order: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}. Each cast keeps only the
         * low 8 bits of its shift, so negative values come out in two's complement; -1 gives four
         * 0xff bytes.
         */
        public static byte[] intToBytes(int value) {
            return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
        }

        /**
         * Two lower-case digits per byte, so the text is twice the array's length; an empty array
         * gives "".
         */
        public static String toHex(byte[] bytes) {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff stops a negative byte such as (byte) 0xAB from being
                // sign-extended to an int, so it prints as "ab".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        }
    }

    /**
     * Image helpers. bitmapToBytes and toBitmap are the byte-level pair that saveBitmap,
     * bitmapToBase64 and decodeBase64 build on.
     */
    public static class BitmapUtils {
        /** The file's bytes, or null when it can't be read. */
        public static byte[] readBytes(File file) {
            try {
                // A missing file, a folder or a file without read access all end in the
                // IOException branch, and so return null.
                return Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                return null;
            }
        }

        /** The image as PNG bytes; null for no image. */
        public static byte[] bitmapToBytes(Bitmap bitmap) {
            if (bitmap == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect and the bytes keep the
            // whole image, alpha included.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return out.toByteArray();
        }

        /**
         * Writes the PNG bytes to path, creating missing parent folders first. A write failure is
         * logged and swallowed, so the method gives the caller no sign of it.
         */
        public static void saveBitmap(Bitmap bitmap, String path) {
            File file = new File(path);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bitmapToBytes(bitmap));
            } catch (IOException e) {
                LogUtils.logException("tt", e);
            }
        }

        /** The image in the bytes, or null when there are none or they are no image. */
        public static Bitmap toBitmap(byte[] bytes) {
            if (bytes == null || bytes.length == 0) {
                return null;
            }
            // decodeByteArray itself returns null for bytes that hold no image, which is where the
            // documented null comes from.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }

        /** The image in a local file, or at an http(s) URL (fetched on the calling thread); null when there is none. */
        public static Bitmap loadBitmap(String pathOrUrl) {
            if (TextUtils.isEmpty(pathOrUrl)) {
                return null;
            }
            if (!pathOrUrl.startsWith("http://") && !pathOrUrl.startsWith("https://")) {
                return BitmapFactory.decodeFile(pathOrUrl);
            }
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(pathOrUrl).openConnection();
                // This blocks the calling thread, so the wait is bounded: 15 s to connect and 30 s
                // between reads.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                try (InputStream in = conn.getInputStream()) {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    conn.disconnect();
                }
            } catch (IOException e) {
                LogUtils.logException("tt", e);
                return null;
            }
        }

        public static Bitmap scale(Bitmap bitmap, int width, int height) {
            // Passing true smooths the result with filtering. Width and height are used exactly as
            // given, so the aspect ratio may change.
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        }

        /** The longest side of a photo that is sent. */
        public static final int MAX_PHOTO_SIZE = 1280;

        /** A photo made small enough to send: its longer side at most MAX_PHOTO_SIZE, the aspect kept. */
        public static Bitmap scale(Bitmap bitmap) {
            // An image at or under the limit is returned itself, not a copy.
            int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (longer <= MAX_PHOTO_SIZE) {
                return bitmap;
            }
            float f = (float) MAX_PHOTO_SIZE / longer;
            // Example: 4000 x 3000 gives f = 0.32, so the result is 1280 x 960. The max(1, ...)
            // keeps a thin image from losing a side: 5000 x 1 gives 1 x 0.256, which rounds to 0
            // and is raised to 1.
            return scale(bitmap, Math.max(1, Math.round(bitmap.getWidth() * f)), Math.max(1, Math.round(bitmap.getHeight() * f)));
        }

        /** A blurred copy (a box blur across and down, radius in pixels). */
        public static Bitmap blur(Bitmap bitmap, float radius) {
            // The radius is rounded and made at least 1, so 0 or 0.4 still blurs with a 3-pixel
            // window.
            int r = Math.max(1, Math.round(radius));
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            int[] temp = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            // The across pass reads pixels and writes temp; the down pass reads temp and writes
            // back into pixels. This way each pass reads only the previous pass's output, never
            // values it has just changed itself.
            boxBlur(pixels, temp, w, h, r, true);
            boxBlur(temp, pixels, w, h, r, false);
            // The output is always ARGB_8888, whatever the source config, because the packed ints
            // are written back as 32-bit ARGB.
            Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            out.setPixels(pixels, 0, w, 0, 0, w, h);
            return out;
        }

        /**
         * Does one direction of the blur. With across true it walks each row (index line*w+k);
         * with false, each column (k*w+line). Every pixel becomes the plain average of the window
         * [i-r, i+r], clipped at the edges, so n shrinks near the ends: with r = 2, pixel 0
         * averages 3 pixels and pixel 5 averages 5. The window is summed afresh for every pixel,
         * so each pass costs w·h·(2r+1) reads.
         */
        private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean across) {
            int lines = across ? h : w, length = across ? w : h;
            for (int line = 0; line < lines; line++) {
                for (int i = 0; i < length; i++) {
                    int a = 0, red = 0, green = 0, blue = 0, n = 0;
                    for (int k = Math.max(0, i - r); k <= Math.min(length - 1, i + r); k++, n++) {
                        int p = in[across ? line * w + k : k * w + line];
                        // The unsigned shift keeps alpha positive; a signed shift would turn an
                        // opaque pixel's 0xFF alpha into -1.
                        a += p >>> 24;
                        red += (p >> 16) & 0xff;
                        green += (p >> 8) & 0xff;
                        blue += p & 0xff;
                    }
                    // Each channel's average is at most 255 and fits its 8 bits; integer division
                    // truncates. (a / n) << 24 may set the sign bit, which is just how opaque ARGB
                    // ints look.
                    out[across ? line * w + i : i * w + line] = (a / n) << 24 | (red / n) << 16 | (green / n) << 8 | (blue / n);
                }
            }
        }

        /** How far a photo file says it is turned (EXIF orientation), in degrees clockwise. */
        public static int readRotation(String path) {
            // A missing or unreadable file, or one without EXIF, gives 0. Flipped and transposed
            // orientations also fall to default and give 0, so only the three plain turns are
            // reported.
            try {
                switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    default:
                        return 0;
                }
            } catch (IOException e) {
                return 0;
            }
        }

        /** The bitmap turned clockwise by degrees (the same bitmap for 0 or null). */
        public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
            // degrees % 360 == 0 also covers 360, -360 and 720. Negative values turn anticlockwise
            // through postRotate.
            if (bitmap == null || degrees % 360 == 0) {
                return bitmap;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // For 90 or 270 degrees the new bitmap has its width and height swapped; passing true
            // smooths it.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        /** The image as Base64 PNG text (no line breaks). */
        public static String bitmapToBase64(Bitmap bitmap) {
            // NO_WRAP leaves out the line breaks that DEFAULT would put in every 76 characters, so
            // the result is a single line.
            return Base64.encodeToString(bitmapToBytes(bitmap), Base64.NO_WRAP);
        }

        /** The image in Base64 text, or null when it is not one. */
        public static Bitmap decodeBase64(String base64) {
            try {
                // Decoding with DEFAULT also accepts wrapped input. Bad Base64 throws
                // IllegalArgumentException and gives null; valid Base64 that holds no image gives
                // null through toBitmap.
                return toBitmap(Base64.decode(base64, Base64.DEFAULT));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        /** Adds the image to the phone's photo album. */
        public static void saveToAlbum(Context context, Bitmap bitmap) {
            // The title is tt_ followed by the current milliseconds. The URI that insertImage
            // returns is not used.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "tt_" + System.currentTimeMillis(), null);
        }

        /** A copy with its corners rounded by radius pixels. */
        public static Bitmap toRoundCorner(Bitmap bitmap, float radius) {
            Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
            // The rounded rectangle is drawn first, in the paint's default opaque colour. SRC_IN
            // then keeps the picture only where that shape has alpha, so the corners come out
            // transparent. The order matters: drawing the picture first would leave no shape to
            // mask it with.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, 0, 0, paint);
            return out;
        }
    }

    /** Avatars as the lists show them. */
    public static class BitmapConverter {
        /** The avatar with rounded corners (an eighth of its width); null stays null. */
        public static Bitmap convert(Bitmap bitmap) {
            // Example: a 96-pixel-wide avatar gets a corner radius of 12 pixels.
            return bitmap == null ? null : BitmapUtils.toRoundCorner(bitmap, bitmap.getWidth() / 8f);
        }

        /** The middle square of the image cut to a circle. */
        public static Bitmap toRoundBitmap(Bitmap bitmap) {
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The circle fills the square; its radius is half the shorter side.
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // The offset centres the image on the square. A 200 x 120 image gives size 120 and is
            // drawn at x = (120 - 200) / 2 = -40, so 40 pixels are cut from each side.
            canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
            return out;
        }
    }

    /** Chat bubbles filled with a picture. */
    public static class BubbleUtils {
        /** The picture cut to the bubble's shape: the bubble is stretched to the picture's size. */
        public static Bitmap mask(Bitmap bubble, Bitmap picture) {
            int w = picture.getWidth(), h = picture.getHeight();
            Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            // Stretching ignores aspect ratio, so a bubble whose shape differs from the picture's
            // is distorted to fit. It is drawn with no paint, so its alpha becomes the mask.
            canvas.drawBitmap(Bitmap.createScaledBitmap(bubble, w, h, true), 0, 0, null);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // SRC_IN paints the picture only where the bubble is opaque, and the picture replaces
            // the bubble's own colours there. The result has the picture's size.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(picture, 0, 0, paint);
            return out;
        }
    }

    /**
     * Where the app keeps its files: the signed-in user's database, and avatars and other files
     * under the app's files folder.
     */
    public static class FileUtils {
        /**
         * The folder under the files folder that holds avatars: contacts in avatar/<account>,
         * teams in avatar/team/<teamId>.
         */
        public static final String avatarDir = "avatar";

        /** The running application, which every path is taken from (and tasks started without a Context use). */
        public static Context appContext() {
            try {
                // The Application is reached by reflection on the framework's ActivityThread, so
                // callers need no Context. A missing class or method becomes an
                // IllegalStateException, which is unchecked, so the call sites need no handler for
                // it.
                return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The file name of a user's database. */
        public static String getDbName(String user) {
            // For user 1001 this gives tt_1001.db.
            return "tt_" + user + ".db";
        }

        /** The full path of a user's database, the file that DBHelper creates. */
        public static String getDatabasePath(String user) {
            File file = appContext().getDatabasePath(getDbName(user));
            // Context.getDatabasePath only builds the path; mkdirs makes sure the databases folder
            // exists before anything opens the file.
            file.getParentFile().mkdirs();
            return file.getPath();
        }

        /** A file in a folder under the app's files folder; the folder is made if missing. */
        public static String getFilePath(String dir, String name) {
            // Each call looks up the files folder and creates the sub-folder. An empty dir, as
            // getVersionFilePath and getAppState pass, puts the file directly in the files folder.
            File folder = new File(appContext().getFilesDir(), dir);
            folder.mkdirs();
            return new File(folder, name).getPath();
        }

        /** A path as stored with a message: absolute as it is, else a file in the user's folder. */
        public static String resolveFilePath(String name, String user) {
            // A null name returns null, and a name starting with the separator counts as absolute.
            // Any other name is looked up in a folder named after the user: "a.jpg" for user 1001
            // gives files/1001/a.jpg.
            if (name == null || name.startsWith(File.separator)) {
                return name;
            }
            return getFilePath(user, name);
        }

        /**
         * Files holding a number: stateFile is the app's foreground flag (BaseActivity); statusPath,
         * above 0, holds back the chat notifications and their acks (TTReceiver). Nothing here writes it.
         */
        public static final String stateFile = "state";
        public static final String statusPath = "status";

        public static String getContactAvatarPath(String account, String name) {
            // For account 1001 and name a.png the path is files/avatar/1001/a.png; the folders on
            // the way are created.
            return getFilePath(avatarDir + File.separator + account, name);
        }

        public static String getTeamAvatarPath(String teamId, String name) {
            return getFilePath(avatarDir + File.separator + "team" + File.separator + teamId, name);
        }

        /** The red-packet screen's foreground flag (as stateFile, for that screen). */
        public static final String redpacketPage = "redpacket_state";
        /** The web app: the downloaded bundle, and the version file inside the bundle shipped in assets. */
        public static final String ZIP_FILE_NAME = "webapp.zip";
        public static final String ASSETS_VERSION_FILE = "www/version.txt";

        /** Cached icons of official accounts. */
        public static String getOfficialIconPath(String name) {
            return getFilePath("official", name);
        }

        /** Files downloaded from chat messages. */
        public static String getDownloadFilePath(String name) {
            return getFilePath("download", name);
        }

        /** A scratch file other apps (camera, crop) can write: the external cache folder when there is one. */
        public static String tempFilePath(String name) {
            File dir = appContext().getExternalCacheDir();
            if (dir == null) {
                // getExternalCacheDir is null when shared storage is unavailable. The app's
                // internal cache, which is private to the app, is used in its place.
                dir = appContext().getCacheDir();
            }
            dir.mkdirs();
            return new File(dir, name).getPath();
        }

        /** The folder that new app versions (APKs) are saved in, ending in a separator. */
        public static String getSavePath() {
            // getExternalFilesDir returns null when shared storage is unavailable; files/update is
            // then used.
            File dir = appContext().getExternalFilesDir("update");
            if (dir == null) {
                dir = new File(appContext().getFilesDir(), "update");
            }
            dir.mkdirs();
            // The trailing separator lets callers append a file name directly.
            return dir.getPath() + File.separator;
        }

        /** The root of the unpacked web app. */
        public static String getWebRootPath() {
            // The files/www folder, created if missing; getLocalUrl looks for pages in this
            // folder.
            File dir = new File(appContext().getFilesDir(), "www");
            dir.mkdirs();
            return dir.getPath();
        }

        /** The version of the unpacked web app, kept beside it. */
        public static String getVersionFilePath() {
            // The empty folder puts www_version.txt directly in the files folder, beside www
            // rather than inside it. Deleting www with deleteDir therefore leaves the version file
            // in place.
            return getFilePath("", "www_version.txt");
        }

        /** Deletes a folder with all it holds; true when nothing of it is left. */
        public static boolean deleteDir(String path) {
            // A null or empty path returns false without touching anything.
            if (TextUtils.isEmpty(path)) {
                return false;
            }
            return deleteAll(new File(path));
        }

        /**
         * Works depth first: children go before their folder, because File.delete refuses a folder
         * that isn't empty. A child that can't be deleted is not reported on its own; the folder's
         * delete then fails and exists() decides the result. listFiles is null for a plain file,
         * so a file is simply deleted.
         */
        private static boolean deleteAll(File file) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteAll(child);
                }
            }
            // || !file.exists() also makes a path that was never there count as success.
            return file.delete() || !file.exists();
        }
    }

    public static class FileHelper {
        public static boolean exists(String path) {
            // Null or empty gives false before any File is made.
            return !TextUtils.isEmpty(path) && new File(path).exists();
        }

        /** The extension of a file name or URL, without the dot; "" when it has none. */
        public static String getFileExtension(String name) {
            // Only the last path segment is examined, so a dot in a folder name is not taken:
            // "a.b/c" gives "", and "x/photo.JPG" gives "JPG", case kept. A query is not stripped:
            // "f.png?v=1" gives "png?v=1".
            String last = name.substring(name.lastIndexOf('/') + 1);
            int dot = last.lastIndexOf('.');
            return dot < 0 ? "" : last.substring(dot + 1);
        }

        public static String getFileName(String path) {
            return new File(path).getName();
        }

        /** The size in bytes, 0 when there is no such file. */
        public static long getFileSize(String path) {
            // File.length returns 0 without throwing, so an empty file and a missing one look the
            // same.
            return new File(path).length();
        }

        public static boolean deleteFile(String path) {
            // False both when the file is missing and when it can't be deleted; a non-empty folder
            // is not deleted.
            return new File(path).delete();
        }

        /** A text file's content (UTF-8), "" when it can't be read. */
        public static String readFile(String path) {
            // readBytes gives null on any read failure, which becomes "" here, so an empty file
            // and an unreadable one look the same.
            byte[] bytes = BitmapUtils.readBytes(new File(path));
            return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
        }

        /** Writes text (UTF-8), after what the file holds when append is set; false when it fails. */
        public static boolean writeFile(String path, String content, boolean append) {
            // With append false the file is truncated first. The parent folder is not created, so
            // a missing folder ends in false.
            try (FileOutputStream out = new FileOutputStream(path, append)) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
                return true;
            } catch (IOException e) {
                LogUtils.logException("tt", e);
                return false;
            }
        }

        /** A text file from the app's assets, "" when there is none. */
        public static String readAssetFile(Context context, String name) {
            // A missing asset throws FileNotFoundException, an IOException, which gives "".
            try (InputStream in = context.getAssets().open(name)) {
                return new String(readAll(in), StandardCharsets.UTF_8);
            } catch (IOException e) {
                return "";
            }
        }

        /**
         * Package-private: readAssetFile uses it, and the stream copies in this file use copy.
         */
        static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        }

        static void copy(InputStream in, OutputStream out) throws IOException {
            // Copies in 8 KiB chunks. The streams are not closed here; the callers own them.
            byte[] buffer = new byte[8192];
            int n;
            // Ends at -1, the end of the stream. The buffer is never empty, so a blocking read
            // returns at least 1 byte until then, and > 0 acts the same as != -1.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }

        /**
         * A file path for a picked document: a file: Uri's own path, else a copy in the cache
         * folder under the name the provider gives.
         */
        public static String getPath(Context context, Uri uri) throws IOException {
            // A file: Uri or one with no scheme returns the Uri's path as it is, with no copy
            // made.
            if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                return uri.getPath();
            }
            ContentResolver resolver = context.getContentResolver();
            // The last path segment serves as the name when the provider gives no display name.
            String name = uri.getLastPathSegment();
            try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    name = cursor.getString(0);
                }
            }
            // getName keeps only the name's last segment, so the copy lands directly in the cache
            // folder. A later pick with the same name overwrites the earlier copy.
            File copy = new File(context.getCacheDir(), new File(name).getName());
            // openInputStream may throw FileNotFoundException; it reaches the caller as an
            // IOException, as does any copy failure.
            try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
                copy(in, out);
            }
            return copy.getPath();
        }
    }

    public static class ZipUtils {
        /** Unpacks every entry of the zip into the folder, keeping the entries' folders. */
        public static void unzip(File zip, String dir) throws IOException {
            try (ZipFile zipFile = new ZipFile(zip)) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    // Entry names are taken as given, relative to dir.
                    File target = new File(dir, entry.getName());
                    if (entry.isDirectory()) {
                        target.mkdirs();
                        continue;
                    }
                    // A zip need not list its folders as separate entries, so each file's parent
                    // folder is created here as well.
                    target.getParentFile().mkdirs();
                    // Existing files are overwritten. Unpacking over an earlier copy replaces the
                    // files both share and leaves the others in place.
                    try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                        FileHelper.copy(in, out);
                    }
                }
            }
        }
    }

    public static class CommonUtils {
        /** Quotes for a literal inside '...' in SQL. */
        public static String escapeSql(String text) {
            // Each quote is doubled, which is SQL's own escape: it's becomes it''s. null becomes
            // "", not the text null.
            return text == null ? "" : text.replace("'", "''");
        }

        /**
         * Text as stored by escapeSql, or from the server's XML and JSON: SQLite has already undone the
         * quoting and the parsers the escaping, so only null becomes "".
         */
        public static String decodeDbText(String text) {
            return text == null ? "" : text;
        }

        /** The number kept in a file under the files folder, 0 when there is none. */
        public static int getAppState(String file) {
            byte[] bytes = BitmapUtils.readBytes(new File(FileUtils.getFilePath("", file)));
            try {
                // A missing or empty file, or one that holds no number such as "x", gives 0. trim
                // lets a trailing newline through: "3\n" gives 3.
                return bytes == null ? 0 : Integer.parseInt(new String(bytes, StandardCharsets.UTF_8).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public static void setAppState(int state, String file) {
            // Overwrites the whole file with the number in decimal, with no newline, in the form
            // getAppState reads back. A failure is only logged.
            try (FileOutputStream out = new FileOutputStream(FileUtils.getFilePath("", file))) {
                out.write(String.valueOf(state).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                LogUtils.logException("tt", e);
            }
        }

        /** The root element of an XML text, or null when it does not parse. */
        public static Element parseXml(String xml) {
            // Empty input gives null, as does any failure to parse or to set up the parser,
            // because the catch takes every Exception.
            if (TextUtils.isEmpty(xml)) {
                return null;
            }
            try {
                // A new factory and builder are made on each call. The factory's defaults apply,
                // so namespaces are not processed.
                return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            } catch (Exception e) {
                return null;
            }
        }

        /** The name of a contact relation (ContactRelation code) as the profile shows it. */
        public static String getRelationName(int code) {
            // Any code other than these three ContactRelation codes gives "".
            if (code == ContactRelation.FRIEND.getCode()) {
                return "好友";
            } else if (code == ContactRelation.STRANGER.getCode()) {
                return "陌生人";
            } else if (code == ContactRelation.BLACKLIST.getCode()) {
                return "黑名单";
            }
            return "";
        }

        /** Markup reduced to its text. */
        public static String toPlainText(String html) {
            // Html.fromHtml drops the tags and resolves the entities; trim removes the trailing
            // newlines that block tags such as <p> leave behind.
            return html == null ? "" : Html.fromHtml(html).toString().trim();
        }

        /** Script taken from a page's source: the HTML entities in it undone. */
        public static String formatScript(String script) {
            // &amp; is undone last, so "&amp;lt;" ends as the text "&lt;". If &amp; went first,
            // the &lt; step would then turn it into "<". Only these six entities are handled.
            return script.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<")
                    .replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&");
        }

        public static boolean isServiceRunning(Context context, String className) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // On recent Android versions getRunningServices lists only the caller's own services,
            // which is enough to check one of this app's. className must be the fully qualified
            // name that ComponentName gives.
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
            // A network that exists but is still connecting counts as offline.
            if (info == null || !info.isConnected()) {
                return 0;
            }
            // Only TYPE_WIFI gives 1; mobile, Ethernet and every other type give 2.
            return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
        }

        /** Names of getNetworkType's values, as the web pages get them. */
        public static class NetworkTypeNames {
            /**
             * Any value outside 0–2, including getNetworkType's -1, gives unknown.
             */
            public static String getName(int type) {
                switch (type) {
                    case 0:
                        return "none";
                    case 1:
                        return "wifi";
                    case 2:
                        return "mobile";
                    default:
                        return "unknown";
                }
            }
        }
    }

    public static class TimeUtils {
        /** Seconds since 1970, as the chat links and the database keep time. */
        public static int currentTime() {
            // The int cast holds seconds up to 2^31 - 1; past that it wraps to negative.
            return (int) (System.currentTimeMillis() / 1000);
        }

        /**
         * Milliseconds, unlike currentTime's seconds.
         */
        public static long getCurrentTime() {
            return System.currentTimeMillis();
        }

        /**
         * A message time. Relative: "HH:mm" today, "昨天 HH:mm" yesterday, "MM-dd HH:mm" this year;
         * otherwise (and always when not relative) "yyyy-MM-dd HH:mm".
         */
        public static String format(Date date, boolean relative) {
            if (relative) {
                Calendar then = Calendar.getInstance();
                then.setTime(date);
                Calendar now = Calendar.getInstance();
                // The day difference is counted within one calendar year only. A message from the
                // last day of one year, seen on the first day of the next, gets the full format
                // rather than 昨天.
                if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
                    int days = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);
                    // The quotes make 昨天 literal text for SimpleDateFormat. A days value of 0
                    // gives HH:mm and 1 gives 昨天 HH:mm; 2 or more, or a negative value for a
                    // future time, gives MM-dd HH:mm.
                    String pattern = days == 0 ? "HH:mm" : days == 1 ? "'昨天' HH:mm" : "MM-dd HH:mm";
                    // A new SimpleDateFormat is made on each call, so no formatter is shared
                    // between threads.
                    return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
                }
            }
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(date);
        }
    }

    public static class HashUtils {
        /** MD5 of the text, in hex. */
        public static String hash(String text) throws NoSuchAlgorithmException {
            // NoSuchAlgorithmException is passed on, although every Java platform must provide
            // MD5. The result is always 32 hex characters.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return ByteUtils.toHex(md5.digest(text.getBytes(StandardCharsets.UTF_8)));
        }
    }

    public static class StringUtils {
        public static boolean isEmpty(String text) {
            // Whitespace alone counts as empty, unlike TextUtils.isEmpty: "  " is empty here.
            return text == null || text.trim().length() == 0;
        }
    }

    public static class LogUtils {
        public static void e(String tag, String message) {
            // String.valueOf makes a null message print as "null".
            Log.e(tag, String.valueOf(message));
        }

        public static void logException(String tag, Throwable e) {
            // Logs the exception's toString as the message, followed by its stack trace.
            Log.e(tag, String.valueOf(e), e);
        }

        public static void logDebug(String tag, String message) {
            Log.d(tag, String.valueOf(message));
        }
    }

    /** Addresses of files and of the web app's pages. */
    public static class UrlUtils {
        /** The file name at the end of a URL's path, without its query; "" when there is none. */
        public static String getFileName(String url) {
            if (url == null) {
                return "";
            }
            int end = url.length();
            for (char c : new char[]{'?', '#'}) {
                int i = url.indexOf(c);
                if (i >= 0 && i < end) {
                    end = i;
                }
            }
            String path = url.substring(0, end);
            return path.substring(path.lastIndexOf('/') + 1);
        }

        /** A URL cleaned for loading: trimmed, spaces encoded. */
        public static String formatUrl(String url) {
            // Only spaces are encoded; every other character passes through as it is.
            return url == null ? "" : url.trim().replace(" ", "%20");
        }

        /**
         * A page of the web app: a full URL stays as it is; a relative one is opened from the
         * unpacked web app when it is there, else from the copy shipped in assets/www.
         */
        public static String getLocalUrl(String url, Context context) {
            // Null returns null. Anything with a scheme, and javascript: URLs, are left as they
            // are.
            if (url == null || url.contains("://") || url.startsWith("javascript:")) {
                return url;
            }
            String relative = url.startsWith("/") ? url.substring(1) : url;
            // Only the part before ? or # is checked as a file, but the whole relative text, query
            // included, goes into the URL. For example, "page/a.html?id=3" checks page/a.html and
            // loads www/page/a.html?id=3.
            String page = relative.split("[?#]", 2)[0];
            if (new File(FileUtils.getWebRootPath(), page).isFile()) {
                return "file://" + FileUtils.getWebRootPath() + "/" + relative;
            }
            return "file:///android_asset/www/" + relative;
        }

        /** A page on the web server: a relative one is taken from AppConfig.webServerUrl. */
        public static String getRemoteUrl(String url) {
            if (url == null || url.contains("://") || url.startsWith("javascript:")) {
                return url;
            }
            String base = AppConfig.webServerUrl;
            // When both base and url have a slash at the join, exactly one is dropped: a base
            // ending in / plus "/a.html" gives a single slash before a.html.
            return base + (base.endsWith("/") && url.startsWith("/") ? url.substring(1) : url);
        }
    }

    public static class IntentUtils {
        /** Opens a local file with whatever app handles its type (by extension). */
        public static Intent getFileIntent(String path) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    FileHelper.getFileExtension(path).toLowerCase(Locale.ROOT));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a Context that is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(new File(path)), type == null ? "*/*" : type);
            return intent;
        }
    }

    public static class ClipboardUtils {
        public static void copy(Context context, String text) {
            ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // Replaces whatever the clipboard held; "text" is only the clip's label.
            manager.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }

    public static class PreferenceUtils {
        /**
         * One private preferences file holds every key.
         */
        private static final String FILE = "tt_preferences";

        /** The stored text, "" when there is none. */
        public static String getString(Context context, String key) {
            return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, "");
        }

        public static void putString(Context context, String key, String value) {
            SharedPreferences.Editor editor = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit();
            editor.putString(key, value);
            // apply writes in the background without blocking, so nothing reports a failed write.
            editor.apply();
        }
    }

    public static class PinyinUtils {
        /** The text in lower-case pinyin without tones (ü as v); other characters stay as they are. */
        public static String getPinyin(String text) {
            HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
            format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
            format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
            format.setVCharType(HanyuPinyinVCharType.WITH_V);
            StringBuilder sb = new StringBuilder();
            try {
                for (char c : text.toCharArray()) {
                    String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
                    // Only the first reading of a character with several is used, so such a
                    // character always gets the same one, whatever its context. A null result
                    // means no Chinese reading, so digits, Latin letters and punctuation pass
                    // through: 中a gives zhonga.
                    sb.append(readings == null || readings.length == 0 ? String.valueOf(c) : readings[0]);
                }
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // only tone marks without Unicode ü are refused; this format has neither
                throw new IllegalStateException(e);
            }
            return sb.toString();
        }
    }

    /** The ethnic groups on Chinese ID cards, by their code (GB 3304). */
    public static class NationUtils {
        /**
         * The array index is the code minus 1, so code 1 is the first entry. The list holds 56
         * names, so codes 1–56 map directly.
         */
        private static final String[] NAMES = {"汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜",
                "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳",
                "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜", "土",
                "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米",
                "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔",
                "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};

        public static String getNationName(int code) {
            // 0 and below, and codes above 56 other than 97 and 98, give "".
            if (code >= 1 && code <= NAMES.length) {
                return NAMES[code - 1];
            } else if (code == 97) {
                return "其他";
            } else if (code == 98) {
                return "外国血统中国籍人士";
            }
            return "";
        }
    }

    public static class DeviceUtils {
        /** The device's id (ANDROID_ID). */
        public static String getUdid(Context context) {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null from Settings becomes "", so callers always get a string.
            return id == null ? "" : id;
        }

        /** The SIM's phone number, "" when it is unknown or may not be read. */
        public static String getMobile(Context context) {
            // getLine1Number needs a phone permission; without it, the SecurityException gives "".
            // A null number, as when the SIM stores none, also gives "".
            try {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String number = manager == null ? null : manager.getLine1Number();
                return number == null ? "" : number;
            } catch (SecurityException e) {
                return "";
            }
        }
    }

    /** Logs an uncaught exception, then hands it to the handler that was set before. */
    public static class CrashHandler implements Thread.UncaughtExceptionHandler {
        /** The handler that was there first: installing this twice still hands crashes on to it. */
        private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler
                ? ((CrashHandler) Thread.getDefaultUncaughtExceptionHandler()).previous : Thread.getDefaultUncaughtExceptionHandler();

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            // The exception is logged first and then passed on, because the previous handler
            // normally ends the process, and logging placed after it might never run.
            LogUtils.logException("tt", e);
            // With no previous handler the exception is only logged, and the thread ends.
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        }
    }

    /** Puts the ID-card reader's data files (raw/base, raw/license) where its SDK reads them: wltlib on external storage. */
    public static class SdkInitializer {
        public void init(Context context) {
            // getExternalStorageDirectory is the root of shared storage. Writing there needs
            // storage permission; failures are only logged, by copyRaw.
            File dir = new File(android.os.Environment.getExternalStorageDirectory(), "wltlib");
            dir.mkdirs();
            copyRaw(context, R.raw.base, new File(dir, "base.dat"));
            copyRaw(context, R.raw.license, new File(dir, "license.lic"));
        }

        private void copyRaw(Context context, int res, File target) {
            // Each target is overwritten on every init.
            try (InputStream in = context.getResources().openRawResource(res); OutputStream out = new FileOutputStream(target)) {
                FileHelper.copy(in, out);
            } catch (IOException e) {
                LogUtils.logException("tt", e);
            }
        }
    }

    /** The screens that are open, oldest first. */
    public static class ActivityHelper {
        private static final List<WeakReference<Activity>> activities = new ArrayList<>();

        /** Records a screen once; screens that are gone are dropped. */
        public static synchronized void addActivity(Activity activity) {
            // Scans from the end so that remove(i) never shifts an entry the scan has yet to
            // reach. Returning as soon as the activity is found leaves the earlier entries
            // unpruned on that call. The method is synchronized on the class, so edits to the list
            // from different threads don't interleave.
            for (int i = activities.size() - 1; i >= 0; i--) {
                Activity a = activities.get(i).get();
                if (a == activity) {
                    return;
                }
                if (a == null || a.isFinishing()) {
                    activities.remove(i);
                }
            }
            // Weak references let a destroyed screen be collected even while it is listed.
            activities.add(new WeakReference<>(activity));
        }
    }

    /** Gives a ListView the height of all its rows, for lists inside a scrolling page. */
    public static class ListViewUtils {
        public static void setListViewHeight(ListView listView) {
            ListAdapter adapter = listView.getAdapter();
            if (adapter == null) {
                return;
            }
            int height = 0;
            // Once the view has been laid out, its width is used as an AT_MOST limit. Before
            // layout getWidth is 0, so rows are measured with no width limit.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
            for (int i = 0; i < adapter.getCount(); i++) {
                // With convertView null, every row is built afresh, one new view per item.
                View row = adapter.getView(i, null, listView);
                row.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                height += row.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Example: 3 rows of 50 px, a divider of 1 and padding of 8 at top and bottom give 150
            // + 2 + 16 = 168. There is one divider fewer than rows; max(0, ...) keeps the count at
            // 0 for an empty list.
            params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1)
                    + listView.getPaddingTop() + listView.getPaddingBottom();
            listView.setLayoutParams(params);
        }
    }

    /** A ListView as tall as all its rows, for use inside a ScrollView. */
    public static class ListViewForScorllView extends ListView {
        public ListViewForScorllView(Context context) {
            super(context);
        }

        public ListViewForScorllView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public ListViewForScorllView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold, since its top two
            // bits carry the mode. With AT_MOST and that size the list measures every row, whereas
            // a ScrollView's UNSPECIFIED spec would leave a ListView one row tall.
            super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
        }
    }

    /** Colours the status bar: a view of its height laid over the top of the window. */
    public static class SystemBarTint {
        private final View statusBarView;

        public SystemBarTint(Activity activity) {
            // status_bar_height is looked up by name among the framework's dimens. If it is absent
            // the height is 0, and the view is zero-height.
            int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            int height = id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
            statusBarView = new View(activity);
            // Gravity.TOP places the view at the top of the decor view, which is a FrameLayout.
            // The view is added last, so it draws above the content.
            statusBarView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
            // It stays hidden until setStatusBarTintEnabled(true).
            statusBarView.setVisibility(View.GONE);
            ((ViewGroup) activity.getWindow().getDecorView()).addView(statusBarView);
        }

        public void setStatusBarTintEnabled(boolean enabled) {
            statusBarView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }

        public void setStatusBarTintResource(int res) {
            statusBarView.setBackgroundResource(res);
        }
    }

    /**
     * Fetches an image (execute(url)): shows it in the view, if any, saves it as PNG to the save
     * path, if any, and hands it (null on failure) to the listener.
     */
    public static class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
        public interface OnImageDownloadListener {
            void onImageDownloaded(Bitmap bitmap);
        }

        private ImageView imageView;
        /**
         * A drawable resource id; 0 means none, as onPreExecute tests.
         */
        private int defaultImage;
        private String savePath;
        private boolean saveDownload;
        private OnImageDownloadListener listener;

        public ImageDownloadTask() {
        }

        public ImageDownloadTask(ImageView imageView) {
            this.imageView = imageView;
        }

        /** The view shows defaultImage until the image arrives, and keeps it when it doesn't. */
        public ImageDownloadTask(ImageView imageView, int defaultImage) {
            this.imageView = imageView;
            this.defaultImage = defaultImage;
        }

        public ImageDownloadTask(ImageView imageView, String savePath) {
            this.imageView = imageView;
            this.savePath = savePath;
        }

        public ImageDownloadTask(String savePath) {
            this.savePath = savePath;
        }

        /** saveDownload: also keep the image in the download folder under the URL's file name. */
        public ImageDownloadTask(ImageView imageView, boolean saveDownload) {
            this.imageView = imageView;
            this.saveDownload = saveDownload;
        }

        public void setOnImageDownloadListener(OnImageDownloadListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread, before the download starts.
            if (imageView != null && defaultImage != 0) {
                imageView.setImageResource(defaultImage);
            }
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // loadBitmap blocks here, on the worker thread; only urls[0] is used.
            Bitmap bitmap = BitmapUtils.loadBitmap(urls[0]);
            if (bitmap != null) {
                if (savePath != null) {
                    BitmapUtils.saveBitmap(bitmap, savePath);
                }
                if (saveDownload) {
                    // getFileName strips the query, so "a.jpg?v=2" is saved as download/a.jpg.
                    // saveBitmap writes PNG bytes, whatever the name says.
                    BitmapUtils.saveBitmap(bitmap, FileUtils.getDownloadFilePath(UrlUtils.getFileName(urls[0])));
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // On failure the view keeps what it already shows, which is the default image if one
            // was set.
            if (bitmap != null && imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
            if (listener != null) {
                // The listener hears null on failure, unlike FileDownloadTask's listener, which is
                // called only on success.
                listener.onImageDownloaded(bitmap);
            }
        }
    }

    /** Downloads a URL (execute(url)) to a file; the listener hears of it once the file is complete. */
    public static class FileDownloadTask extends AsyncTask<String, Void, File> {
        public interface OnFileDownloadedListener {
            void onFileDownloaded(File file);
        }

        private final String filePath;
        private OnFileDownloadedListener listener;

        public FileDownloadTask(String filePath) {
            this.filePath = filePath;
        }

        public void setOnFileDownloadedListener(OnFileDownloadedListener listener) {
            this.listener = listener;
        }

        @Override
        protected File doInBackground(String... urls) {
            File file = new File(filePath);
            // Data goes to <filePath>.part and is renamed only after the copy finishes, so a file
            // at filePath is always complete.
            File part = new File(filePath + ".part");
            file.getParentFile().mkdirs();
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    FileHelper.copy(in, out);
                } finally {
                    conn.disconnect();
                }
                // A failed rename gives null.
                return part.renameTo(file) ? file : null;
            } catch (IOException e) {
                LogUtils.logException("tt", e);
                // The partial file is removed after any IOException, so the next attempt starts
                // from nothing.
                part.delete();
                return null;
            }
        }

        @Override
        protected void onPostExecute(File file) {
            // The listener is called only with a finished file; a failure sends it nothing.
            if (file != null && listener != null) {
                listener.onFileDownloaded(file);
            }
        }
    }

    /** Plays voice messages, one at a time, on the loudspeaker or the earpiece. */
    public static class VoicePlayer {
        /**
         * One player for the process; getInstance also records it in AppConfig.voicePlayer.
         */
        private static VoicePlayer instance;
        private MediaPlayer player;
        private String playingPath;
        private MediaPlayer.OnCompletionListener completionListener;

        public static synchronized VoicePlayer getInstance(Context context) {
            if (instance == null) {
                instance = new VoicePlayer();
                AppConfig.voicePlayer = instance;
            }
            return instance;
        }

        /** Plays the file on the loudspeaker, stopping what played before; the listener hears when it ends. */
        public void play(String path, MediaPlayer.OnCompletionListener listener) {
            // USAGE_MEDIA sends the sound to the loudspeaker; position 0 starts at the beginning.
            start(path, listener, AudioAttributes.USAGE_MEDIA, 0);
        }

        private void start(String path, MediaPlayer.OnCompletionListener listener, int usage, int position) {
            // Stopping first keeps to one voice at a time. Path and listener are kept so
            // switchToEarpiece can restart the same clip.
            stopPlay();
            playingPath = path;
            completionListener = listener;
            player = new MediaPlayer();
            try {
                player.setAudioAttributes(new AudioAttributes.Builder().setUsage(usage)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                player.setDataSource(path);
                player.setOnCompletionListener(listener);
                // prepare is synchronous, so the file is loaded before seekTo; the caller blocks
                // while it loads.
                player.prepare();
                player.seekTo(position);
                player.start();
            } catch (IOException | RuntimeException e) {
                LogUtils.logException("tt", e);
                stopPlay();
            }
        }

        /** Moves what is playing to the earpiece, going on where it was. */
        public void switchToEarpiece() {
            if (player != null && player.isPlaying()) {
                // A new player is built with USAGE_VOICE_COMMUNICATION and sought to the old
                // position, since audio attributes are set before prepare. getCurrentPosition is
                // evaluated as an argument, before start's stopPlay releases the old player.
                start(playingPath, completionListener, AudioAttributes.USAGE_VOICE_COMMUNICATION, player.getCurrentPosition());
            }
        }

        public void stopPlay() {
            if (player != null) {
                try {
                    player.stop();
                } catch (IllegalStateException e) {
                    // never started
                }
                // release always runs, freeing the native player even when stop threw.
                player.release();
                player = null;
            }
        }

        /**
         * Does the same as stopPlay; the instance stays and can play again.
         */
        public void release() {
            stopPlay();
        }
    }

    /**
     * A 3 x 3 pattern lock. Points are numbered 0-8 row by row; a pattern is their numbers in the
     * order drawn. With a key set, each pattern is checked against it. Without one a new pattern is
     * set: it needs at least limitNum points and must be drawn twice the same.
     */
    public static class GestureLockView extends View {
        public interface OnGestureFinishListener {
            /** success: the pattern matched (or was confirmed); key: the pattern drawn. */
            void onGestureFinish(boolean success, String key);

            /** A new pattern's first drawing was taken: it is to be drawn again. */
            default void onFirstPattern() {
            }
        }

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final List<Integer> path = new ArrayList<>();
        /**
         * The stored pattern to check against; null or empty means a new pattern is being set.
         */
        private String key;
        /**
         * The first drawing of a new pattern, held until the second drawing is compared with it.
         */
        private String firstPattern;
        /**
         * The fewest points a new pattern may have; it is not applied when checking against key.
         */
        private int limitNum = 4;
        private float touchX, touchY;
        private OnGestureFinishListener listener;

        public GestureLockView(Context context) {
            super(context);
        }

        public GestureLockView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setLimitNum(int limitNum) {
            this.limitNum = limitNum;
        }

        public void setOnGestureFinishListener(OnGestureFinishListener listener) {
            this.listener = listener;
        }

        private float cell() {
            // The side of one grid cell: a third of the view's shorter side, so the grid is
            // square.
            return Math.min(getWidth(), getHeight()) / 3f;
        }

        private float pointX(int i) {
            // Centres the 3 x 3 grid. For a 600 x 900 view the cell is 200, and point 4 in the
            // middle sits at x = 0 + 1.5 × 200 = 300 and y = (900 - 600) / 2 + 1.5 × 200 = 450.
            return (getWidth() - 3 * cell()) / 2 + (i % 3 + 0.5f) * cell();
        }

        private float pointY(int i) {
            return (getHeight() - 3 * cell()) / 2 + (i / 3 + 0.5f) * cell();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Circles have a radius of 0.3 of a cell. A chosen point is drawn filled, at half that
            // radius; the others are drawn as rings.
            float radius = cell() * 0.3f;
            paint.setStrokeWidth(radius / 6);
            for (int i = 0; i < 9; i++) {
                boolean on = path.contains(i);
                paint.setStyle(on ? Paint.Style.FILL : Paint.Style.STROKE);
                paint.setColor(on ? 0xFF4E9AFC : 0xFFFFFFFF);
                canvas.drawCircle(pointX(i), pointY(i), on ? radius / 2 : radius, paint);
            }
            paint.setColor(0xFF4E9AFC);
            for (int i = 0; i < path.size(); i++) {
                int p = path.get(i);
                // The last segment runs from the last chosen point to the finger, so the line
                // follows the touch while drawing. After ACTION_UP the path is empty, and no lines
                // are drawn.
                float toX = i + 1 < path.size() ? pointX(path.get(i + 1)) : touchX;
                float toY = i + 1 < path.size() ? pointY(path.get(i + 1)) : touchY;
                canvas.drawLine(pointX(p), pointY(p), toX, toY, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            touchX = event.getX();
            touchY = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A new touch starts a new path and then falls through, so the point under the
                    // finger is taken at once.
                    path.clear();
                    // fall through
                case MotionEvent.ACTION_MOVE:
                    for (int i = 0; i < 9; i++) {
                        // A point joins the path when a touch sample lands within its drawn
                        // radius, 0.3 of a cell, and it is not in the path yet.
                        if (!path.contains(i) && Math.hypot(touchX - pointX(i), touchY - pointY(i)) < cell() * 0.3f) {
                            path.add(i);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    StringBuilder sb = new StringBuilder();
                    for (int p : path) {
                        // The point digits are joined in drawing order: the top row followed by
                        // the diagonal down to the left gives "01246".
                        sb.append(p);
                    }
                    path.clear();
                    // path is cleared before finish, so the finished pattern no longer shows once
                    // invalidate redraws.
                    finish(sb.toString());
                    break;
                default:
                    break;
            }
            invalidate();
            return true;
        }

        private void finish(String pattern) {
            // A touch that never reached a point gives "", and nothing is reported.
            if (pattern.isEmpty()) {
                return;
            }
            boolean success;
            // With a key set, limitNum is not applied, so a short pattern is simply a mismatch.
            if (!TextUtils.isEmpty(key)) {
                success = key.equals(pattern);
            } else if (pattern.length() < limitNum) {
                // A new pattern that is too short fails at once and does not become the first
                // drawing.
                success = false;
            } else if (firstPattern == null) {
                // The first drawing of a new pattern; the next one must repeat it.
                firstPattern = pattern;
                if (listener != null) {
                    listener.onFirstPattern();
                }
                return;
            } else {
                // The second drawing must equal the first exactly: the same points in the same
                // order.
                success = firstPattern.equals(pattern);
            }
            if (listener != null) {
                // The listener gets the drawn pattern as key even on failure; on a confirmed new
                // pattern it is the pattern to store.
                listener.onGestureFinish(success, pattern);
            }
        }
    }
}
