/*
 * Creates and migrates the per-user SQLite database that caches system notices, chat messages,
 * announcements, friends, companies and teams. createDB opens the file named by
 * FileUtils.getDbName for the user and issues CREATE TABLE IF NOT EXISTS for eight tables. It then
 * runs upgrade(SQLiteDatabase), which appends the shouldwait and localfile columns to the
 * one-to-one and team message tables. upgrade(Context, String) runs only those column additions on
 * an existing database. Both entry points open and close their own connection and log errors from
 * the schema steps rather than rethrowing them.
 */
package com.obvovik.ttstorage.Utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obvovik.utils.Utils.FileUtils;
import com.obvovik.utils.Utils.LogUtils;

/**
 * 初始化数据库相关的工具类
 */
public class DBHelper {

    //初始化这个本地库
    public static void createDB(Context context, String userName) {
        // Without a user name there is no database file to name, so nothing is opened or created.
        if (TextUtils.isEmpty(userName)) {
            return;
        }

        ///------初始化数据库
        SQLiteDatabase db = context.openOrCreateDatabase(FileUtils.getDbName(userName), Context.MODE_PRIVATE, null);
        // All statements share one try, so the first failing statement skips everything after it.
        // Square brackets quote identifiers, which lets columns use reserved words such as group,
        // desc and action.
        try {
            //系统提醒消息
            db.execSQL("CREATE TABLE IF NOT EXISTS [sl_sysmessage] ( " +
                    "[id] INTEGER PRIMARY KEY AUTOINCREMENT,  " +
                    "[fid] INTEGER, " +
                    "[tid] INTEGER, " +
                    "[title] TEXT, " +
                    "[content] TEXT, " +
                    "[url] TEXT, " +
                    "[time] INTEGER, " +
                    "[type] INTEGER, " +
                    "[group] INTEGER, " +
                    "[level] INTEGER,  " +
                    "[isread] INTEGER, " +
                    "[msgid] INTEGER )");


            //用户一对一通讯消息表
            db.execSQL("CREATE TABLE IF NOT EXISTS [sl_message] ( " +
                    "[id] INTEGER PRIMARY KEY AUTOINCREMENT,  " +
                    "[serverid] INTEGER DEFAULT 0, " +
                    "[uid] INTEGER, " +
                    "[time] INTEGER, " +
                    "[recvflag] INTEGER DEFAULT 0, " +
                    "[readed] BOOL DEFAULT 0, " +
                    "[msgtype] INTEGER, " +
                    "[content] TEXT, " +
                    "[dealid] TEXT, " +
                    "[dealurl] TEXT, " +
                    "[dealflag] INTEGER, " +
                    "[encryptflag] INTEGER DEFAULT 0, " +
                    "[recvclientid] INTEGER DEFAULT 0, " +
                    "[innermsg] INTEGER DEFAULT 0, " +
                    "[resendnums] INTEGER DEFAULT 0, " +
                    "[shouldwait] INTEGER DEFAULT 0, " +
                    "[localfile] TEXT)");

            //TT公告表
            db.execSQL("CREATE TABLE IF NOT EXISTS [sl_offical] ( " +
                    "[id] INTEGER PRIMARY KEY AUTOINCREMENT,  " +
                    "[group] INTEGER, " +
                    "[type] INTEGER, " +
                    "[title] NCHAR(255), " +
                    "[icon] NCHAR(255), " +
                    "[memo] NCHAR(255), " +
                    "[companyid] INTEGER, " +
                    "[companyname] NCHAR(255), " +
                    "[time] INTEGER, " +
                    "[oid] INTEGER, " +
                    "[action] NCHAR(255) )");


            //用户好友表
            db.execSQL("CREATE TABLE IF NOT EXISTS [sl_friends] ( " +
                    "[id] INTEGER PRIMARY KEY AUTOINCREMENT,  " +
                    "[uid] INTEGER, " +
                    "[groupid] INTEGER, " +
                    "[username] NCHAR(50), " +
                    "[icon] NCHAR(255), " +
                    "[nickname] NCHAR(20), " +
                    "[sign] NCHAR(255), " +
                    "[isrealman] INTEGER DEFAULT 0, " +
                    "[sex] INTEGER, " +
                    "[surname] NCHAR(10), " +
                    "[displayname] NCHAR(50), " +
                    "[sortLetters] NCHAR(2), " +
                    "[usertype] INTEGER, " +
                    "[onlinestatus] INTEGER DEFAULT 0)");


            // Company records: companyid and uid are separate from the local autoincrement id, and
            // isreal is stored as a BOOL column.
            db.execSQL("CREATE TABLE IF NOT EXISTS [sl_company] ( " +
                    "[id] INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "[companyid] INTEGER, " +
                    "[uid] INTEGER, " +
                    "[isreal] BOOL, " +
                    "[name] NCHAR(50), " +
                    "[icon] NCHAR(255), " +
                    "[desc] NCHAR(255), " +
                    "[banner] NCHAR(255) )");

            //TT群表
            db.execSQL("CREATE TABLE IF NOT EXISTS [sl_team] ( " +
                    "[id] INTEGER PRIMARY KEY AUTOINCREMENT,  " +
                    "[teamid] INTEGER, " + //群id
                    "[adminid] INTEGER, " +
                    "[time] INTEGER, " +
                    "[type] INTEGER, " +
                    "[name] NCHAR(50), " +
                    "[icon] NCHAR(255),  " +
                    "[sign] NCHAR(255), " +
                    "[notice] NCHAR(255), " +
                    "[joinstatus] INTEGER, " +
                    "[nodisturb] BOOL, " +//关闭通知
                    "[members] NCHAR(255), " +
                    "[memberscount] INTEGER )");

            //TT群消息表
            db.execSQL("CREATE TABLE IF NOT EXISTS [sl_teammessage] (" +
                    "[id] INTEGER PRIMARY KEY AUTOINCREMENT,  " +
                    "[serverid] INTEGER DEFAULT 0, " +
                    "[uid] INTEGER, " +
                    "[teamid] INTEGER, " +
                    "[time] INTEGER, " +
                    "[recvflag] INTEGER DEFAULT 0, " +
                    "[readed] BOOL DEFAULT 0, " +
                    "[msgtype] INTEGER, " +
                    "[content] TEXT,  " +
                    "[isnotify] INTEGER DEFAULT 0, " +
                    "[innermsg] INTEGER DEFAULT 0, " +
                    "[isagree] INTEGER DEFAULT 0, " +
                    "[action] INTEGER, " +
                    "[actvalue] NCHAR(255), " +
                    "[recvclientid] INTEGER, " +
                    "[resendnums] INTEGER DEFAULT 0, " +
                    "[shouldwait] INTEGER DEFAULT 0, " +
                    "[localfile] TEXT)");

            //TT群用户表
            db.execSQL("CREATE TABLE IF NOT EXISTS [sl_team_user] ( " +
                    "[id] INTEGER PRIMARY KEY AUTOINCREMENT,  " +
                    "[teamid] INTEGER, " +
                    "[uid] INTEGER )");

            // Runs only after every CREATE has succeeded, because the ALTER statements need both
            // message tables to exist. CREATE TABLE IF NOT EXISTS leaves older tables with their
            // old schema, so their newer columns can only come from this step.
            upgrade(db);
        } catch (Exception ex) {
            // Logged instead of rethrown, so the caller cannot tell whether the schema is
            // complete.
            LogUtils.e("tt", "db create err:" + ex.toString());
            ex.printStackTrace();
        }
        // Reached both after success and after a caught exception, so the connection opened above
        // is always released here.
        db.close();
    }

    /**
     * Runs four ALTER TABLE ADD COLUMN statements in a fixed order with no existence checks.
     * SQLite rejects ADD COLUMN when the column is already present, and the exception propagates
     * to the caller. Any statements after the failing one are then not run. Callers must catch
     * exceptions, as both callers in this class do.
     */
    public static void upgrade(SQLiteDatabase db){

        // sl_message gets shouldwait first; new rows take the default 0 for this column.
        db.execSQL("ALTER TABLE [sl_message] ADD COLUMN " +
                "[shouldwait] INTEGER DEFAULT 0");

        db.execSQL("ALTER TABLE [sl_message] ADD COLUMN " +
                "[localfile] TEXT");

        // The team message table receives the same two columns as sl_message, in the same order.
        db.execSQL("ALTER TABLE [sl_teammessage] ADD COLUMN " +
                "[shouldwait] INTEGER DEFAULT 0");

        db.execSQL("ALTER TABLE [sl_teammessage] ADD COLUMN " +
                "[localfile] TEXT");
    }

    //here is for update from app directly
    public static void upgrade(Context context, String userName) {
        // Opens the same per-user file that createDB uses; unlike createDB, it does not check the
        // user name for emptiness first.
        SQLiteDatabase db = context.openOrCreateDatabase(FileUtils.getDbName(userName), Context.MODE_PRIVATE, null);
        try {
           // No tables are created here, so on a database without sl_message the first ALTER
           // fails, and the failure is logged below.
           upgrade(db);
        } catch (Exception ex) {
            LogUtils.e("tt", "db upgrade from activity err:" + ex.toString());
            ex.printStackTrace();
        }
        // Closed after either outcome, matching createDB's handling of its own connection.
        db.close();
    }
}
