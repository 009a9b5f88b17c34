/*
 * Keeps a local SQLite cache of per-home data versions, a history of failed version updates, home
 * members, system data versions for the "tv" and "ac" types, and brand models filed by type.
 * `open` must run first, because it fetches the single static handle from `DatabaseManager` that
 * every other method uses. Most methods catch their own exceptions, log them, and report failure
 * through a false, null, zero or empty result instead of throwing. Brand models are written by
 * `addBrandInfo` in one transaction and read back by `getBrands`, which depends on the column
 * order that the insert produces.
 */
package com.brametra.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.d.model.ChannelTableSchema;
import com.brametra.mobile.model.BrandInfo;
import com.brametra.mobile.model.HomeVerInfo;
import com.brametra.mobile.model.ModelInfo;
import com.brametra.sdk.device2.FamilyMemberInfo;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.app.date.DateUtils;
import org.app.base.log.LogManager;

/**
 * 本地缓存数据库
 */
public class CacheDatabase
{
	/**
	 * Shared by every method and set only by `open`; until then each query throws and the method's
	 * catch block logs the failure.
	 */
	private static SQLiteDatabase database;

    public static HomeVerInfo primaryModelInfo;
    public static HomeVerInfo secondaryModelInfo;

	public static void open()
	{
		database = DatabaseManager.getInstance().getDatabase();
	}

    /**
     * 保存家庭每个斌别数据版本
     * @param homeid
     * @param info
     */
    public static void saveHomeVer(String homeid, HomeVerInfo info) {

        // A null info throws here, outside the catch block in `upsertHomeVer`, so the caller sees
        // the exception.
        upsertHomeVer(homeid, info.friendVer , info.memberVer , info.dumpDevVer , info.devVer);

    }

    /**
     *
     * 插入或 更新  家庭版本信息
     * @param home_id
     */
    public static void upsertHomeVer(String home_id, int friend_ver,
                                      int member_ver, int dump_dev_ver, int dev_ver) {
        SQLiteStatement statement = null;
        try {

            // The row count alone picks insert or update: zero rows for this home_id inserts a new
            // row, while one or more updates every matching row.
            String s =
                    "select * FROM home_ver where home_id=?";
            Cursor cursor = database.rawQuery(s, new String[]{"" + home_id});
            int cou = cursor.getCount();
            // Only the count is needed, so the cursor is closed before the insert or update runs.
            cursor.close();
            if (cou == 0) {
                String sql = "INSERT INTO home_ver(HOME_ID,MEMBER_VER,FRIEND_VER,DUMP_DEV_VER, DEV_VER) " +
                        " VALUES(?,?,?,? , ?)";
                statement = database.compileStatement(sql);
                // All version numbers are bound as text, so a version of 3 is stored as "3".
                statement.bindString(1, home_id);
                statement.bindString(2, "" + member_ver);
                statement.bindString(3, "" + friend_ver);
                statement.bindString(4, "" + dump_dev_ver);
                statement.bindString(5, "" + dev_ver);
                statement.execute();
            } else {
                // The versions are pasted into the SQL as quoted text, and the home id is wrapped
                // by `sqlEscapeString`, which quotes it and doubles any single quote inside it.
                String sql = "update  home_ver set MEMBER_VER='" + member_ver +
                        "' , FRIEND_VER = '" + friend_ver +
                        "' , DUMP_DEV_VER = '" + dump_dev_ver +
                        "' , DEV_VER = '" + dev_ver +
                        "' where home_id=" + DatabaseUtils.sqlEscapeString("" + home_id);
                execSql(sql);
                database.execSQL(sql);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            LogManager.error("CacheDB",
                    "update_home_ver() 更新家庭数据版本异常=" + AppRuntime.stackTraceToString(ex));
        } finally {
            if (statement != null) statement.close();
        }
    }



    /**
     * 增加一条 出错的 维护历史记录
     *
     * @param verid           数据版本
     */
    public static void addVerErrorHistory(String home_id, String verid, int vertype, String desc) {
        SQLiteStatement statement = null;
        try {
            // The timestamp comes from `DateUtils`, so each history row records when the failure
            // was logged, not when it happened.
            String time=org.app.date.DateUtils.formatCurrentDateTime();
            String sql = "INSERT INTO home_ver_his(HOME_ID,VER_ID,VER_NO,ERR_DESC, UPDATE_TIME) " +
                    " VALUES(?,?,?,? , ?)";
            statement = database.compileStatement(sql);
            statement.bindString(1, home_id);
            // Concatenating with "" turns a null verid or desc into the text "null" instead of
            // failing in `bindString`.
            statement.bindString(2, "" + verid);
            statement.bindString(3, "" + vertype);
            statement.bindString(4, "" + desc);
            statement.bindString(5, "" + time);
            statement.execute();

        } catch (Exception ex) {
            ex.printStackTrace();
            LogManager.error("CacheDB",
                    "add_ver_err_his() 增加一条 出错的 维护历史记录异常=" + AppRuntime.stackTraceToString(ex));
        } finally {
            if (statement != null) statement.close();
        }
    }

    /**
     * 向家庭中添加一个家庭成员,把成员信息备份一份到本地数据库中
     */
    public static void addHomeMember(String home_id, FamilyMemberInfo member) {
        SQLiteStatement statement=null;
        try {

            // Fifteen placeholders map, in order, to the fifteen columns listed, and the binds
            // below must follow the same order.
            String sql = "INSERT INTO home_member_user(HOME_ID, HOME_NAME, HOME_ICON, HOME_SIGN, " +
                    "MOBILE, SIGN_NAME, SIGN, USER_TYPE, ICON_PATH, AGE_RANGE, HEIGHT, GENDER, SPORT_LEVEL, " +
                    "USER_ID, BIRTHDAY_YEAR) " +
                    " VALUES(?,?,?,?, ?,?,?,?,?, ?,?,?,?,?,?)";
            statement = database.compileStatement(sql);
            statement.bindString(1, home_id);
            // `bindString` rejects null, so a null in any of these string fields lands in the
            // catch block and the member is not saved; only icon_path is replaced with an empty
            // string.
            statement.bindString(2, member.home_name);
            statement.bindString(3, member.home_icon);
            statement.bindString(4, member.home_sign);
            statement.bindString(5, member.mobile);

            statement.bindString(6, member.sign_name);
            statement.bindString(7, member.sign);
            statement.bindString(8, member.user_type);
            statement.bindString(9, member.icon_path==null?"":member.icon_path);
            statement.bindString(10, ""+member.age_range);

            statement.bindString(11, ""+member.height);
            statement.bindString(12, ""+member.gender);
            statement.bindString(13, ""+member.sport_level);
            statement.bindString(14, member.user_id);
            // Stores a birth year computed as the current year minus the member's age, so an age
            // of 30 gives the year thirty before the current one.
            statement.bindString(15, ""+(DateUtils.getCalendarField(Calendar.YEAR)-member.age));

            statement.execute();
            LogManager.info("CacheDB",
                    "addHomeMember() 添加家庭成员到本地数据库表中=" + member.toString());

        } catch (Exception ex) {
            ex.printStackTrace();
            LogManager.error("CacheDB",
                    "add_family_member() 增加一个家庭成员异常=" + AppRuntime.stackTraceToString(ex));
        } finally {
            if (statement != null) statement.close();
        }
    }

    /**
     * 向家庭中批量添加家庭成员
     */
    public static void addHomeMembers(String home_id, List<FamilyMemberInfo> members) {
        // A null list is ignored. Each member is inserted on its own, so one failed member does
        // not stop the rest.
        if (members!=null) {
            for (int i = 0; i <members.size(); i++) {
                addHomeMember(home_id,members.get(i));
            }
        }

    }


    /**
     * 删除指定家庭中全部的成员
     */
    public static boolean deleteHomeMembersByHomeId(String home_id) {
        boolean sussess = false;
        try {
            // Removes every member row whose home_id matches, so calling this before
            // `addHomeMembers` replaces a home's member list instead of adding duplicates.
            String sql = "delete FROM home_member_user where home_id=" + DatabaseUtils.sqlEscapeString("" + home_id);
            // The result comes from `execSql`, which is true whenever the statement runs without
            // an exception, even if no row matched.
            sussess = execSql(sql);
        } catch (Exception ex) {

            ex.printStackTrace();
            LogManager.errorWithException("CacheDB", ex);
        }

        return sussess;
    }


    /**
     * 删除家庭中的指定好友用户，从本地数据库中
     *
     * @param user_id 用户id
     */
    public static boolean deleteHomeMemberByUserId(String user_id) {
        boolean sussess = false;
        try {
            // Matches on user_id across all homes, so the same user is removed from every home
            // they appear in.
            String sql = "delete FROM home_member_user where user_id=" + DatabaseUtils.sqlEscapeString("" + user_id);
            sussess = execSql(sql);
        } catch (Exception ex) {
            ex.printStackTrace();
            LogManager.errorWithException("CacheDB", ex);
        }
        LogManager.info("CacheDB",
                "delHomeMemberById() 删除本地数据库表中的家庭成员user_id=" + user_id + ", result=" +
                        sussess);
        return sussess;
    }

    /**
     * 添加数据版本信息到本地数据库表中
     * @param info 数据版本信息
     */
    public static void addSystemDataVer(ChannelTableSchema info, String type) {
        SQLiteStatement statement = null;
        try {
            String sql = "INSERT INTO system_data_ver(TV_BRAND_VER, COND_BRAND_VER) VALUES(?, ?)";
            statement = database.compileStatement(sql);
            // Only the version for the chosen type is taken from info; the other column is
            // inserted as 0, so type "tv" with a TV version of 5 stores the pair (5, 0).
            int tvVer = 0;
            int acVer = 0;
            // A null type throws here and is logged by the catch block; any type other than "tv"
            // or "ac" returns before anything is written, and finally still closes the statement.
            if (type.equals("tv")) {
                tvVer = info.getTvBrandVer();
            } else if(type.equals("ac"))    {
                acVer = info.getCondBrandVer();
            } else  {
                LogManager.error("CacheDB",
                        "addSystemDataVer() 数据类型异常type=" + type);
                return;
            }

            statement.bindString(1, String.valueOf(tvVer));
            statement.bindString(2, String.valueOf(acVer));
            statement.execute();

        } catch (Exception ex) {
            ex.printStackTrace();
            LogManager.errorWithException("CacheDB", ex);
        } finally {
            if (statement != null) statement.close();
        }
    }

    /**
     * 读取数据版本信息
     */
    public static ChannelTableSchema getSystemDataVer() {
        Cursor cursor = null;
        ChannelTableSchema info = null;
        try {
            // Only the first row is read, so `addSystemDataVer` and `updateSystemDataVer` are
            // meant to keep a single row.
            String sql = "SELECT * FROM system_data_ver LIMIT 1";
            cursor = database.rawQuery(sql, null);

            // An empty table returns null; finally still closes the cursor.
            if (cursor.getCount() == 0) return null;

            cursor.moveToFirst();
            info = new ChannelTableSchema();
            // Reads by position, assuming the columns are ID, TV_BRAND_VER, COND_BRAND_VER,
            // UPDATE_TIME in that order.
            info.setId(cursor.getInt(0));
            info.setTvBrandVer(cursor.getInt(1));
            info.setCondBrandVer(cursor.getInt(2));
            info.setUpdateTime(cursor.getString(3));
        } catch (Exception ex) {
            ex.printStackTrace();
            LogManager.errorWithException("CacheDB", ex);
        } finally {
            if (cursor != null) cursor.close();
        }

        // After an exception, whatever info held at that moment is returned: null if the failure
        // came before the row was read.
        return info;
    }

    /**
     * 更新数据版本信息
     */
    public static void updateSystemDataVer(ChannelTableSchema info, String type) {
        SQLiteStatement statement = null;
        try {
            int ver = 0;
            // The type picks which single version column changes, and the other one is left as it
            // was; the row is found by the id in info, so info normally comes from
            // `getSystemDataVer`.
            if ("tv".equals(type)) {
                String sql = "UPDATE system_data_ver set TV_BRAND_VER=?, UPDATE_TIME=? WHERE ID=?";
                statement = database.compileStatement(sql);
                ver = info.getTvBrandVer();
            } else if ("ac".equals(type)) {
                String sql = "UPDATE system_data_ver set COND_BRAND_VER=?, UPDATE_TIME=? WHERE ID=?";
                statement = database.compileStatement(sql);
                ver = info.getCondBrandVer();
            } else {
                LogManager.error("CacheDB",
                        "updateSystemDataVer() 更新数据版本值，输入的类型异常type=" + type);
                return;
            }
            statement.bindLong(1, ver);
            // The update time is taken from info, not generated here, and a null time makes
            // `bindString` throw into the catch block.
            statement.bindString(2, info.getUpdateTime());
            statement.bindLong(3, info.getId());
            statement.execute();

        } catch (Exception ex) {
            ex.printStackTrace();
            LogManager.errorWithException("CacheDB", ex);
        } finally {
            if (statement != null) statement.close();
        }
    }

    /**
     * 添加品牌型号到数据库表中
     * @param branList 品牌
     * @return 成功true，或失败false
     */
    public static boolean addBrandInfo(List<BrandInfo> branList, String type) {

        // Start time for the duration log below.
        long start = DateUtils.currentTimeTruncatedMillis();

        SQLiteStatement statement = null;
        boolean result = false;
        int count = 0;
        try {
            // All rows go in one transaction; if any insert throws, the transaction ends without
            // `setTransactionSuccessful` and none of the rows are kept.
            database.beginTransaction();

            String sql = "INSERT INTO brand_models(brand_id, brand, brand_cn_name, model, rc_model," +
                    " support_auto_open_tv, sort_rank, model_rank, type)" +
                    " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";
            // One compiled statement is reused for every row and rebound each time instead of
            // recompiled.
            statement = database.compileStatement(sql);
            for (int i = 0; i < branList.size(); i++) {
                BrandInfo brand = branList.get(i);
                // Brands with no models add no rows, so three brands with 2, 0 and 4 models insert
                // 6 rows in total.
                if (brand.modelList==null || brand.modelList.size()<=0) continue;

                for (int j=0; j<brand.modelList.size(); j++) {
                    ModelInfo model = brand.modelList.get(j);
                    count++;

                    statement.bindString(1, brand.id);
                    statement.bindString(2, brand.brand);
                    statement.bindString(3, brand.brand_cn_name);
                    // Only one of model and rc_model is bound for each row; the other placeholder
                    // stays unbound and is stored as NULL, and `getBrands` later uses this to
                    // restore sortRank.
                    if (model.sortRank==1) {
                        statement.bindString(4, model.model);
                    } else {
                        statement.bindString(5, model.model);
                    }

                    statement.bindString(6, model.canSupportOpenTvService ? "1" : "0");
                    statement.bindString(7, "" + brand.brand_rank);
                    statement.bindString(8, "" + model.modelType);
                    statement.bindString(9, type);
                    statement.execute();
                    // Clearing the bindings stops a model value bound for the previous row from
                    // carrying over into the unbound column of the next one.
                    statement.clearBindings();
                }

            }

            database.setTransactionSuccessful();
            database.endTransaction();

            result = true;

        } catch (Exception ex) {
            ex.printStackTrace();
            LogManager.errorWithException("CacheDB", ex);
            // 出错时结束未完成的事务，避免数据库一直处于事务中
            if (database.inTransaction()) database.endTransaction();
        } finally {
            if (statement != null) statement.close();
        }

        long end = DateUtils.currentTimeTruncatedMillis();
        LogManager.debug("CacheDB",
                "addBrandInfo() 添加品牌型号到数据库表中耗时=" + (end-start)/1000 + ", 添加记录="
                        +count);
        return result;
    }

    /**
     * 删除品牌里面的全部型号从表中
     * @return 成功true，或失败false
     */
    public static boolean deleteBrandModels(String type) {
        boolean result = false;
        try {
            // Clears every model of the given type, usually before `addBrandInfo` reloads that
            // type.
            String sql = "DELETE FROM brand_models WHERE type=" + DatabaseUtils.sqlEscapeString("" + type);
            result = execSql(sql);
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.error("CacheDB",
                    "del_home_friend() 删除家庭中某个好友异常=" + AppRuntime.stackTraceToString(e));
        }
        return result;
    }

    /**
     * 读取本地数据库中所有的品牌型号
     * @return 品牌型号清单
     */
    public static Map<String, BrandInfo> getBrands(String type)    {
        // Keyed by the brand column, not brand_id, so rows that share a brand name are merged into
        // one `BrandInfo`.
        Map<String, BrandInfo> brandMap = new HashMap<String, BrandInfo>();
        try {
            String sql = "SELECT * FROM brand_models WHERE type=?";

            Cursor cursor = database.rawQuery(sql, new String[]{"" + type});
            BrandInfo brandInfo = null;
            ModelInfo modelInfo = null;
            // Column positions assume the id column is at index 0, with brand_id at 1 through type
            // at 9, matching the insert in addBrandInfo.
            cursor.moveToFirst();


            // On an empty result `moveToFirst` finds no row and `isAfterLast` is already true, so
            // the method returns an empty map.
            while (!cursor.isAfterLast())   {
                String id = cursor.getString(1);
                String brand = cursor.getString(2);
                String brand_cn_name = cursor.getString(3);

                brandInfo = brandMap.get(brand);
                // The first row seen for a brand sets its id and Chinese name; later rows for the
                // same brand only add models.
                if (brandInfo==null)    {
                    brandInfo = new BrandInfo();
                    brandInfo.id = id;
                    brandInfo.brand = brand;
                    brandInfo.brand_cn_name = brand_cn_name;

                    brandMap.put(brand, brandInfo);
                }

                modelInfo = new ModelInfo();

                String model = cursor.getString(4);
                String rc_model = cursor.getString(5);
                // Reverses the split made in `addBrandInfo`: a value in model gives sortRank 1,
                // and a value only in rc_model gives sortRank 2. A model saved with sortRank 3
                // therefore comes back with 2.
                if (model!=null && !model.equals("")) {
                    modelInfo.model = model;
                    modelInfo.sortRank = 1;
                } else if (rc_model!=null && !rc_model.equals("")) {
                    modelInfo.model = rc_model;
                    modelInfo.sortRank = 2;
                } else  {
                    LogManager.error("CacheDB",
                            "getBrandInfo() 型号值为空, model=" + model + ", rc_model="+ rc_model);
                    cursor.moveToNext();
                    continue;
                }

                int support_auto_open_tv = cursor.getInt(6);
                // The "1" or "0" written by `addBrandInfo` is read back as an int and passed to
                // `isFlagSet`.
                modelInfo.canSupportOpenTvService = ModelInfo.isFlagSet(support_auto_open_tv);
                int sort_rank = cursor.getInt(7);
                // The brand rank is overwritten on every row, so the last row read for a brand
                // decides its final value.
                brandInfo.brand_rank = sort_rank;
                int model_rank = cursor.getInt(8);
                modelInfo.modelType = model_rank;

                brandInfo.modelList.add(modelInfo);

                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            LogManager.errorWithException("CacheDB", ex);
        }
        LogManager.debug("CacheDB",
                "getBrandInfo() 查询本地数据库中品牌["+type+"]个数=" + brandMap.size());
        return brandMap;
    }

    public static int countBrandModels(String type) {

        int count = 0;
        Cursor cursor = null;
        try {
            String sql = "SELECT count(*) from brand_models WHERE type=?";
            // count(*) always returns exactly one row, so the count reads 0 when nothing matches,
            // and it also stays 0 if the query throws.
            cursor = database.rawQuery(sql, new String[]{"" + type});
            cursor.moveToFirst();
            count = cursor.getInt(0);
        } catch (Exception ex) {
            ex.printStackTrace();
            LogManager.errorWithException("CacheDB", ex);
        } finally {
            if (cursor != null) cursor.close();
        }
        return count;
    }


    /**
     * Returns true only when `execSQL` completes without throwing; it does not report how many
     * rows were affected.
     */
    private static boolean execSql(String sql) {
        boolean result = false;
        try {
             database.execSQL(sql);
             result = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            LogManager.error("CacheDB",
                    "myExceSql() 执行SQL语句异常="+AppRuntime.stackTraceToString(ex));
        }
        return  result;
    }
}
