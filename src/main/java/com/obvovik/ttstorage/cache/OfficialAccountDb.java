/*
 * Stores official-account records in the sl_offical table of the signed-in user's SQLite database
 * and reads them back. saveOfficial inserts a record only after findOfficialId reports its oid
 * absent, loadOfficial fetches one record by oid, and takeAllOfficials returns one entry per oid
 * while deleting the surplus rows. AppConfig.userSession must hold the user name before any call,
 * since it picks the database file.
 */
package com.obvovik.ttstorage.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obvovik.ttstorage.Base.OfficialItem;
import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.Flags;
import com.obvovik.ttstorage.constants.OfficialAccount;
import com.obvovik.utils.Utils.FileUtils;
import com.obvovik.utils.Utils.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 公众号的本地化存储
 *
 */
public class OfficialAccountDb {
    /**
     * Each method opens the database at AppConfig.userSession.userName and closes it before
     * returning, so nothing is held between calls.
     */
    private static OfficialAccountDb instance = null;
    private Context context;

    public OfficialAccountDb(Context context) {
        this.context = context;
    }

    /**
     * Created on the first call; later calls replace the stored context.
     */
    public static OfficialAccountDb getInstance(Context context) {
        if (instance == null) {
            instance = new OfficialAccountDb(context);
        } else
            instance.context = context;
        return instance;
    }

    /**
     * 保存公众号
     */
    public void saveOfficial(OfficialAccount official) {
        if (Flags.logEnabled)
            LogUtils.e("tt", "保存公众号信息 saveOffical" + official.title + "==" + official.oid);
        // Any failure, including one thrown by the lookup, is logged and swallowed, so the caller
        // cannot tell whether the row was written.
        try {
            // 首先判断是否存在，已存在不再入库
            if (this.findOfficialId(official.oid) <= 0) {
                SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
                // The id column gets NULL, and the other five values are bound as parameters in
                // column order.
                String sql = "INSERT INTO [sl_offical] ([id],[oid],[type],[title],[icon],[action]) VALUES (NULL,?,?,?,?,?)";

                if (Flags.logEnabled)
                    LogUtils.e("tt", "保存公众号信息 saveOffical sql=" + sql);
                db.execSQL(sql, new Object[] { official.oid, official.type, String.valueOf(official.title),
                        String.valueOf(official.icon), String.valueOf(official.action) });
                db.close();
            }
        } catch (Exception e) {
            LogUtils.e("tt", "saveOffical fail:" + e.toString());
        }
    }

    /**
     * 判断公众号是否存在
     *
     * @return 已存在时返回oid，否则返回-1
     */
    public Integer findOfficialId(int oid) throws Exception {
        // The -1 default is returned when no row matches or when the stored oid is not positive;
        // for a row with oid 42 the result is 42. Errors are logged and rethrown to the caller.
        Integer result = -1;
        try {
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
            String sql = "SELECT [oid] FROM [sl_offical] WHERE [oid]=" + oid;
            if (Flags.logEnabled)
                LogUtils.e("tt", "判断公众号信息 isDupOffical=" + sql);
            Cursor c = db.rawQuery(sql, null);
            // Only the first matching row is read, so duplicate rows do not change the result.
            if (c.moveToNext()) {
                int rets = c.getInt(0);

                if (rets > 0) {
                    result = rets;
                }

                if (Flags.logEnabled)
                    LogUtils.e("tt", "判断公众号信息 isDupOffical返回值=" + rets);
            }

            c.close();
            db.close();
        } catch (Exception e) {
            LogUtils.e("tt", "isDupOffical" + e);
            throw e;
        }
        return result;
    }

    /**
     * 根据指定id读取公众号信息
     */
    public OfficialAccount loadOfficial(int oid) {
        // Returns null when no row matches or on any error, which is logged; if several rows share
        // the oid, the loop leaves the last one read.
        OfficialAccount result = null;
        try {
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
            String sql = "SELECT * FROM [sl_offical] WHERE [oid]=" + oid;
            Cursor c = db.rawQuery(sql, null);
            while (c.moveToNext()) {
                result = new OfficialAccount();
                result.action = c.getString(c.getColumnIndex("action"));
                result.icon = c.getString(c.getColumnIndex("icon"));
                result.title = c.getString(c.getColumnIndex("title"));
                result.oid = c.getInt(c.getColumnIndex("oid"));
                result.type = c.getInt(c.getColumnIndex("type"));
            }
            c.close();
            db.close();
        } catch (Exception e) {
            LogUtils.logException("tt", e);
        }
        return result;
    }

    /**
     * 读取表所有公众号信息，并删除重复记录
     */
    public List<OfficialItem> takeAllOfficials() {
        // Keeps the row with the lowest id for each oid and deletes the others. With rows (id 1,
        // oid 7), (id 2, oid 9) and (id 3, oid 7), the result holds oids 7 and 9 and deldIds
        // becomes "3".
        List<OfficialItem> result = new ArrayList<OfficialItem>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
            String sql = "SELECT * FROM [sl_offical] order by id asc";
            c = db.rawQuery(sql, null);
            // 需要删除的ids
            String deldIds = "";
            while (c.moveToNext()) {
                OfficialItem item = new OfficialItem();
                item.state.action = c.getString(c.getColumnIndex("action"));
                item.state.icon = c.getString(c.getColumnIndex("icon"));
                item.state.title = c.getString(c.getColumnIndex("title"));
                item.state.oid = c.getInt(c.getColumnIndex("oid"));
                item.state.type = c.getInt(c.getColumnIndex("type"));
                int tempid = c.getInt(c.getColumnIndex("id"));
                // 去除重复的
                boolean isDup = false;
                // Each row is scanned against all kept items, so the pass grows quadratically with
                // the row count.
                Iterator<OfficialItem> iterator = result.iterator();
                while (iterator.hasNext()) {
                    OfficialItem kept = iterator.next();
                    if (kept.state.oid == item.state.oid) {
                        isDup = true;
                        // Commas go only between ids, so duplicates with ids 3 and 5 give "3,5".
                        if (!TextUtils.isEmpty(deldIds)) {
                            deldIds += ",";
                        }
                        deldIds += String.valueOf(tempid);
                        break;
                    }
                }
                if (!isDup) {
                    result.add(item);
                }
            }
            c.close();
            db.execSQL("DELETE FROM [sl_offical] WHERE [id] IN (" + deldIds + ")");
            db.close();
        } catch (Exception e) {
            // On error the list holds the rows read before the failure, and if the failure came
            // while reading, no delete has run.
            LogUtils.logException("tt", e);
            if (c != null) c.close();
            if (db != null) db.close();
        }
        return result;
    }
}
