/*
 * Builds CREATE TABLE IF NOT EXISTS statements for four SQLite tables: logged-in users, a backup
 * of home members, per-home data versions and a history of version errors. Each method only
 * returns a new string and never touches a database, so callers execute it themselves. Running a
 * statement again is harmless because of IF NOT EXISTS.
 */
package com.brametra.sdk.storage.table;

/**
 * 用户、家庭成员、家庭数据版本表的建表语句；列与 DBManager / CacheDatabase 的 INSERT 列一致
 */
public class UserTableSql {

    /** 登录过的用户 */
    public static String makeUserCreateTableSQL() {
        // The closing parenthesis is appended separately, so the last column in each list must
        // have no trailing comma.
        StringBuffer buffer = new StringBuffer();
        buffer.append("CREATE TABLE IF NOT EXISTS user_info (");
        // Column types in user_info are mixed. gender, height, age_range, sport_level, login_auto
        // and login_rempwd are INTEGER and the rest are TEXT, so values read back follow those
        // affinities.
        buffer.append(""
                + "_id integer primary key autoincrement,"
                + "id TEXT,"
                + "name TEXT,"
                + "icon TEXT,"
                + "sign TEXT,"
                + "mobile TEXT,"
                + "type TEXT,"
                + "gender INTEGER,"
                + "height INTEGER,"
                + "age_range INTEGER,"
                + "sport_level INTEGER,"
                + "home_id TEXT,"
                + "home_name TEXT,"
                + "home_icon TEXT,"
                + "home_sign TEXT,"
                + "login_pwd TEXT,"
                + "login_time TEXT,"
                + "login_auto INTEGER,"
                + "login_rempwd INTEGER");
        buffer.append(")");
        return buffer.toString();
    }

    /** 家庭成员备份 */
    public static String makeHomeMemberUserCreateTableSQL() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("CREATE TABLE IF NOT EXISTS home_member_user (");
        // Unlike user_info, every column here is TEXT, including HEIGHT, GENDER and AGE_RANGE, and
        // the names are upper case. Numeric values stored here come back as strings.
        buffer.append(""
                + "_id integer primary key autoincrement,"
                + "HOME_ID TEXT,"
                + "HOME_NAME TEXT,"
                + "HOME_ICON TEXT,"
                + "HOME_SIGN TEXT,"
                + "MOBILE TEXT,"
                + "SIGN_NAME TEXT,"
                + "SIGN TEXT,"
                + "USER_TYPE TEXT,"
                + "ICON_PATH TEXT,"
                + "AGE_RANGE TEXT,"
                + "HEIGHT TEXT,"
                + "GENDER TEXT,"
                + "SPORT_LEVEL TEXT,"
                + "USER_ID TEXT,"
                + "BIRTHDAY_YEAR TEXT");
        buffer.append(")");
        return buffer.toString();
    }

    /** 家庭数据版本 */
    public static String makeHomeVerCreateTableSQL() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("CREATE TABLE IF NOT EXISTS home_ver (");
        // HOME_ID is the primary key and there is no autoincrement column, so each home has at
        // most one version row. A second plain INSERT with the same HOME_ID fails on the key.
        buffer.append(""
                + "HOME_ID TEXT primary key,"
                + "MEMBER_VER TEXT,"
                + "FRIEND_VER TEXT,"
                + "DUMP_DEV_VER TEXT,"
                + "DEV_VER TEXT");
        buffer.append(")");
        return buffer.toString();
    }

    /** 家庭数据版本维护出错历史 */
    public static String makeHomeVerHisCreateTableSQL() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("CREATE TABLE IF NOT EXISTS home_ver_his (");
        // Rows are keyed only by an autoincrement _id, so one home can collect many history
        // entries.
        buffer.append(""
                + "_id integer primary key autoincrement,"
                + "HOME_ID TEXT,"
                + "VER_ID TEXT,"
                + "VER_NO TEXT,"
                + "ERR_DESC TEXT,"
                + "UPDATE_TIME TEXT");
        buffer.append(")");
        return buffer.toString();
    }
}
