/*
 * Static data-access helper over one shared SQLite handle that stores and reads three tables:
 * saved login accounts in user_info, system messages in sys_msg and shared device messages in
 * share_msg. openDatabase must run before anything else, since every other method reads the static
 * database field it sets. Readers run a query, copy each cursor row into AccountInfo, SysMessage
 * or ShareMsg objects by fixed column index, then close the cursor; writers either compile a bound
 * INSERT or go through the execSql overloads. Exceptions are caught and reported, so callers get
 * default results such as empty lists, null or false instead of an exception.
 */
package com.brametra.database;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.model.SysMessage;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.ShareMsg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.app.base.log.LogManager;

/**
 * Lint is silenced because insertUserInfo builds its SimpleDateFormat without a Locale, so the
 * login time is formatted with the device default locale.
 */
@SuppressLint("SimpleDateFormat")
public class DBManager {
    /**
     * Single handle shared by every method; it stays null until openDatabase runs, and reassigning
     * it switches all later calls to the new database.
     */
    private static SQLiteDatabase database;

    /**
     * Must be called before any other method here; it replaces the shared handle with whatever
     * DatabaseManager currently holds.
     */
    public static void openDatabase() {
        database = DatabaseManager.getInstance().getDatabase();
    }

    /**
     * Builds the list getLastLoginUser takes its first element from, newest login first.
     */
    private static List<AccountInfo> getLastLoginUserList() {
        Cursor c = null;
        LinkedList<AccountInfo> userList = new LinkedList();
        try {
            // Descending text order on login_time matches time order only because insertUserInfo
            // writes it as fixed-width yyyy-MM-dd HH:mm:ss, most significant field first. The
            // getString and getInt indices below follow this select list, so adding or reordering
            // a column means renumbering them.
            c = database.rawQuery("select id, name, icon, sign, mobile, type, gender, height, age_range , sport_level, home_id , home_name, home_icon, home_sign, login_pwd, login_time, login_auto, login_rempwd from user_info order by login_time desc;", null);
            LogManager.debug("db.DBManager", "getLastLoginUserList() cursor size = " + c.getCount());
            c.moveToFirst();
            // An empty result leaves the cursor after the last row straight after moveToFirst, so
            // the loop is skipped and an empty list is returned.
            while (!c.isAfterLast()) {
                AccountInfo userInfo = new AccountInfo();
                userInfo.user_id = c.getString(0);
                userInfo.name = c.getString(1);
                userInfo.icon_path = c.getString(2);
                userInfo.sign = c.getString(3);
                userInfo.mobile = c.getString(4);
                userInfo.user_type = c.getString(5);
                userInfo.gender = c.getInt(6);
                userInfo.height = c.getInt(7);
                userInfo.age_range = c.getInt(8);
                userInfo.sport_level = c.getInt(9);
                userInfo.home_id = c.getString(10);
                userInfo.home_name = c.getString(11);
                userInfo.home_icon = c.getString(12);
                userInfo.home_sign = c.getString(13);
                userInfo.password = c.getString(14);
                userInfo.login_time = c.getString(15);
                userInfo.auto_login = c.getInt(16);
                userInfo.rempsw = c.getInt(17);
                c.moveToNext();
                userList.add(userInfo);
            }
            // c is always non-null here because rawQuery either returned a cursor or threw; the
            // check only mirrors the catch blocks.
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.errorWithException("db.DBManager", e);
            if (c != null) {
                c.close();
            }
        } catch (Throwable th) {
            if (c != null) {
                c.close();
            }
            throw th;
        }
        return userList;
    }

    /**
     * Returns a two-element array: index 0 holds the newest share_msg send_time and index 1 the
     * newest sys_msg send_time for this receiver, or an empty string when a table has no matching
     * row.
     */
    public static String[] getLatestSendTimes(String home_id, String mobile) {
        String last_send_time = "";
        String[] ret_last_send_time = new String[2];
        try {
            // Bound in mobile then home_id order to match dest_mobile=? and dest_home_id=?, the
            // reverse of the parameter order. A null argument becomes the literal text "null"
            // through String.valueOf, which only matches rows stored with that text.
            String[] args = new String[]{String.valueOf(mobile), String.valueOf(home_id)};
            Cursor c = database.rawQuery("select send_time from share_msg where dest_mobile=? and dest_home_id=? order by send_time desc limit 1", args);
            c.moveToFirst();
            // With limit 1 this loop runs at most once; it simply skips the read when no row
            // exists.
            while (!c.isAfterLast()) {
                last_send_time = c.getString(0);
                c.moveToNext();
            }
            ret_last_send_time[0] = last_send_time;
            c.close();
            // Reset so that a sys_msg lookup with no rows reports an empty string rather than the
            // share_msg time.
            last_send_time = "";
            c = database.rawQuery("select send_time from sys_msg where dest_mobile=? and dest_home_id=? order by send_time desc limit 1", args);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                last_send_time = c.getString(0);
                c.moveToNext();
            }
            ret_last_send_time[1] = last_send_time;
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.errorWithException("db.DBManager", e);
        }
        return ret_last_send_time;
    }

    /**
     * Inserts only when no row with the same sender home id and msg_id exists, so delivering the
     * same message twice stores it once. The check and the insert are separate statements, not one
     * transaction.
     */
    public static void insertSysMsg(SysMessage sysmsg) {
        if (getSysMsgByMsgId(sysmsg.src_home_id, sysmsg.msg_id) == null) {
            SQLiteStatement stat = null;
            try {
                // Seventeen placeholders fill seventeen listed columns; _id is not supplied here.
                // Each bind index below must line up with its column position in this list.
                stat = database.compileStatement("INSERT INTO sys_msg (SRC_HOME_ID,SRC_HOME_NAME,SRC_HOME_ICON,SRC_MOBILE,SRC_USER_NAME,SRC_USER_ICON,  DEST_HOME_ID,DEST_HOME_NAME,DEST_HOME_ICON,DEST_MOBILE,DEST_USER_NAME,DEST_USER_ICON, USER_COMMENT ,TYPE, FLAG, SEND_TIME, MSG_ID )  VALUES(?,?,?,?,?,?,  ?,?,?,?,?,?,  ?,?,?,?,?  )");
                // Android's bindString rejects a null value with an IllegalArgumentException, so
                // any null field lands in the catch block and no row is written.
                stat.bindString(1, sysmsg.src_home_id);
                stat.bindString(2, sysmsg.src_home_name);
                stat.bindString(3, sysmsg.src_home_icon);
                stat.bindString(4, sysmsg.src_mobile);
                stat.bindString(5, sysmsg.src_user_name);
                stat.bindString(6, sysmsg.src_user_icon);
                stat.bindString(7, sysmsg.dest_home_id);
                stat.bindString(8, sysmsg.dest_home_name);
                stat.bindString(9, sysmsg.dest_home_icon);
                stat.bindString(10, sysmsg.dest_mobile);
                stat.bindString(11, sysmsg.dest_user_name);
                stat.bindString(12, sysmsg.dest_user_icon);
                stat.bindString(13, sysmsg.user_comment);
                stat.bindString(14, sysmsg.type);
                stat.bindString(15, sysmsg.flag);
                stat.bindString(16, sysmsg.send_time);
                stat.bindString(17, sysmsg.msg_id);
                stat.execute();
                if (stat != null) {
                    stat.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogManager.errorWithException("db.DBManager", e);
                if (stat != null) {
                    stat.close();
                }
            } catch (Throwable th) {
                if (stat != null) {
                    stat.close();
                }
                throw th;
            }
        }
    }

    /**
     * Looks a message up by its sender home and msg_id and returns the first matching row, or null
     * when none matches.
     */
    public static SysMessage getSysMsgByMsgId(String sender_home_id, String msgid) {
        Cursor c = null;
        LinkedList<SysMessage> alertMsgList = new LinkedList();
        try {
            // select * makes the reads below depend on the physical column order of sys_msg: _id
            // at 0, then the same order as the insert columns, ending with msg_id at 17.
            c = database.rawQuery("select * from sys_msg where SRC_HOME_ID=? and msg_id=?;", new String[]{String.valueOf(sender_home_id), String.valueOf(msgid)});
            LogManager.debug("db.DBManager", "getSysMsgByMsgId() cursor size = " + c.getCount());
            c.moveToFirst();
            while (!c.isAfterLast()) {
                SysMessage sasMsg = new SysMessage();
                sasMsg._id = c.getString(0);
                sasMsg.src_home_id = c.getString(1);
                sasMsg.src_home_name = c.getString(2);
                sasMsg.src_home_icon = c.getString(3);
                sasMsg.src_mobile = c.getString(4);
                sasMsg.src_user_name = c.getString(5);
                sasMsg.src_user_icon = c.getString(6);
                sasMsg.dest_home_id = c.getString(7);
                sasMsg.dest_home_name = c.getString(8);
                sasMsg.dest_home_icon = c.getString(9);
                sasMsg.dest_mobile = c.getString(10);
                sasMsg.dest_user_name = c.getString(11);
                sasMsg.dest_user_icon = c.getString(12);
                sasMsg.user_comment = c.getString(13);
                sasMsg.type = c.getString(14);
                sasMsg.flag = c.getString(15);
                sasMsg.send_time = c.getString(16);
                sasMsg.msg_id = c.getString(17);
                c.moveToNext();
                alertMsgList.add(sasMsg);
            }
            SysMessage sysMessage = null;
            if (alertMsgList.size() > 0) {
                // pop takes the head of the list, which is the first row the cursor returned; any
                // further matches are dropped.
                sysMessage = alertMsgList.pop();
            }
            if (c == null) {
                return sysMessage;
            }
            c.close();
            return sysMessage;
        } catch (Exception e2) {
            try {
                e2.printStackTrace();
                LogManager.errorWithException("db.DBManager", e2);
                if (c != null) {
                    c.close();
                }
            } catch (Throwable th) {
                if (c != null) {
                    c.close();
                }
                throw th;
            }
            // Rows read before the failure are still returned
            return alertMsgList.size() > 0 ? alertMsgList.pop() : null;
        } catch (Throwable e4) {
            if (c != null) {
                c.close();
            }
            throw e4;
        }
    }

    /**
     * True when at least one sys_msg row has this msg_id and receiver mobile. It keys on
     * dest_mobile, whereas getSysMsgByMsgId keys on the sender home id.
     */
    public static boolean hasSysMsg(String msg_id, String mobile) {
        boolean result = false;
        Cursor c = null;
        try {
            c = database.rawQuery("select count(*) from sys_msg where msg_id=? and dest_mobile=?", new String[]{String.valueOf(msg_id), String.valueOf(mobile)});
            c.moveToFirst();
            // count(*) always yields exactly one row, so reading column 0 right after moveToFirst
            // is valid even when nothing matches.
            if (c.getInt(0) > 0) {
                result = true;
            } else {
                result = false;
            }
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.errorWithException("db.DBManager", e);
            if (c != null) {
                c.close();
            }
        } catch (Throwable th) {
            if (c != null) {
                c.close();
            }
            throw th;
        }
        return result;
    }

    /**
     * Sets type to resp_id and flag to 1, but only on rows whose flag is still '0', so repeating
     * the call on a handled message changes nothing.
     */
    public static boolean updateInviteMsgStatus(String resp_id, String msg_id) {
        String update_sql = "";
        boolean ret = false;
        try {
            update_sql = "update sys_msg set flag=1, type=? where flag='0' and msg_id=?";
            // A true result means the statement ran without error, not that a row changed; an
            // unknown msg_id still returns true.
            ret = execSql(update_sql, new Object[]{String.valueOf(resp_id), String.valueOf(msg_id)});
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.errorWithException("db.DBManager", e);
        }
        LogManager.debug("db.DBManager", "update_invite_msg_status() 修改消息状态SQL=" + update_sql + ", 结果=" + ret);
        return ret;
    }

    /**
     * Removes every sys_msg row with the message's sender home, receiver home and the given flag,
     * not just this one message.
     */
    public static boolean deleteSysMsg(SysMessage msg, String flag) {
        boolean ret = false;
        try {
            String send_home = "src_home_id=?" + " and ";
            String recv_home = "dest_home_id=?" + " and ";
            String msg_flag = "flag=?";
            // The fragments join to "src_home_id=? and dest_home_id=? and flag=?", bound in that
            // order from the three values below.
            ret = execSql("DELETE FROM sys_msg WHERE " + send_home + recv_home + msg_flag,
                    new Object[]{String.valueOf(msg.src_home_id), String.valueOf(msg.dest_home_id), String.valueOf(flag)});
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.errorWithException("db.DBManager", e);
        }
        return ret;
    }

    /**
     * Counts share_msg rows for one receiver, excluding type values '10' and 'wise.req', and turns
     * the count into a page total for getAllMsg.
     */
    public static int getAllMsgPageCount(int perpage, String dest_home_id, String dest_mobile) {
        Cursor c = null;
        int pages = 0;
        int cnt = 0;
        try {
            // The filter must stay identical to the one in getAllMsg, otherwise the page total and
            // the rows actually paged would disagree.
            c = database.rawQuery("select count(*) from share_msg where dest_mobile=? and dest_home_id=? and type not in( '10' , 'wise.req');", new String[]{String.valueOf(dest_mobile), String.valueOf(dest_home_id)});
            if (c.moveToFirst()) {
                cnt = c.getInt(0);
                // Rounds up so a partial last page counts: 25 rows at 10 per page gives ceil(2.5)
                // = 3. With perpage 0, a non-zero count becomes float infinity and casts to
                // Integer.MAX_VALUE, while a zero count gives NaN and casts to 0.
                pages = (int) Math.ceil(((float) cnt) / ((float) perpage));
            }
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.errorWithException("db.DBManager", e);
            if (c != null) {
                c.close();
            }
        } catch (Throwable th) {
            if (c != null) {
                c.close();
            }
            throw th;
        }
        LogManager.debug("db.DBManager", "getAllMsgNum() count = " + cnt + " page = " + pages);
        return pages;
    }

    /**
     * Returns one page of a receiver's share messages, newest first; start is a row offset and
     * limit a row count.
     */
    public static List<ShareMsg> getAllMsg(int start, int limit, String dest_home_id, String dest_mobile) {
        Cursor c = null;
        LinkedList<ShareMsg> userList = new LinkedList();
        LogManager.debug("db.DBManager", "getAllMsg() start_num = " + start);
        // A negative offset is clamped to 0, and a limit below 1 skips the query and yields an
        // empty list.
        if (start < 0) {
            start = 0;
        }
        if (limit >= 1) {
            try {
                // limit and offset are ints concatenated into the text, so no bound argument is
                // needed for them. Ordering by _id after send_time gives equal timestamps a fixed
                // order, keeping pages from overlapping; with limit 10 and start 20 this returns
                // rows 21 to 30 of that order.
                String sql = "select _id,type,src_mobile,src_user_name,src_user_icon,src_home_id,src_home_name,dest_mobile,dest_home_id,title,desc,user_comment,send_time,url,pic_url,json_data,dev_addr,old_addr,dev_type,product_code,product_name,dev_name,chip_id,trans_id,is_wifi,trigger_type,trigger_src,create_time,msg_id,net_mode from share_msg where dest_mobile=? and dest_home_id=? and type not in( '10' , 'wise.req') order by send_time desc, _id desc limit " + limit + " offset " + start + ";";
                LogManager.debug("db.DBManager", "getAllMsg() sql = " + sql);
                c = database.rawQuery(sql, new String[]{String.valueOf(dest_mobile), String.valueOf(dest_home_id)});
                LogManager.debug("db.DBManager", "getAllMsg() cursor size = " + c.getCount());
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    ShareMsg s = new ShareMsg();
                    s._id = c.getString(0);
                    s.type = c.getString(1);
                    s.src_mobile = c.getString(2);
                    s.src_user_name = c.getString(3);
                    s.src_user_icon = c.getString(4);
                    s.src_home_id = c.getString(5);
                    s.src_home_name = c.getString(6);
                    s.dest_mobile = c.getString(7);
                    s.dest_home_id = c.getString(8);
                    s.title = c.getString(9);
                    s.desc = c.getString(10);
                    s.user_comment = c.getString(11);
                    s.send_time = c.getString(12);
                    s.url = c.getString(13);
                    s.pic_url = c.getString(14);
                    s.json_data = c.getString(15);
                    s.dev_addr = c.getString(16);
                    s.old_addr = c.getString(17);
                    s.dev_type = c.getInt(18);
                    s.product_code = c.getString(19);
                    s.product_name = c.getString(20);
                    s.dev_name = c.getString(21);
                    s.chip_id = c.getString(22);
                    s.trans_id = c.getString(23);
                    s.is_wifi = c.getInt(24);
                    s.trigger_type = c.getString(25);
                    s.trigger_src = c.getString(26);
                    s.create_time = c.getString(27);
                    s.msg_id = c.getString(28);
                    s.net_mode = c.getString(29);
                    c.moveToNext();
                    userList.add(s);
                }
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogManager.errorWithException("db.DBManager", e);
                if (c != null) {
                    c.close();
                }
            } catch (Throwable th) {
                if (c != null) {
                    c.close();
                }
                throw th;
            }
        }
        return userList;
    }

    /**
     * A null or empty msgId returns false without querying, which also ensures the unwrapped msgId
     * bound below is a real string.
     */
    public static boolean hasShareMsgByMsgId(String msgId, String mobile) {
        boolean result = false;
        if (!TextUtils.isEmpty(msgId)) {
            Cursor c = null;
            try {
                c = database.rawQuery("select count(*) from share_msg where msg_id=? and dest_mobile=?", new String[]{msgId, String.valueOf(mobile)});
                c.moveToFirst();
                if (c.getInt(0) > 0) {
                    result = true;
                } else {
                    result = false;
                }
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogManager.errorWithException("db.DBManager", e);
                if (c != null) {
                    c.close();
                }
            } catch (Throwable th) {
                if (c != null) {
                    c.close();
                }
                throw th;
            }
            return result;
        }
        return false;
    }

    /**
     * Same guard as hasShareMsgByMsgId, but on chip_id; product_code still goes through
     * String.valueOf, so a null one matches only the text "null".
     */
    public static boolean hasShareMsgByProductAndChip(String product_code, String chip_id) {
        boolean result = false;
        if (!TextUtils.isEmpty(chip_id)) {
            Cursor c = null;
            try {
                c = database.rawQuery("select count(*) from share_msg where product_code=? and chip_id=?", new String[]{String.valueOf(product_code), chip_id});
                c.moveToFirst();
                if (c.getInt(0) > 0) {
                    result = true;
                } else {
                    result = false;
                }
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogManager.errorWithException("db.DBManager", e);
                if (c != null) {
                    c.close();
                }
            } catch (Throwable th) {
                if (c != null) {
                    c.close();
                }
                throw th;
            }
            return result;
        }
        return false;
    }

    /**
     * Fetches a receiver's share messages whose type is in the given list, then keeps one message
     * per chip id.
     */
    public static List<ShareMsg> getShareMsgByTypes(String mobile, List<String> types) {
        String types_str;
        Cursor c = null;
        List<ShareMsg> list = new LinkedList();
        int i;
        try {
            types_str = "";
            List<String> args = new ArrayList<>();
            args.add(String.valueOf(mobile));
            // With a null or empty list, types_str stays empty and the query ends in "type in ;",
            // which fails to compile; the catch then leaves the list empty and an empty result is
            // returned.
            if (types != null && types.size() > 0) {
                // For two types this builds "(?,?," and the substring below trims the trailing
                // comma to "(?,?)".
                types_str = types_str + "(";
                for (i = 0; i < types.size(); i++) {
                    types_str = types_str + "?,";
                    // Arguments are appended after the mobile so their order matches dest_mobile=?
                    // followed by the IN placeholders.
                    args.add(String.valueOf(types.get(i)));
                }
                types_str = types_str.substring(0, types_str.length() - 1) + ")";
            }
            c = database.rawQuery("select _id,type,src_mobile,src_user_name,src_user_icon,src_home_id,src_home_name,dest_mobile,dest_home_id,title,desc,user_comment,send_time,url,pic_url,json_data,dev_addr,old_addr,dev_type,product_code,product_name,dev_name,chip_id,trans_id,is_wifi,trigger_type,trigger_src,create_time,msg_id,net_mode from share_msg where dest_mobile=? and type in " + types_str + ";", args.toArray(new String[0]));
            c.moveToFirst();
            while (!c.isAfterLast()) {
                ShareMsg s = new ShareMsg();
                s._id = c.getString(0);
                s.type = c.getString(1);
                s.src_mobile = c.getString(2);
                s.src_user_name = c.getString(3);
                s.src_user_icon = c.getString(4);
                s.src_home_id = c.getString(5);
                s.src_home_name = c.getString(6);
                s.dest_mobile = c.getString(7);
                s.dest_home_id = c.getString(8);
                s.title = c.getString(9);
                s.desc = c.getString(10);
                s.user_comment = c.getString(11);
                s.send_time = c.getString(12);
                s.url = c.getString(13);
                s.pic_url = c.getString(14);
                s.json_data = c.getString(15);
                s.dev_addr = c.getString(16);
                s.old_addr = c.getString(17);
                s.dev_type = c.getInt(18);
                s.product_code = c.getString(19);
                s.product_name = c.getString(20);
                s.dev_name = c.getString(21);
                s.chip_id = c.getString(22);
                s.trans_id = c.getString(23);
                s.is_wifi = c.getInt(24);
                s.trigger_type = c.getString(25);
                s.trigger_src = c.getString(26);
                s.create_time = c.getString(27);
                s.msg_id = c.getString(28);
                s.net_mode = c.getString(29);
                list.add(s);
                c.moveToNext();
            }
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.errorWithException("db.DBManager", e);
            if (c != null) {
                c.close();
            }
        } catch (Throwable th) {
            if (c != null) {
                c.close();
            }
            throw th;
        }
        // Deduplication runs in the order the rows came back; the query has no ORDER BY, so which
        // row survives for a chip id follows that order.
        return dedupeByChipId(list);
    }

    // Keeps one message per chip id; a later message replaces an earlier one and moves to the end
    private static List<ShareMsg> dedupeByChipId(List<ShareMsg> list) {
        List<ShareMsg> ret = new ArrayList();
        int ind = -1;
        // For rows with chip ids A, B, A the steps give [A], then [A, B], then A is removed and
        // re-added, ending as [B, A].
        for (int i = 0; i < list.size(); i++) {
            ShareMsg s = list.get(i);
            ind = indexOfChipId(ret, s.chip_id);
            if (ind < 0) {
                ret.add(s);
            } else {
                ret.remove(ind);
                ret.add(s);
            }
        }
        return ret;
    }

    /**
     * Linear search returning the position of the first entry with this chip id, or -1; each call
     * scans the whole list, so deduplicating n rows costs up to n squared comparisons.
     */
    private static int indexOfChipId(List<ShareMsg> list, String chip_id) {
        for (int j = 0; j < list.size(); j++) {
            // equals is called on the stored entry's chip_id, so the argument may be null and
            // simply matches nothing.
            if (list.get(j).chip_id.equals(chip_id)) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Stores a received share message for the logged-in account; receiver mobile and home id come
     * from accountInfo, not from the message itself. No existence check runs here, unlike
     * insertSysMsg.
     */
    public static void insertShareMsg(ShareMsg shareMsg, AccountInfo accountInfo) {
        SQLiteStatement stat = null;
        try {
            // Twenty-eight placeholders plus datetime('now', 'localtime') fill twenty-nine
            // columns, so CREATE_TIME is set by SQLite from its local clock rather than by the
            // caller.
            stat = database.compileStatement("INSERT INTO share_msg (TYPE,SRC_MOBILE,SRC_USER_NAME,SRC_USER_ICON,SRC_HOME_ID,SRC_HOME_NAME,DEST_MOBILE,DEST_HOME_ID,  TITLE,DESC,USER_COMMENT, SEND_TIME,URL,PIC_URL,JSON_DATA,DEV_ADDR,OLD_ADDR,DEV_TYPE,PRODUCT_CODE,PRODUCT_NAME,DEV_NAME,CHIP_ID,TRANS_ID,IS_WIFI,TRIGGER_TYPE, TRIGGER_SRC, MSG_ID, NET_MODE, CREATE_TIME)  VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,datetime('now', 'localtime'))");
            stat.bindString(1, shareMsg.type);
            stat.bindString(2, shareMsg.src_mobile);
            stat.bindString(3, shareMsg.src_user_name);
            stat.bindString(4, shareMsg.src_user_icon);
            stat.bindString(5, shareMsg.src_home_id);
            stat.bindString(6, shareMsg.src_home_name);
            stat.bindString(7, accountInfo.mobile);
            stat.bindString(8, accountInfo.home_id);
            stat.bindString(9, shareMsg.title);
            stat.bindString(10, shareMsg.desc);
            stat.bindString(11, shareMsg.user_comment);
            stat.bindString(12, shareMsg.send_time);
            stat.bindString(13, shareMsg.url);
            stat.bindString(14, shareMsg.pic_url);
            stat.bindString(15, shareMsg.json_data);
            stat.bindString(16, shareMsg.dev_addr);
            stat.bindString(17, shareMsg.old_addr);
            // Numeric fields are bound as text through + "", and SQLite applies the column's type
            // affinity when storing them.
            stat.bindString(18, shareMsg.dev_type + "");
            stat.bindString(19, shareMsg.product_code);
            stat.bindString(20, shareMsg.product_name);
            stat.bindString(21, shareMsg.dev_name);
            stat.bindString(22, shareMsg.chip_id);
            stat.bindString(23, shareMsg.trans_id);
            stat.bindString(24, shareMsg.is_wifi + "");
            // Appending "" turns a null String into the text "null" instead of a null bind, which
            // bindString would reject.
            stat.bindString(25, shareMsg.trigger_type + "");
            stat.bindString(26, shareMsg.trigger_src + "");
            // A null msg_id is stored as an empty string, and hasShareMsgByMsgId never looks up an
            // empty id.
            stat.bindString(27, shareMsg.msg_id == null ? "" : shareMsg.msg_id);
            stat.bindString(28, shareMsg.net_mode + "");
            stat.execute();
            if (stat != null) {
                stat.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.errorWithException("db.DBManager", e);
            if (stat != null) {
                stat.close();
            }
        } catch (Throwable th) {
            if (stat != null) {
                stat.close();
            }
            throw th;
        }
    }

    /**
     * Deletes by primary key only, so exactly the displayed row is removed, or nothing if it is
     * already gone.
     */
    public static boolean delShareMsg(ShareMsg s) {
        boolean ret = false;
        try {
            ret = execSql("DELETE FROM share_msg WHERE _id=? ; ", new Object[]{String.valueOf(s._id)});
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.errorWithException("db.DBManager", e);
        }
        LogManager.debug("db.DBManager", "delShareMsg -- 删除消息操作：" + ret);
        return ret;
    }

    /**
     * A null or empty list returns true without touching the table, as there is nothing to delete.
     */
    public static boolean delShareMsgByTypes(List<String> types) {
        if (types == null || types.isEmpty()) {
            return true;
        }
        boolean ret = false;
        String types_str = "";
        // Unlike getShareMsgByTypes there is no leading mobile argument, so type values fill the
        // array from index 0 and rows for every receiver are deleted.
        Object[] args = new Object[types.size()];
        types_str = types_str + "(";
        for (int i = 0; i < types.size(); i++) {
            types_str = types_str + "?,";
            args[i] = String.valueOf(types.get(i));
        }
        // Trims the final comma, so three types produce "(?,?,?)".
        types_str = types_str.substring(0, types_str.length() - 1) + ")";
        try {
            ret = execSql("DELETE FROM " + "share_msg" + " WHERE " + "type in " + types_str + ";", args);
        } catch (Exception e) {
            LogManager.errorWithException("db.DBManager", e);
        }
        LogManager.debug("db.DBManager", "delShareMsgByTypes() types=" + types.toString() + ", ret=" + ret);
        return ret;
    }

    /**
     * Removes every share_msg row for this chip id across all receivers and types.
     */
    public static boolean delShareMsgByChipId(String chip_id) {
        boolean ret = false;
        try {
            ret = execSql("DELETE FROM share_msg WHERE chip_id=? ; ", new Object[]{String.valueOf(chip_id)});
        } catch (Exception e) {
            LogManager.errorWithException("db.DBManager", e);
        }
        LogManager.debug("db.DBManager", "delShareMsgByChipId() chip_id=" + chip_id + ", ret=" + ret);
        return ret;
    }

    /**
     * Removes every share_msg row carrying this trans_id.
     */
    public static boolean delShareMsgByTransId(String trans_id) {
        boolean ret = false;
        try {
            ret = execSql("DELETE FROM share_msg WHERE trans_id=? ; ", new Object[]{String.valueOf(trans_id)});
        } catch (Exception e) {
            LogManager.errorWithException("db.DBManager", e);
        }
        LogManager.debug("db.DBManager", "delShareMsgByTransId() trans_id=" + trans_id + ", ret=" + ret);
        return ret;
    }

    /**
     * Writes one account row stamped with the current time as login_time, which is what
     * getLastLoginUserList sorts on.
     */
    public static boolean insertUserInfo(AccountInfo user) {
        boolean ret = false;
        try {
            // Second-resolution timestamp; two inserts in the same second tie, and their relative
            // order in the descending sort is then not fixed by the query.
            String login_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            // The int fields go in boxed as Integer objects, and the order of this array must
            // match the column list of the INSERT exactly.
            Object[] values = new Object[]{
                    String.valueOf(user.user_id),
                    String.valueOf(user.name),
                    String.valueOf(user.icon_path),
                    String.valueOf(user.sign),
                    String.valueOf(user.mobile),
                    String.valueOf(user.user_type),
                    user.gender,
                    user.height,
                    user.age_range,
                    user.sport_level,
                    String.valueOf(user.home_id),
                    String.valueOf(user.home_name),
                    String.valueOf(user.home_icon),
                    String.valueOf(user.home_sign),
                    String.valueOf(user.password),
                    login_time,
                    user.auto_login,
                    user.rempsw};
            ret = execSql("INSERT INTO user_info (id, name, icon, sign, mobile, type, gender, height, age_range , sport_level, home_id , home_name, home_icon, home_sign, login_pwd, login_time, login_auto, login_rempwd) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? );", values);
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.errorWithException("db.DBManager", e);
        }
        return ret;
    }

    /**
     * Uses OR, so it removes any row sharing either the name or the mobile; two different accounts
     * with the same name are both removed.
     */
    public static boolean deleteUserInfoByNameMobile(AccountInfo user) {
        boolean ret = false;
        try {
            ret = execSql("DELETE FROM user_info WHERE name=? OR mobile=?;", new Object[]{String.valueOf(user.name), String.valueOf(user.mobile)});
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.error("db.DBManager", "deleteUserInfo() 删除登录用户信息异常=" + AppRuntime.stackTraceToString(e));
            LogManager.errorWithException("db.DBManager", e);
        }
        LogManager.debug("db.DBManager", "deleteUserInfo() 删除用户登录信息[" + user.mobile + "]结果=" + ret);
        return ret;
    }

    /**
     * Removes only rows whose mobile matches; the name is not considered.
     */
    public static boolean deleteUserInfoByMobile(String mobile) {
        boolean ret = false;
        try {
            ret = execSql("delete from user_info where mobile=?", new Object[]{String.valueOf(mobile)});
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.error("db.DBManager", "deleteUserInfo() 删除登录用户信息异常=" + AppRuntime.stackTraceToString(e));
            LogManager.errorWithException("db.DBManager", e);
        }
        LogManager.debug("db.DBManager", "deleteUserInfo() 删除用户登录信息[" + mobile + "]结果=" + ret);
        return ret;
    }

    /**
     * Returns the account with the newest login_time, or null when the table is empty or the query
     * failed.
     */
    @Nullable
    public static AccountInfo getLastLoginUser() {
        List<AccountInfo> list = getLastLoginUserList();
        LogManager.debug("db.DBManager", "getLastLoginUser() , list size = " + list.size());
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    /**
     * Deleting first means an account that logs in again has its old row, matched by name or
     * mobile, removed before the fresh row with the new login_time goes in. The class lock only
     * orders calls to this method; the other methods here are not synchronized.
     */
    public static synchronized void replaceUserInfo(AccountInfo user) {
        deleteUserInfoByNameMobile(user);
        insertUserInfo(user);
    }

    /**
     * Updates the password on every row with this mobile; it calls execSQL directly, so success is
     * not reported to the caller.
     */
    public static void modifyUserPassword(String mobile, String new_pwd) {
        LogManager.debug("db.DBManager", "modifyUsrPwd() ，mobile = " + mobile);
        try {
            database.execSQL("update user_info set login_pwd=? where mobile=?", new String[]{new_pwd, mobile});
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.errorWithException("db.DBManager", e);
        }
    }

    /**
     * Returns the account whose id or mobile matches; id and mobile are bound as given, without
     * String.valueOf.
     */
    public static AccountInfo getUserByIdOrMobile(String id, String mobile) {
        Cursor c = null;
        AccountInfo userInfo = null;
        try {
            c = database.rawQuery("select id, name, icon, sign, mobile, type, gender, height, age_range , sport_level, home_id , home_name, home_icon, home_sign, login_pwd, login_time, login_auto, login_rempwd from user_info where ID = ? or mobile = ?;", new String[]{id, mobile});
            c.moveToFirst();
            // The object is created before the loop, so no matching row yields an empty
            // AccountInfo rather than null; null comes back only if rawQuery itself throws.
            userInfo = new AccountInfo();
            // Each row overwrites userInfo, so when several rows match, the last one the cursor
            // returns is the one handed back.
            while (!c.isAfterLast()) {
                userInfo = new AccountInfo();
                userInfo.user_id = c.getString(0);
                userInfo.name = c.getString(1);
                userInfo.icon_path = c.getString(2);
                userInfo.sign = c.getString(3);
                userInfo.mobile = c.getString(4);
                userInfo.user_type = c.getString(5);
                userInfo.gender = c.getInt(6);
                userInfo.height = c.getInt(7);
                userInfo.age_range = c.getInt(8);
                userInfo.sport_level = c.getInt(9);
                userInfo.home_id = c.getString(10);
                userInfo.home_name = c.getString(11);
                userInfo.home_icon = c.getString(12);
                userInfo.home_sign = c.getString(13);
                userInfo.password = c.getString(14);
                userInfo.login_time = c.getString(15);
                userInfo.auto_login = c.getInt(16);
                userInfo.rempsw = c.getInt(17);
                c.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable th) {
            if (c != null) {
                c.close();
            }
            throw th;
        }
        if (c != null) {
            c.close();
        }
        return userInfo;
    }

    /**
     * Runs a complete statement with no bound arguments, so any values must already be in the
     * text, and the full text including them is logged.
     */
    public static boolean execSql(String sql) {
        LogManager.debug("db.DBManager", "EXEC SQL: " + sql);
        try {
            database.execSQL(sql);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.errorWithException("db.DBManager", e);
            return false;
        }
    }

    // Runs a statement with bound arguments; only the statement text is logged
    private static boolean execSql(String sql, Object[] args) {
        LogManager.debug("db.DBManager", "EXEC SQL: " + sql);
        try {
            database.execSQL(sql, args);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.errorWithException("db.DBManager", e);
            return false;
        }
    }
}
