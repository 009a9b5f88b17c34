/*
 * SQLiteOpenHelper for a single table named log. The caller chooses the file name, and insert adds
 * one row per LogRecord.
 */
package org.miririo.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 日志数据库，一天一个库文件
 */
final class LogDatabase extends SQLiteOpenHelper {

    private static final int VERSION = 1;

    LogDatabase(Context context, String name) {
        super(context, name, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The autoincrement id keeps insertion order. time holds epoch milliseconds from the
        // record.
        db.execSQL("CREATE TABLE IF NOT EXISTS log (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "time INTEGER, level INTEGER, tag TEXT, message TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Synchronized on the helper, so inserts from several threads run one at a time.
     * getWritableDatabase opens or creates the file on first use.
     */
    synchronized void insert(LogRecord record) {
        ContentValues values = new ContentValues();
        values.put("time", record.time);
        values.put("level", record.level);
        values.put("tag", record.tag);
        values.put("message", record.message);
        getWritableDatabase().insert("log", null, values);
    }
}
