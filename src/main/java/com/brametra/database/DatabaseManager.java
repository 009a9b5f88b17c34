/*
 * Lazily builds one process-wide connection to the SQLite file "tv.db" at schema version 28, once
 * init has stored the application context and opened two other stores. getInstance uses
 * double-checked locking over a volatile field, and the private constructor opens the database
 * writable, which hands control to the nested SQLiteOpenHelper. A database with no version runs
 * onCreate, which drops and then recreates the tables; an older version runs onUpgrade, which
 * probes columns with checkColumnExist, adds the missing ones and issues the channel and brand
 * create statements. Most schema steps catch and log their own exceptions, so opening usually
 * continues past a failed statement.
 */
package com.brametra.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.device.UltraDevCtlMgr;
import com.brametra.mobile.model.BrandInfo;
import com.brametra.mobile.model.SysMessage;
import com.brametra.mobile.d.model.ChannelTableSchema;
import com.brametra.sdk.device2.ShareMsg;
import com.brametra.sdk.storage.table.UserTableSql;

import org.app.base.log.LogManager;

/**
 * Holds the app's SQLite database, opened through a SQLiteOpenHelper.
 */
public class DatabaseManager {

    /**
     * init must run before getInstance, which throws while appContext is null. init itself does
     * not open this database.
     */
    public static void init(Context context) {
        // getInstance checks this field before building anything; the constructor later assigns it
        // again with the same context it receives.
        appContext = context;
        // Both stores are opened inside init, before init returns, while this class's own
        // connection waits for the first getInstance call.
        DBManager.openDatabase();
        CacheDatabase.open();
    }

    private static Context appContext = null;
    /**
     * Volatile, so a thread that reads a non-null value in the unlocked check also sees the
     * constructed object and its opened database.
     */
    private static volatile DatabaseManager instance;
    private DatabaseOpenHelper helper;
    private SQLiteDatabase database;
    /**
     * 单例
     */
    public static DatabaseManager getInstance() {
        // This check runs before any locking, so no instance can ever be built without a context.
        if (appContext == null) {
            throw new IllegalStateException("SqliteHelper hasn't initialized. see \"init(Context context)\"");
        }
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                // Checked again under the class lock: two threads that both saw null in the first
                // check still create only one instance.
                if (instance == null) {
                    instance = new DatabaseManager(appContext);
                }
            }
        }
        return instance;
    }

    private DatabaseManager(Context context) {
        appContext = context;
        helper = new DatabaseOpenHelper(context);
        // Opening the writable database here runs onCreate or onUpgrade. That happens on the first
        // getInstance call, not in init.
        database = helper.getWritableDatabase();
    }

    /**
     * All callers share this one connection; it is opened once in the constructor and this class
     * never closes it.
     */
    public SQLiteDatabase getDatabase(){
        return database;
    }

    private class DatabaseOpenHelper extends SQLiteOpenHelper {
        public DatabaseOpenHelper(Context context) {
            // A null cursor factory gives the default cursors; raising the version number makes
            // the helper call onUpgrade with the stored and new versions on the next open.
            super(context, "tv.db", null, 28);
        }

        /**
         * IF EXISTS keeps each drop from throwing when a table is absent; the list also holds
         * home_friend, home_friend_user, home_dump_device, home_device and recently, which
         * createAllTables does not create again.
         */
        private void dropAllTables(SQLiteDatabase db) {
            LogManager.debug(TAG, "deleteTable() begin");
            LogManager.debug(TAG, "deleteTable() DROP TABLE IF EXISTS user_info ");
            db.execSQL("DROP TABLE IF EXISTS user_info ");
            LogManager.debug(TAG, "deleteTable() DROP TABLE IF EXISTS home_member_user ");
            db.execSQL("DROP TABLE IF EXISTS home_member_user ");
            LogManager.debug(TAG, "deleteTable() DROP TABLE IF EXISTS home_friend ");
            db.execSQL("DROP TABLE IF EXISTS home_friend ");
            LogManager.debug(TAG, "deleteTable() DROP TABLE IF EXISTS home_friend_user ");
            db.execSQL("DROP TABLE IF EXISTS home_friend_user ");
            LogManager.debug(TAG, "deleteTable() DROP TABLE IF EXISTS home_dump_device ");
            db.execSQL("DROP TABLE IF EXISTS home_dump_device ");
            LogManager.debug(TAG, "deleteTable() DROP TABLE IF EXISTS home_device ");
            db.execSQL("DROP TABLE IF EXISTS home_device ");
            LogManager.debug(TAG, "deleteTable() DROP TABLE IF EXISTS home_ver ");
            db.execSQL("DROP TABLE IF EXISTS home_ver ");
            LogManager.debug(TAG, "deleteTable() DROP TABLE IF EXISTS home_ver_his ");
            db.execSQL("DROP TABLE IF EXISTS home_ver_his ");
            LogManager.debug(TAG, "deleteTable() DROP TABLE IF EXISTS channel ");
            db.execSQL("DROP TABLE IF EXISTS channel ");
            LogManager.debug(TAG, "deleteTable() DROP TABLE IF EXISTS share_msg ");
            db.execSQL("DROP TABLE IF EXISTS share_msg ");
            LogManager.debug(TAG, "deleteTable() DROP TABLE IF EXISTS sys_msg ");
            db.execSQL("DROP TABLE IF EXISTS sys_msg ");
            LogManager.debug(TAG, "deleteTable() DROP TABLE IF EXISTS recently ");
            db.execSQL("DROP TABLE IF EXISTS recently ");
            LogManager.debug(TAG, "deleteTable() DROP TABLE IF EXISTS ultradev_lastinfo");
            db.execSQL("DROP TABLE IF EXISTS ultradev_lastinfo");

            LogManager.debug(TAG, "deleteTable() end");
        }

        /**
         * One try covers every statement, so if one throws, the statements after it are skipped,
         * the error is logged and onCreate still returns normally, and the helper then records
         * version 28 as done.
         */
        private void createAllTables(SQLiteDatabase db) {
            try {
                LogManager.debug(TAG, "createTable() ---> create table UserInfo");
                db.execSQL(UserTableSql.makeUserCreateTableSQL());
                LogManager.debug(TAG, "createTable() ---> create table home_member_user");
                db.execSQL(UserTableSql.makeHomeMemberUserCreateTableSQL());
                LogManager.debug(TAG, "createTable() ---> create table home_ver");
                db.execSQL(UserTableSql.makeHomeVerCreateTableSQL());
                LogManager.debug(TAG, "createTable() ---> create table home_ver_his");
                db.execSQL(UserTableSql.makeHomeVerHisCreateTableSQL());

                db.execSQL(ShareMsg.makeCreateTableSQL());
                db.execSQL(SysMessage.makeCreateTableSQL());

                LogManager.debug(TAG, "CREATE TABLE ultradev_lastinfo");
                db.execSQL(UltraDevCtlMgr.createTableSql());

                db.execSQL(ChannelTableSchema.createTableSql());

                db.execSQL(BrandInfo.getCreateTableSQL());
            } catch (Exception ex) {
                ex.printStackTrace();
                LogManager.errorWithCause(TAG, "", ex);
            }
            LogManager.debug(TAG, "createTable() end");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // 建库建表
            LogManager.debug(TAG, "onCreate() begin ");

            // Dropping first means a create statement never meets a leftover table of the same
            // name from the dropped set.
            dropAllTables(db);
            createAllTables(db);

            LogManager.debug(TAG, "onCreate() end ");
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            LogManager.debug(TAG, "onOpen() ");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The same steps run whatever oldVersion is; an upgrade from 20 or from 27 to 28
            // passes through every helper, and each helper skips columns that are already present.
            LogManager.debug(TAG, "onUpgrade() Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

            upgradeShareMsgTable(db);
            upgradeDumpDeviceTable(db);
            upgradeSysMsgTable(db);
            // These two statements are outside any try, so an exception here leaves onUpgrade and
            // fails getWritableDatabase, and they are issued again on every upgrade.
            db.execSQL(ChannelTableSchema.createTableSql());
            db.execSQL(BrandInfo.getCreateTableSQL());
            upgradeBrandModelsTable(db);
        }

        /**
         * 动态修改表结构
         */
        private void upgradeShareMsgTable(SQLiteDatabase db) {
            LogManager.error(TAG, "modShareMsgTb() 修改表结构");
            try {
                // Probing before each ALTER makes the helper repeatable: SQLite rejects ADD for a
                // column that already exists, so an existing column is left alone.
                if (!this.checkColumnExist(db, "share_msg", "TRIGGER_TYPE")) {
                    db.execSQL("ALTER TABLE share_msg ADD TRIGGER_TYPE VARCHAR(5) DEFAULT ''");
                }
                if (!this.checkColumnExist(db, "share_msg", "TRIGGER_SRC")) {
                    db.execSQL("ALTER TABLE share_msg ADD TRIGGER_SRC TEXT DEFAULT ''");
                }
                if (!this.checkColumnExist(db, "share_msg", "CREATE_TIME")) {
                    LogManager.info(TAG, "modShareMsgTb() 添加新的字段create_time");
                    db.execSQL("ALTER TABLE share_msg ADD CREATE_TIME TEXT DEFAULT ''");
                }
                if (!this.checkColumnExist(db, "share_msg", "MSG_ID")) {
                    LogManager.info(TAG, "modShareMsgTb() 添加新的字段MSG_ID");
                    db.execSQL("ALTER TABLE share_msg ADD MSG_ID TEXT DEFAULT ''");
                }
                if (!this.checkColumnExist(db, "share_msg", "NET_MODE")) {
                    LogManager.info(TAG, "modShareMsgTb() 添加新的字段NET_MODE");
                    db.execSQL("ALTER TABLE share_msg ADD NET_MODE TEXT DEFAULT ''");
                }
                if (!this.checkColumnExist(db, "share_msg", "PRODUCT_CODE")) {
                    LogManager.info(TAG, "modShareMsgTb() 添加新的字段PRODUCT_CODE");
                    db.execSQL("ALTER TABLE share_msg ADD PRODUCT_CODE TEXT DEFAULT ''");
                }
                if (!this.checkColumnExist(db, "share_msg", "PRODUCT_NAME")) {
                    LogManager.info(TAG, "modShareMsgTb() 添加新的字段PRODUCT_NAME");
                    db.execSQL("ALTER TABLE share_msg ADD PRODUCT_NAME TEXT DEFAULT ''");
                }
                if (!this.checkColumnExist(db, "share_msg", "DEV_NAME")) {
                    LogManager.info(TAG, "modShareMsgTb() 添加新的字段DEV_NAME");
                    db.execSQL("ALTER TABLE share_msg ADD DEV_NAME TEXT DEFAULT ''");
                }
                if (!this.checkColumnExist(db, "share_msg", "CHIP_ID")) {
                    db.execSQL("ALTER TABLE share_msg ADD CHIP_ID INTEGER DEFAULT ''");
                }

                // This home_member_user column sits in the share_msg helper's try, so a failing
                // ALTER on share_msg above skips it.
                if (!this.checkColumnExist(db, "home_member_user", "birthday_year")) {
                    db.execSQL("ALTER TABLE home_member_user ADD BIRTHDAY_YEAR INTEGER DEFAULT 0");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                LogManager.errorWithException(TAG, ex);
            }
        }

        private void upgradeDumpDeviceTable(SQLiteDatabase db)
        {
            /**
             *add new field product_code
             */
            try {
                if (!this.checkColumnExist(db, "home_dump_device", "PRODUCT_CODE")) {
                    // Rows already in the table get the text '0' for the new column.
                    db.execSQL("ALTER TABLE home_dump_device ADD PRODUCT_CODE TEXT DEFAULT '0'");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                LogManager.error(TAG, "modDumpDevTb() 修改非智能设备表结构，添加一个字段报错=" + AppRuntime.stackTraceToString(ex));
            }
        }

        /**
         * add new field MSG_ID
         */
        private void upgradeSysMsgTable(SQLiteDatabase db)
        {
            try {
                if (!this.checkColumnExist(db, "sys_msg", "MSG_ID")) {
                    // Existing system messages get an empty MSG_ID.
                    db.execSQL("ALTER TABLE sys_msg ADD MSG_ID TEXT DEFAULT ''");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                LogManager.error(TAG, "modSysMsgTb() 修改系统消息表结构，添加一个字段报错=" + AppRuntime.stackTraceToString(ex));
            }

        }

        /**
         * add new field model_rank
         */
        private void upgradeBrandModelsTable(SQLiteDatabase db)
        {
            try {
                if (!this.checkColumnExist(db, "brand_models", "model_rank")) {
                    // Existing rows get model_rank 0; if brand_models does not exist,
                    // checkColumnExist returns false and this ALTER throws into the catch below.
                    db.execSQL("ALTER TABLE brand_models ADD MODEL_RANK INTEGER DEFAULT 0");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                LogManager.error(TAG, "modSysMsgTb() 修改系统消息表结构，添加一个字段报错=" + AppRuntime.stackTraceToString(ex));
            }

        }

        /**
         * A query with LIMIT 0 returns no rows, but its cursor still lists the column names, so
         * getColumnIndex returns -1 exactly when the column is absent. A missing table makes
         * rawQuery throw, which is logged, and the result stays false.
         */
        public boolean checkColumnExist(SQLiteDatabase db, String tableName, String columnName) {
            boolean result = false;
            Cursor cursor = null;

            try {
                String sql = "SELECT * FROM " + tableName + " LIMIT 0";
                cursor = db.rawQuery(sql, null);
                if (null != cursor) {
                    if (cursor.getColumnIndex(columnName) != -1) {
                        result = true;
                    }
                }
                LogManager.error(TAG, "checkColumnExist() " + tableName + "表中是否有字段：" + columnName + ", result=" + result);
            } catch (Exception ex) {
                LogManager.error(TAG, "checkColumnExist() 检查表[" + tableName + "]中是否存在字段[" + columnName + "]=" + AppRuntime.stackTraceToString(ex));
            } finally {
                // Runs on both the success path and the exception path, so the probe cursor is
                // always released.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return result;
        }
    }


    /**
     * Every log line from the nested helper uses this tag.
     */
    protected static final String TAG = "SqliteHelper";
}
