/*
 * Reads and writes company rows through UserDb. loadCompany either uses a database the caller
 * already opened or opens and closes its own. saveCompany hands the insert-or-update choice to
 * UserDb.save. Text columns are read through ContactDatabase.text, so NULL text comes back as an
 * empty string.
 */
package com.obvovik.ttstorage.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvovik.ttstorage.constants.CompanyInfo;
import com.obvovik.utils.Utils.LogUtils;

/**
 * 用户所属公司的本地化存储，表 [sl_company]，每个 uid 一行
 *
 * Columns and the CompanyInfo fields they hold: companyid=companyId (the company account no),
 * name=name (the company name), icon=icon, desc=description, banner=banner. uid is the user the
 * company belongs to. isreal and CompanyInfo.minor are not used.
 */
public class CompanyDb {
    /**
     * Each method opens the database at AppConfig.userSession.userName and closes it before
     * returning, so nothing is held between calls.
     */
    private static CompanyDb instance = null;
    private Context context;

    public CompanyDb(Context context) {
        this.context = context;
    }

    /**
     * Later calls replace the stored context.
     */
    public static CompanyDb getInstance(Context context) {
        if (instance == null) {
            instance = new CompanyDb(context);
        } else
            instance.context = context;
        return instance;
    }

    /**
     * 读取用户的公司
     *
     * @param db 已打开的数据库，用后不关闭；为null时自行打开并关闭用户库
     * @return 没有记录或查询失败时返回null
     */
    public CompanyInfo loadCompany(int uid, SQLiteDatabase db) {
        CompanyInfo result = null;
        SQLiteDatabase ownDb = null;
        try {
            if (db == null) {
                // Only a database opened here is kept in ownDb, so the finally block never closes
                // the caller's database.
                ownDb = UserDb.open();
                db = ownDb;
            }
            Cursor c = db.rawQuery("SELECT * FROM [sl_company] WHERE [uid]=?", new String[] { String.valueOf(uid) });
            // Only the first matching row is read; with one row per uid, that row is the user's
            // company.
            if (c.moveToNext()) {
                result = new CompanyInfo();
                result.companyId = c.getInt(c.getColumnIndex("companyid"));
                result.name = ContactDatabase.text(c, c.getColumnIndex("name"));
                result.icon = ContactDatabase.text(c, c.getColumnIndex("icon"));
                result.description = ContactDatabase.text(c, c.getColumnIndex("desc"));
                result.banner = ContactDatabase.text(c, c.getColumnIndex("banner"));
            }
            c.close();
        } catch (Exception e) {
            // The exception is logged and not rethrown. If it came after result was created, that
            // partly filled object is returned.
            LogUtils.logException("tt", e);
        } finally {
            if (ownDb != null)
                ownDb.close();
        }
        return result;
    }

    /**
     * 保存用户的公司：该 uid 已有记录时更新，否则插入新行
     */
    public void saveCompany(CompanyInfo company, int uid) {
        // Names and values pair up by position, so both arrays must change together.
        UserDb.save("sl_company", new String[] { "companyid", "name", "icon", "desc", "banner", "uid" },
                new Object[] { company.companyId, company.name, company.icon, company.description, company.banner, uid });
    }
}
