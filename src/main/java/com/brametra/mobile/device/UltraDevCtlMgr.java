/*
 * Remembers the device factory, model and name last used for each control type and location. The
 * records sit in a static in-memory list that is mirrored into the SQLite table ultradev_lastinfo
 * under the current user's home id. loadCacheFromDb fills the list from the table.
 * saveUltraDevLastInfo changes the list and then rewrites all of the home's rows by deleting and
 * reinserting them. If a save runs before any load, the list holds only the saved record, and that
 * rewrite replaces whatever rows the home had.
 */
package com.brametra.mobile.device;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import com.brametra.database.DatabaseManager;
import com.brametra.mobile.sync.UserManager;

import java.util.ArrayList;
import java.util.List;

import org.app.base.log.LogManager;

public class UltraDevCtlMgr {
	public static class UltraDevLastInfo {
		public String locate;
		public String ctlType;

		public String devFactory;
		public String devModel;

		public String devName;

		@Override
		public String toString() {
			return "UltraDevLastInfo [m_locate=" + locate + ", m_ctl_type="
					+ ctlType + ", m_dev_factory=" + devFactory
					+ ", m_dev_model=" + devModel + ", m_name=" + devName + "]";
		}
	}

	/**
	 * Null until loadCacheFromDb or the first save. While it is null, lookups return null and
	 * saveCacheToDb does nothing.
	 */
	private static List<UltraDevLastInfo> lastInfos = null;

	/**
	 * 优先返回位置和控制类型都匹配的记录，否则返回第一条控制类型匹配的记录
	 */
	public static UltraDevLastInfo getUltraDevLastInfo(String locate,
			String ctlType) {
		// With records (A, tv) and (B, tv), asking for (B, tv) returns the second at once, (C, tv)
		// falls back to the first record (A, tv), and (C, ac) gives null. Appending "" lets null
		// fields compare as the text "null" rather than throwing.
		UltraDevLastInfo ultra_dev_last_info = null;
		if (lastInfos != null) {
			for (UltraDevLastInfo last_info : lastInfos) {
				LogManager.debug("UltraDevCtlMgr", "last_info = " + last_info);
				if ((last_info.ctlType + "").equals(ctlType)
						&& ultra_dev_last_info == null) {
					ultra_dev_last_info = last_info;
				}
				if ((last_info.locate + "").equals(locate)
						&& (last_info.ctlType + "").equals(ctlType)) {
					LogManager.debug("UltraDevCtlMgr", "getUltraDevLastInfo = "
							+ ultra_dev_last_info);
					return last_info;
				}
			}
			LogManager.debug("UltraDevCtlMgr", "getUltraDevLastInfo = "
					+ ultra_dev_last_info);
		} else {
			LogManager.debug("UltraDevCtlMgr", "m_ultraDevLastInfos == null");
		}
		return ultra_dev_last_info;
	}

	public static void saveUltraDevLastInfo(UltraDevLastInfo ultra_dev_last_info) {
		UltraDevLastInfo last_info = getUltraDevLastInfo(
				ultra_dev_last_info.locate, ultra_dev_last_info.ctlType);
		// Only a record matching both location and control type is updated. Saving a new location
		// for a known control type adds a new record and leaves the other location's record as is.
		if (last_info != null
				&& (last_info.locate + "").equals(ultra_dev_last_info.locate)) {
			last_info.devFactory = ultra_dev_last_info.devFactory;
			last_info.devModel = ultra_dev_last_info.devModel;
			last_info.devName = ultra_dev_last_info.devName;
		} else {
			if (lastInfos == null) {
				lastInfos = new ArrayList<UltraDevCtlMgr.UltraDevLastInfo>();
			}
			// The caller's object itself is stored, so later changes to it show in the cache.
			lastInfos.add(ultra_dev_last_info);
		}

		saveCacheToDb();
	}

	public static String createTableSql() {
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE ").append("ultradev_lastinfo").append(" (")
				.append("_id integer primary key autoincrement,")
				.append("HOME_ID TEXT,").append("DEV_LOCATE TEXT,")
				.append("CTL_TYPE TEXT,").append("DEV_FACTORY TEXT,")
				.append("DEV_MODEL TEXT,").append("DEV_NAME TEXT").append(");");
		return builder.toString();
	}

	/**
	 * 删除上次的精简信息
	 */
	public static boolean deleteLastInfos(String home_id) {
		LogManager.debug("UltraDevCtlMgr", "del_ultra_dev_last_infos() ");
		return execSql("delete FROM ultradev_lastinfo where home_id=?",
				new Object[] { String.valueOf(home_id) });
	}

	/**
	 * 查询上次的精简信息列表
	 */
	public static List<UltraDevLastInfo> queryLastInfos(String home_id) {
		List<UltraDevLastInfo> last_infos = new ArrayList<UltraDevCtlMgr.UltraDevLastInfo>();
		// The select lists the columns in a different order from the table, and the index numbers
		// read below follow this select, not the table.
		String sql = "select DEV_NAME,DEV_FACTORY, DEV_MODEL, CTL_TYPE, DEV_LOCATE from ultradev_lastinfo where home_id=? ;";

		Cursor cursor = DatabaseManager.getInstance().getDatabase()
				.rawQuery(sql, new String[] { String.valueOf(home_id) });
		LogManager.debug("UltraDevCtlMgr", "get_ultra_dev_last_infos() size = "
				+ cursor.getCount());
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			UltraDevLastInfo lastinfo = new UltraDevLastInfo();
			lastinfo.devName = cursor.getString(0);
			lastinfo.devFactory = cursor.getString(1);
			lastinfo.devModel = cursor.getString(2);
			lastinfo.ctlType = cursor.getString(3);
			lastinfo.locate = cursor.getString(4);

			LogManager.debug("UltraDevCtlMgr", "get_ultra_dev_last_info -> "
					+ lastinfo);
			cursor.moveToNext();
			last_infos.add(lastinfo);
		}
		cursor.close();
		return last_infos;
	}

	/**
	 * 插入上次的精简信息列表
	 */
	public static void insertLastInfos(String home_id,
			List<UltraDevLastInfo> last_infos) {
		for (int i = 0; i < last_infos.size(); i++) {
			insertLastInfo(home_id, last_infos.get(i));
		}
	}

	/**
	 * 插入上次的精简信息
	 */
	private static void insertLastInfo(String home_id,
			UltraDevLastInfo last_info) {
		SQLiteStatement sql = DatabaseManager
				.getInstance()
				.getDatabase()
				.compileStatement(
						"INSERT INTO ultradev_lastinfo(HOME_ID,DEV_LOCATE,CTL_TYPE,DEV_FACTORY,DEV_MODEL,DEV_NAME )  VALUES(?,?,?,?,?,? )");
		// The index steps from 1 to 6 through the placeholders in the same order as the column
		// list, so a new column must go at the same place in both.
		int index = 1;
		sql.bindString(index++, home_id);
		sql.bindString(index++, last_info.locate);
		sql.bindString(index++, last_info.ctlType);

		sql.bindString(index++, last_info.devFactory);
		sql.bindString(index++, last_info.devModel);
		sql.bindString(index, last_info.devName);

		sql.execute();
		sql.close();
	}

	private static boolean execSql(String sql, Object[] bindArgs) {
		boolean result = true;
		try {
			DatabaseManager.getInstance().getDatabase().execSQL(sql, bindArgs);
		} catch (SQLException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * execSql reports a failed delete only through its return value, which is ignored here, so the
	 * inserts still run.
	 */
	public static void saveCacheToDb() {
		if (lastInfos != null) {
			deleteLastInfos(UserManager.getUserInfo().home_id);
			insertLastInfos(UserManager.getUserInfo().home_id, lastInfos);
		}
	}

	public static void loadCacheFromDb() {
		lastInfos = queryLastInfos(UserManager.getUserInfo().home_id);
	}

}
