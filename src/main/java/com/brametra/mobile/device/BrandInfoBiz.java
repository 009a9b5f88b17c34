/*
 * Loads television, air-conditioner and fan brand/model catalogues from the IR service over HTTP,
 * stores them in local database tables keyed by a type string ("tv", "ac" or "fan"), and publishes
 * them into the three brand maps held by the BrandInfoMgr singleton, where the lookup methods read
 * them. The loadTvBrandInfo, loadAcBrandInfo and loadFanBrandInfo methods try memory first, then
 * the local table, then a background refresh whose outcome returns as Handler message codes. The
 * *4Login2 methods choose between a network fetch and the local table by comparing channel version
 * records and the local row count. Fetched JSON is grouped by brand into BrandInfo objects whose
 * modelList holds model entries (sortRank 1) followed by rc_model entries (sortRank 2). It also
 * queries a brand's IR command files and sends test IR or TV commands, reporting through messages
 * 3001 to 3004.
 */
package com.brametra.mobile.device;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.brametra.database.CacheDatabase;
import com.brametra.mobile.biz.SystemDataVerBiz;
import com.brametra.mobile.d.model.ChannelTableSchema;
import com.brametra.mobile.model.BrandInfo;
import com.brametra.mobile.model.IrFileInfo;
import com.brametra.mobile.model.ModelInfo;
import com.brametra.mobile.sync.UserManager;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.api.StatusResult;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.devicetype.ErrorCodes;
import com.brametra.sdk.helper.ThreadUtil;

import org.app.core.net.http.HttpUtils;
import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static methods and no fields; the shared state lives in BrandInfoMgr's maps and in
 * CacheDatabase, so every caller, on any thread, reads and replaces the same catalogues.
 */
public class BrandInfoBiz {
    /**
     * Builds a GET query from the current user's home id, mobile number and session. The returned
     * code is the HTTP status code on transport failure, 651 for an empty body, 652 for malformed
     * JSON, or otherwise the server's ret. A brand-keyed map is attached as data only when ret is
     * 0 and count or rc_count is positive.
     */
    public static ApiResult fetchTvBrandInfo() {
        ApiResult r = new ApiResult();

        // TYPE=1 requests TV data. fetchAcBrandInfo sends the same query with TYPE=2 (AC) or 3 (fan).
        String url = AppConfig.TV_IRC_URL + "?eventID=qry.irc_model";
        url += "&HOME_ID=" + UserManager.getUserInfo().home_id;
        url += "&MOBILE=" + UserManager.getUserInfo().mobile;
        url += "&TYPE=" + "1";
        url += "&APP_ID=" + AppConfig.m_app_id;
        url += "&SID=" + UserManager.getSessionId();
        url += "&CID=" + AppConfig.m_channel_id;

        // The regex masks the session value up to the next ampersand, e.g. "...&SID=abc&CID=7" is
        // logged as "...&SID=***&CID=7".
        LogManager.debug("BrandInfoBiz", "getTvBrandInfo()() 查询电视厂商等信息url=" + url.replaceAll("SID=[^&]*", "SID=***"));
        StatusResult sr = HttpUtils.get(url);
        if (!sr.isOk()) {
            r.code = sr.code;
        } else {
            String content = sr.message;
            LogManager.debug("BrandInfoBiz", "getTvBrandInfo()() 查询电视品牌型号信息返回结果content="
                    + content);

            if (TextUtils.isEmpty(content)) {
                LogManager.error("BrandInfoBiz", "getTvBrandInfo()() 查询电视厂商品牌等信息CONTENT为空！");
                r.code = 651;
            } else {

                Map<String, BrandInfo> map = null;
                try {
                    JSONObject json = new JSONObject(content);
                    int ret = json.getInt("ret");
                    // count is required, so a missing key throws and yields 652, while rc_count
                    // falls back to 0 through optInt.
                    int count = json.getInt("count");
                    int rc_count = json.optInt("rc_count");
                    // With ret 0 and both counts 0 this returns code 0 with null data, so the
                    // caller gets no map even though the code is 0.
                    if (ret != 0 || (count == 0 && rc_count == 0)) {// 返回错误
                        LogManager.error("BrandInfoBiz", "getTvBrandInfo()() 查询电视厂商品牌等信息ret="
                                + ret + ", count=" + count);
                        r.code = ret;
                        return r;
                    }

                    map = parseTvBrandMap(json, count, rc_count);

                    r.code = ret;
                    r.data = map;
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogManager.errorWithException("BrandInfoBiz", e);
                    // Any JSON failure, including one thrown inside parseTvBrandMap, discards the
                    // partly built map and reports 652.
                    r.code = 652;
                }
            }
        }

        return r;

    }

    /**
     * Groups rows by their brand string. The first row seen for a brand supplies id, brand_cn_name
     * and brand_rank; later rows for that brand only append models, so differing id or rank values
     * on them are ignored. Example: model_list [{brand:b1, model:m1}] and rc_model_list
     * [{brand:b1, rc_model:r1}, {brand:b2, rc_model:r2}] give b1 with [m1 (sortRank 1), r1
     * (sortRank 2)] and b2 with [r2 (sortRank 2)].
     */
    private static Map<String, BrandInfo> parseTvBrandMap(JSONObject json, int count, int rc_count)
            throws JSONException {
        Map<String, BrandInfo> map = new HashMap<String, BrandInfo>();

        // 解析model_list部分
        if (count > 0) {
            // Each array is read only when its count is positive, so a count of 0 tolerates a
            // missing key, while a positive count with the key absent throws.
            JSONArray jsmodel = json.getJSONArray("model_list");
            for (int i = 0; jsmodel != null && i < jsmodel.length(); i++) {
                JSONObject model = jsmodel.getJSONObject(i);

                // getString throws for a missing brand, id, brand_cn_name or model, which aborts
                // the whole parse and makes the caller return 652.
                String brand = model.getString("brand");

                BrandInfo binf = map.get(brand);
                if (binf == null) {
                    binf = new BrandInfo();
                    binf.id = model.getString("id");
                    binf.brand = brand;
                    binf.brand_cn_name = model.getString("brand_cn_name");
                    // brand_rank is optional on model_list rows but read with getInt on
                    // rc_model_list rows, where its absence aborts the parse.
                    if (model.has("brand_rank")) {
                        binf.brand_rank = model.getInt("brand_rank");
                    }

                    map.put(brand, binf);
                }

                ModelInfo minf = new ModelInfo();
                minf.model = model.getString("model");
                // modelRank is taken from hdmi_num; rc_model rows never set modelRank.
                minf.modelRank = model.getInt("hdmi_num");
                minf.sortRank = 1;
                // The flag is true only for the integer 1; a missing key counts as 0.
                minf.canSupportOpenTvService = model.optInt("can_support_open_tv_service", 0) == 1;
                binf.modelList.add(minf);
            }// end of for
        }// end of if

        // 解析rc_model_list部分
        if (rc_count > 0) {
            JSONArray jsrc_model = json.getJSONArray("rc_model_list");
            for (int i = 0; jsrc_model != null && i < jsrc_model.length(); i++) {
                JSONObject rc_model = jsrc_model.getJSONObject(i);

                if (rc_model == null) {
                    continue;
                }
                String brand = rc_model.getString("brand");

                BrandInfo binf = map.get(brand);
                if (binf == null) {
                    binf = new BrandInfo();
                    binf.id = rc_model.getString("id");
                    binf.brand = brand;
                    binf.brand_cn_name = rc_model.getString("brand_cn_name");
                    binf.brand_rank = rc_model.getInt("brand_rank");

                    map.put(brand, binf);
                }

                ModelInfo minf = new ModelInfo();
                minf.model = rc_model.getString("rc_model");
                minf.sortRank = 2;
                minf.canSupportOpenTvService = rc_model.optInt("can_support_open_tv_service", 0) == 1;

                binf.modelList.add(minf);
            }
        }// end of if

        return map;
    }

    /**
     * Scans the TV map's values for an exact, case-sensitive match on the Chinese name. It returns
     * the first hit in the map's iteration order, or null when nothing matches or the map is
     * empty.
     */
    public static BrandInfo getTvBrandByCnName(String brand_cn_name) {
        BrandInfo binf = null;
        if (!BrandInfoMgr.getInstance().isBrandMapEmpty()) {
            for (BrandInfo b : BrandInfoMgr.getInstance().getBrandMap().values()) {
                if (b.brand_cn_name.equals(brand_cn_name)) {
                    binf = b;
                    break;
                }
            }
        } else {
            LogManager.error("BrandInfoBiz", "getTvBrandByCnName() 内存中的电视品牌型号数据列表TvMap为空");
        }
        return binf;
    }

    /**
     * Finds the brand by its map key, then returns the first ModelInfo whose model string equals
     * model_name. Model and rc_model entries share the same list, so either kind can match. The
     * result is null when the map is empty, the brand is absent or no model matches.
     */
    public static ModelInfo getTvModelInfo(String brand, String model_name) {
        ModelInfo m = null;
        if (BrandInfoMgr.getInstance().isBrandMapEmpty()) {
            LogManager.error("BrandInfoBiz", "getTvModelInfo() 内存中的电视品牌型号数据列表TvMap为空");
        } else {
            BrandInfo b = BrandInfoMgr.getInstance().getBrandMap().get(brand);
            LogManager.debug("BrandInfoBiz",
                    ("getTvModelInfo() 从品牌列表中获取型号对象---> brand=" + brand + ", model_name=" + model_name
                            + ", 获取品牌对象是否为空=" +
                            (b == null ? "null" :
                                    "not null")));
            if (b != null) {
                for (int i = 0; i < b.modelList.size(); ++i) {
                    m = b.modelList.get(i);
                    if (m.model.equals(model_name)) {
                        return m;
                    }
                }
            }

            // The reset is required because the loop leaves the last examined model in m; without
            // it, an unmatched name would return the brand's last model.
            m = null;
        }
        return m;
    }

    /**
     * Copies canSupportOpenTvService from the catalogue onto the device. ctl_model is looked up
     * first, and ctl_rc_model only when ctl_model is empty; both are searched under ctl_factory as
     * the brand key. When nothing matches, the device's existing flag is left unchanged. The TV
     * brand map must already be filled before this runs.
     */
    public static void setTvDevOpenTvSupport(final DumbDevice tvDev) {
        if (tvDev == null) {
            LogManager.error("BrandInfoBiz", "setTvDevIsSupprotOpenTVSvc() 输入电视设备对象为空");
            return;
        }
        ModelInfo modelInfo = null;
        if (!TextUtils.isEmpty(tvDev.ctl_model)) {
            modelInfo = getTvModelInfo(tvDev.ctl_factory,
                    tvDev.ctl_model);
        } else if (!TextUtils.isEmpty(tvDev.ctl_rc_model)) {
            modelInfo = getTvModelInfo(tvDev.ctl_factory,
                    tvDev.ctl_rc_model);
        }

        if (modelInfo != null) {
            tvDev.can_support_open_tv_service = modelInfo.canSupportOpenTvService;
        }
        LogManager.debug("BrandInfoBiz",
                ("setTvDevIsSupprotOpenTVSvc() 电视设备信息：tv_name=" + tvDev.dev_name
                        + ", dev_id=" + tvDev.dev_id
                        + ", brand=" + tvDev.ctl_factory
                        + ", model=" + tvDev.ctl_model
                        + ", support_open=" + (modelInfo != null ? String.valueOf(modelInfo.canSupportOpenTvService) : "null")));
    }

    // 从网络获取空调（风扇）品牌等数据
    private static ApiResult fetchAcBrandInfo(String type) {
        // Serves both the AC request (type "2") and the fan request (type "3"). Unlike the TV
        // fetch, it applies no count check. code is the server's ret, 651 for an empty body, or
        // the HTTP status code on transport failure, and data is whatever map the JSON yields.
        ApiResult r = new ApiResult();

        String url = AppConfig.TV_IRC_URL + "?eventID=qry.irc_model";
        url += "&HOME_ID=" + UserManager.getUserInfo().home_id;
        url += "&MOBILE=" + UserManager.getUserInfo().mobile;
        url += "&TYPE=" + type;
        url += "&APP_ID=" + AppConfig.m_app_id;
        url += "&SID=" + UserManager.getSessionId();
        url += "&CID=" + AppConfig.m_channel_id;

        LogManager.debug("BrandInfoBiz", "getAcBrandInfo() 查询空调厂商等信息url=" + url.replaceAll("SID=[^&]*", "SID=***"));
        StatusResult sr = HttpUtils.get(url);
        if (!sr.isOk()) {
            LogManager.error("BrandInfoBiz", "getAcBrandInfo() 查询空调厂商信息结果ret=" + sr.code);
            r.code = sr.code;
        } else {
            String content = sr.message;
            LogManager.debug("BrandInfoBiz", "getAcBrandInfo() 查询空调厂商信息content=" + content);

            if (TextUtils.isEmpty(content)) {
                r.code = 651;
            } else {
                // Starts at -1, so a body that is not JSON, or that has no ret, reports -1.
                int ret = -1;
                Map<String, BrandInfo> map = null;
                try {
                    JSONObject json = new JSONObject(content);
                    // If parsing fails, map stays null and a ret of 0 becomes -1, so the caller
                    // sees a failure code with no data instead of 652.
                    ret = json.getInt("ret");
                    // A nonzero ret does not stop parsing, so a parsed map can come back as data
                    // alongside an error code.
                    map = parseAcBrandMap(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogManager.errorWithException("BrandInfoBiz", e);
                    if (ret == 0) {
                        ret = -1;
                    }
                }

                r.code = ret;
                r.data = map;
            }
        }

        return r;

    }

    /**
     * Uses the same brand grouping as the TV parser, but both model_list and rc_model_list are
     * required keys and brand_rank is required on every row. modelType holds model_rank (0 when
     * absent) in place of hdmi_num and the open-TV flag.
     */
    private static Map<String, BrandInfo> parseAcBrandMap(JSONObject json) throws JSONException {
        Map<String, BrandInfo> map = new HashMap<String, BrandInfo>();

        // 解析model_list部分
        JSONArray jsmodel = json.getJSONArray("model_list");
        for (int i = 0; jsmodel != null && i < jsmodel.length(); i++) {
            JSONObject model = jsmodel.getJSONObject(i);
            if (model == null) {
                continue;
            }
            String brand = model.getString("brand");

            BrandInfo binf = map.get(brand);
            if (binf == null) {
                binf = new BrandInfo();
                binf.id = model.getString("id");
                binf.brand = brand;
                binf.brand_cn_name = model.getString("brand_cn_name");
                binf.brand_rank = model.getInt("brand_rank");

                map.put(brand, binf);
            }

            ModelInfo minf = new ModelInfo();
            minf.model = model.getString("model");
            minf.sortRank = 1;
            minf.modelType = model.optInt("model_rank");

            binf.modelList.add(minf);
        }// end of for

        // 解析rc_model_list部分
        JSONArray jsrc_model = json.getJSONArray("rc_model_list");
        for (int i = 0; jsrc_model != null && i < jsrc_model.length(); i++) {
            JSONObject rc_model = jsrc_model.getJSONObject(i);

            if (rc_model == null) {
                continue;
            }
            String brand = rc_model.getString("brand");

            BrandInfo binf = map.get(brand);
            if (binf == null) {
                binf = new BrandInfo();
                binf.id = rc_model.getString("id");
                binf.brand = brand;
                binf.brand_cn_name = rc_model.getString("brand_cn_name");
                binf.brand_rank = rc_model.getInt("brand_rank");

                map.put(brand, binf);
            }

            ModelInfo minf = new ModelInfo();
            minf.model = rc_model.getString("rc_model");
            minf.sortRank = 2;
            minf.modelType = rc_model.optInt("model_rank");

            binf.modelList.add(minf);
        }// end of for

        return map;
    }

    /**
     * The same first-match scan as getTvBrandByCnName, run over the second (AC) map.
     */
    public static BrandInfo getAcBrandByCnName(String brand_cn_name) {
        BrandInfo binf = null;
        if (!BrandInfoMgr.getInstance().isBrandMapSecondEmpty()) {
            for (BrandInfo b : BrandInfoMgr.getInstance().getBrandMapSecond().values()) {
                if (b.brand_cn_name.equals(brand_cn_name)) {
                    binf = b;
                    break;
                }
            }
        } else {
            LogManager.error("BrandInfoBiz", "getAcBrandByCnName() 内存中空调品牌型号数据列表acMap为空");
        }

        return binf;
    }

    /**
     * Scans the third (fan) map with no emptiness check or log; an empty map simply yields null.
     */
    public static BrandInfo getFanBrandByCnName(String brand_cn_name) {
        BrandInfo binf = null;
        for (BrandInfo b : BrandInfoMgr.getInstance().getBrandMapThird().values()) {
            if (b.brand_cn_name.equals(brand_cn_name)) {
                binf = b;
                break;
            }
        }
        return binf;
    }

    /**
     * Returns the sortRank of the first model in brand.modelList whose name matches: 1 for a
     * model_list entry, 2 for an rc_model entry. A null brand, an empty name or no match all give
     * 1. For example, looking up r1 in b1 [m1, r1] returns 2, while an unknown name returns 1.
     */
    public static int getModelType(BrandInfo brand, String model) {
        int type = 1;
        if (brand == null || TextUtils.isEmpty(model)) {

        } else {
            List<ModelInfo> ml = brand.modelList;
            for (int i = 0; i < ml.size(); ++i) {
                ModelInfo m = ml.get(i);
                if (model.equals(m.model)) {
                    type = m.sortRank;
                    break;
                }
            }
        }
        return type;
    }

    /**
     * Maps a brand key to its Chinese name. brandType "电视" reads the TV map and "空调" reads the AC
     * map. Any other type, fan included, and any unknown brand return the empty string.
     */
    public static String getBrandCnName(String brand, String brandType) {
        String cn_brand = "";

        if (brand == null || brand.equals("") || brandType == null
                || brandType.equals("")) {
            // 验证参数
        } else {

            BrandInfo binf = null;
            if (brandType.equals("电视")) {
                binf = BrandInfoMgr.getInstance().getBrandMap().get(brand);
            } else if (brandType.equals("空调")) {
                binf = BrandInfoMgr.getInstance().getBrandMapSecond().get(brand);
            }

            if (binf != null) {
                cn_brand = binf.brand_cn_name;
            }
        }

        return cn_brand;
    }

    /**
     * Replaces the stored rows for one type: deleteBrandModels runs first, and the insert runs
     * only when the delete returns true. A null or empty map returns false without touching the
     * database.
     */
    public static boolean saveBrandInfoToLocal(Map<String, BrandInfo> brandMap, String type) {
        boolean result = false;
        if (brandMap == null || brandMap.size() == 0) {
            LogManager.error("BrandInfoBiz", "saveBrandInfoToLocal() 更新本地库中品牌型号信息，输入品牌列表为空!");
        } else {
            // 再保存品牌列表
            if (CacheDatabase.deleteBrandModels(type)) {
                result = saveBrandListToLocal(brandMap, type);
            }
        }

        return result;
    }

    private static boolean saveBrandListToLocal(Map<String, BrandInfo> map, String type) {
        List<BrandInfo> ls = new ArrayList<BrandInfo>();

        Iterator<BrandInfo> it = map.values().iterator();
        while (it != null && it.hasNext()) {
            BrandInfo binf = it.next();
            ls.add(binf);
        }

        // An empty list short-circuits to false without calling addBrandInfo.
        return ls.size() == 0 ? false : CacheDatabase.addBrandInfo(ls, type);

    }

    // 从数据库加载品牌列表数据到内存中
    public static Map<String, BrandInfo> loadLocalBrandMap(String type) {
        // type is the same table key used by the save and count methods: "tv", "ac" or "fan".
        return CacheDatabase.getBrands(type);
    }

    /**
     * A count above 0 is what the *4Login2 methods treat as local data being available.
     */
    public static int getLocalBrandCount(String type) {
        int count = CacheDatabase.countBrandModels(type);
        LogManager.debug("BrandInfoBiz", "getLocalBrandCount() 本地某类型品牌型号记录个数count="
                + count);
        return count;
    }

    /**
     * Decides between a network fetch and the local table, then publishes the result as the TV
     * brand map and refreshes the TV control device's open-TV flag. A fetch happens when
     * isTvBrandUpdate reports a change, the local "tv" table is empty, or reset is true; otherwise
     * the table is read. A failed fetch returns its code at once and leaves memory and the device
     * untouched. On success, r keeps ApiResult's default code.
     */
    public static ApiResult loadTvBrandInfo4Login2(ChannelTableSchema oldLt, ChannelTableSchema newLt,
                                                   boolean reset) {
        ApiResult r = new ApiResult();

        boolean changed = SystemDataVerBiz.isTvBrandUpdate(oldLt, newLt);
        int count = getLocalBrandCount("tv");
        boolean avail = count > 0 ? true : false;

        Map<String, BrandInfo> map = null;

        // updateTvBrandInfo always passes reset true, so that path always reaches the network.
        if (changed || avail == false || reset == true) {
            ApiResult brandsRet = fetchTvBrandInfo();

            if (brandsRet.isSuccess()) {
                map = (Map<String, BrandInfo>) brandsRet.data;
                // The fetched map is published even when this save fails; only the version record
                // depends on updateResult.
                boolean updateResult = saveBrandInfoToLocal(map, "tv");
                LogManager.debug("BrandInfoBiz", "loadTvBrandInfo4Login() 更新电视品牌型号表中数据updateResult=" + updateResult);
                if (updateResult) {
                    // With no newLt, the oldLt record is stored whole under "tv". With both
                    // present, newLt is written with oldLt's TV brand version. When oldLt is null,
                    // neither branch runs and no version is written.
                    if (newLt == null && oldLt != null) {
                        SystemDataVerBiz.saveBrandData(oldLt, "tv");
                    } else if (oldLt != null) {
                        SystemDataVerBiz.updateLocalTvBrandVer(newLt, oldLt.getTvBrandVer());
                    }
                }

            } else {
                r.code = brandsRet.code;
                return r;
            }
        } else {
            map = loadLocalBrandMap("tv");
        }

        BrandInfoMgr.getInstance().setBrandMap(map);

        // Must follow setBrandMap because the device lookup reads that map; a null device hits the
        // early return in setTvDevOpenTvSupport.
        setTvDevOpenTvSupport(DeviceManager.tvControlDevice);

        return r;
    }

    /**
     * Runs a forced refresh on a new thread. The server's version record, or null when
     * queryVersion returns no data, is passed as oldLt and the local TV record as newLt. The
     * caller's Handler then receives 4001 on success or 4002 on failure, delivered on that
     * Handler's looper.
     */
    public static void updateTvBrandInfo(final Handler callerHandler) {
        Thread t = new Thread() {
            public void run() {
                ThreadUtil.setBackgroundThreadPriority();

                ApiResult serverChannelRet = SystemDataVerBiz.queryVersion(UserManager.getUserInfo());
                ChannelTableSchema serverChannel = null;
                if (serverChannelRet.data != null) {
                    serverChannel = (ChannelTableSchema) serverChannelRet.data;
                }

                ApiResult r = BrandInfoBiz.loadTvBrandInfo4Login2(
                        serverChannel, SystemDataVerBiz
                                .getLocalTvBrand(), true);// 强制本地更新,
                if (!r.isSuccess()) {
                    LogManager.error("BrandInfoBiz", "updateTvBrandInfo() 更新电视品牌型号失败ret="
                            + r.code);
                    callerHandler.sendEmptyMessage(4002);
                } else {
                    callerHandler.sendEmptyMessage(4001);
                }
            }
        };

        t.start();
    }

    /**
     * The same forced refresh for the AC map through loadAcBrandInfo4Login2, but with the codes
     * ordered the other way round from TV: 4004 on success and 4003 on failure.
     */
    public static void updateAcBrandInfo(final Handler callerHandler) {
        Thread t = new Thread() {
            public void run() {

                ThreadUtil.setBackgroundThreadPriority();

                ApiResult serverChannelRet = SystemDataVerBiz.queryVersion(UserManager.getUserInfo());
                ChannelTableSchema serverChannel = null;
                if (serverChannelRet.data != null) {
                    serverChannel = (ChannelTableSchema) serverChannelRet.data;
                }

                ApiResult r = BrandInfoBiz.loadAcBrandInfo4Login2(
                        serverChannel,
                        SystemDataVerBiz.getLocalTvBrand(), true);// 强制本地更新
                if (!r.isSuccess()) {
                    LogManager.error("BrandInfoBiz", "updateAcBrandInfo() 更新空调品牌型号失败ret="
                            + r.code);
                    callerHandler.sendEmptyMessage(4003);
                } else {
                    callerHandler.sendEmptyMessage(4004);
                }
            }
        };

        t.start();
    }

    /**
     * Fetches fan brands directly, with no version check and no version record written. The result
     * of saveBrandInfoToLocal is not checked, and the map is published to memory either way.
     */
    public static void updateFanBrandInfo(final Handler callerHandler) {
        Thread t = new Thread() {
            public void run() {

                ThreadUtil.setBackgroundThreadPriority();

                // 4004 means success and 4003 means failure, as for the AC. The fan brands fill
                // the third brand map and the "fan" table.
                ApiResult r = fetchAcBrandInfo("3");
                if (!r.isSuccess()) {
                    LogManager.error("BrandInfoBiz", "updateFanBrandInfo() 更新风扇品牌型号失败ret="
                            + r.code);
                    callerHandler.sendEmptyMessage(4003);
                } else {
                    saveBrandInfoToLocal((Map<String, BrandInfo>) r.data, "fan");
                    BrandInfoMgr.getInstance().setBrandMapThird((Map<String, BrandInfo>) r.data);
                    callerHandler.sendEmptyMessage(4004);
                }
            }
        };

        t.start();
    }

    /**
     * Mirrors loadTvBrandInfo4Login2 for the AC catalogue. isAcBrandUpdate and the "ac" row count
     * decide whether to fetch, the request uses type "2", and versions are written through
     * saveBrandData or updateLocalAcBrandVer with oldLt's conditioner version. The result fills
     * the second brand map, and no device flag is refreshed.
     */
    public static ApiResult loadAcBrandInfo4Login2(ChannelTableSchema oldLt,
                                                   ChannelTableSchema newLt,
                                                   boolean reset) {
        ApiResult r = new ApiResult();

        boolean changed = SystemDataVerBiz.isAcBrandUpdate(oldLt, newLt);
        int count = getLocalBrandCount("ac");
        boolean avail = count > 0 ? true : false;

        Map<String, BrandInfo> map = null;

        if (changed || avail == false || reset == true) {
            ApiResult brandsRet = fetchAcBrandInfo("2");

            if (brandsRet.isSuccess()) {
                map = (Map<String, BrandInfo>) brandsRet.data;
                boolean updateResult = saveBrandInfoToLocal(map, "ac");
                LogManager.debug("BrandInfoBiz", "loadAcBrandInfo4Login() 更新空调品牌型号表中数据updateResult=" + updateResult);

                if (updateResult) {
                    if (newLt == null && oldLt != null) {
                        SystemDataVerBiz.saveBrandData(oldLt, "ac");
                    } else if (oldLt != null) {
                        SystemDataVerBiz.updateLocalAcBrandVer(newLt, oldLt.getCondBrandVer());
                    }
                }
            } else {
                r.code = brandsRet.code;
                return r;
            }
        } else {
            map = loadLocalBrandMap("ac");
        }

        BrandInfoMgr.getInstance().setBrandMapSecond(map);

        return r;
    }

    /**
     * Runs qryIrFileList on ThreadUtil's executor for the logged-in user. It posts 3001 with the
     * List<IrFileInfo> as obj, or 3002 with a text built by ErrorCodes from the failure code.
     */
    public static void qryIrFileListAsync(final Handler callerHandler, final String brand,
                                          final int type) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Message msg = callerHandler.obtainMessage();
                ApiResult rkMapResult = qryIrFileList(UserManager.getUserInfo(), brand, type);
                if (!rkMapResult.isSuccess()) {
                    msg.what = 3002;
                    msg.obj = ErrorCodes.toMessage(rkMapResult.code, "获取空调品牌下的所有指令文件列表异常");
                    callerHandler.sendMessage(msg);
                } else {
                    msg.what = 3001;
                    msg.obj = rkMapResult.data;
                    callerHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Asks the IR service for one brand's command files. Type 2 uses the TV file query and reads
     * each row's irc_path; type 6 uses the IR file query and reads file_name. The code is 653 for
     * a null account or empty brand, the HTTP status code on transport failure, 651 for an empty
     * body, or otherwise the server's ret.
     */
    public static ApiResult qryIrFileList(AccountInfo account, String brand, int type) {
        List<IrFileInfo> irFileList = new ArrayList<IrFileInfo>();
        ApiResult r = new ApiResult();

        // do/while(false) lets each failure branch break straight to the single return.
        do {
            if (account == null || TextUtils.isEmpty(brand)) {
                LogManager.error("BrandInfoBiz", "qryIrFileList() 取空调品牌下的所有指令文件列表, 输入参数异常");
                r.code = 653;
                break;
            }

            String url = AppConfig.TV_IRC_URL;
            if (type == 2) {
                url += "?eventID=qry.tv_file_list";
            } else if (type == 6) {
                url += "?eventID=qry.ir_file_list";
            }

            url += "&MOBILE=" + account.mobile;
            url += "&BRAND=" + brand;
            url += "&HOME_ID=" + account.home_id;
            url += "&CID=" + account.channel_id;
            url += "&SID=" + account.session_id;
            url += "&APP_ID=" + AppConfig.m_app_id;

            StatusResult sr = HttpUtils.get(url);
            LogManager.debug("BrandInfoBiz", "qryIrFileList() 取空调品牌下的所有指令文件列表URL=" + url.replaceAll("SID=[^&]*", "SID=***"));

            if (!sr.isOk()) {
                LogManager.error("BrandInfoBiz", "qryIrFileList() 取空调品牌下的所有指令文件列表异常ret=" + sr.code);
                r.code = sr.code;
            } else {
                String content = sr.message;
                LogManager.debug("BrandInfoBiz", "qryIrFileList() 取空调品牌下的所有指令文件列表返回结果=" + content);

                if (TextUtils.isEmpty(content)) {
                    LogManager.error("BrandInfoBiz", "qryIrFileList() 取空调品牌下的所有指令文件列表，返回内容为空");
                    r.code = 651;
                } else {

                    JSONObject json;
                    // Stays -1 when the body is not JSON or has no ret.
                    int ret = -1;
                    try {
                        json = new JSONObject(content);
                        ret = json.getInt("ret");
                        if (ret != 0) {
                            r.code = ret;
                            break;
                        }

                        // 解析list部分
                        JSONArray jsModel = json.optJSONArray("list");

                        if (jsModel != null && jsModel.length() > 0) {
                            for (int i = 0; i < jsModel.length(); i++) {
                                JSONObject model = jsModel.getJSONObject(i);
                                String irFileName = "";
                                // For any type other than 2 or 6 the name stays empty, so every
                                // row is skipped.
                                if (type == 2) {
                                    irFileName = model.getString("irc_path");
                                } else if (type == 6) {
                                    irFileName = model.getString("file_name");
                                }
                                // Rows with an empty file name are dropped, so the list can be
                                // shorter than the server's array.
                                if (!TextUtils.isEmpty(irFileName)) {
                                    IrFileInfo ir = new IrFileInfo();
                                    ir.setFileName(irFileName);
                                    ir.setModel(model.optString("model"));
                                    ir.setRc_model(model.optString("rc_model"));
                                    ir.setCn_brand(model.optString("cn_brand"));
                                    ir.setBrand(model.optString("brand"));
                                    irFileList.add(ir);
                                }
                            }// end of for
                        }// end of if
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        LogManager.errorWithException("BrandInfoBiz", e1);
                    }
                    // Also reached after a parse error. An error before ret is read gives -1 with
                    // an empty list, while one inside the loop keeps ret 0 and returns the entries
                    // gathered so far. A nonzero ret breaks out earlier and leaves data unset.
                    r.code = ret;
                    r.data = irFileList;

                }

            }
        } while (false);

        return r;
    }

    /**
     * Sends one test IR command through verifyIrCmd off the caller's thread. It posts 3003 with a
     * fixed confirmation text, or 3004 with an ErrorCodes message.
     */
    public static void verifyIrCmdAsync(final Handler callerHandler, final int devId,
                                        final String brand, final String fileName,
                                        final String cmd) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Message msg = callerHandler.obtainMessage();
                ApiResult rkMapResult = verifyIrCmd(UserManager.getUserInfo(), devId, brand,
                        fileName, cmd);
                if (!rkMapResult.isSuccess()) {
                    msg.what = 3004;
                    msg.obj = ErrorCodes.toMessage(rkMapResult.code, "测试空调指令异常");
                    callerHandler.sendMessage(msg);
                } else {
                    msg.what = 3003;
                    msg.obj = "成功发送测试空调指令";
                    callerHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Builds and sends the TV test command inline. BRAND comes from irFileInfo and ADDR from
     * factory; MODEL and RC_MODEL are appended only when non-empty. The HTTP status alone decides
     * between 3003 and 3004; the response body is not read, so the server's ret is not consulted.
     */
    public static void verifyTvCmdAsync(final Handler callerHandler, final int devId,
                                        final String factory, final IrFileInfo irFileInfo,
                                        final String cmd) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Message msg = callerHandler.obtainMessage();
                AccountInfo account = UserManager.getUserInfo();

                String url = AppConfig.TV_IRC_URL;
                url += "?eventID=verify.tv_cmd";
                url += "&CMD=" + cmd;
                url += "&HOME_ID=" + account.home_id;
                url += "&MOBILE=" + account.mobile;
                url += "&CID=" + account.channel_id;
                url += "&SID=" + account.session_id;
                url += "&APP_ID=" + AppConfig.m_app_id;
                url += "&DEV_ID=" + devId;
                url += "&BRAND=" + irFileInfo.getBrand();
                url += "&ADDR=" + factory;
                if (!TextUtils.isEmpty(irFileInfo.getModel())) {
                    url += "&MODEL=" + irFileInfo.getModel();
                }
                if (!TextUtils.isEmpty(irFileInfo.getRc_model())) {
                    url += "&RC_MODEL=" + irFileInfo.getRc_model();
                }

                StatusResult sr = HttpUtils.get(url);
                if (!sr.isOk()) {
                    msg.what = 3004;
                    msg.obj = ErrorCodes.toMessage(sr.code, "测试电视指令异常");
                    callerHandler.sendMessage(msg);
                } else {
                    msg.what = 3003;
                    msg.obj = "成功发送测试电视指令";
                    callerHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Posts a JSON body with dev_id, addr (taken from the brand argument), file_name and cmd, and
     * puts the account fields in the query string. The code is the HTTP status on transport
     * failure, 651 for an empty body, -1 when the body is not JSON or lacks ret, or otherwise the
     * server's ret.
     */
    private static ApiResult verifyIrCmd(AccountInfo account, int devId, String brand,
                                          String fileName, String cmd) {
        ApiResult r = new ApiResult();
        do {
            String url = AppConfig.TV_IRC_URL;
            url += "?eventID=verify.ir_cmd";

            url += "&HOME_ID=" + account.home_id;
            url += "&MOBILE=" + account.mobile;
            url += "&CID=" + account.channel_id;
            url += "&SID=" + account.session_id;
            url += "&APP_ID=" + AppConfig.m_app_id;

            JSONObject param = new JSONObject();
            try {
                param.put("dev_id", devId);
                param.put("addr", brand);
                param.put("file_name", fileName);
                param.put("cmd", cmd);
            } catch (JSONException e1) {
                e1.printStackTrace();
                LogManager.errorWithException("BrandInfoBiz", e1);
            }
            StatusResult sr = HttpUtils.post(url, param);

            LogManager.debug("BrandInfoBiz", "verifyIrCmd() 发送测试空调指令url=" + url.replaceAll("SID=[^&]*", "SID=***") + ", 参数="
                    + param.toString());

            if (!sr.isOk()) {
                LogManager.error("BrandInfoBiz", "verifyIrCmd() 发送测试空调指令异常ret=" + sr.code);
                r.code = sr.code;
            } else {
                String content = sr.message;
                LogManager.debug("BrandInfoBiz", "verifyIrCmd() 发送测试空调指令返回结果=" + content);

                if (TextUtils.isEmpty(content)) {
                    LogManager.error("BrandInfoBiz", "verifyIrCmd() 发送测试空调指令, 返回内容为空");
                    r.code = 651;
                } else {

                    JSONObject json;
                    int ret = -1;
                    try {
                        json = new JSONObject(content);
                        ret = json.getInt("ret");
                        if (ret != 0) {
                            LogManager.error("BrandInfoBiz", "verifyIrCmd() 发送测试空调指令ret=" + ret);
                            r.code = ret;
                            break;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogManager.errorWithException("BrandInfoBiz", e);
                    }

                    r.code = ret;
                }

            }
        } while (false);

        return r;
    }

    /**
     * Tries three sources in turn: the in-memory TV map if it is filled, then the local "tv" table
     * (published to memory first), then a forced network refresh. onLoaded fires on both 4001 and
     * 4002, so it signals that loading has finished, not that it succeeded; the listener has to
     * check the map itself.
     */
    public static void loadTvBrandInfo(final OnLoadListener listener) {
        LogManager.debug("BrandInfoBiz", "loadTvBrandInfo() 加载电视品牌型号数据……");

        if (listener == null) {
            LogManager.error("BrandInfoBiz", "loadTvBrandInfo() 加载数据监听器为空");
            return;
        }

        if (!BrandInfoMgr.getInstance().isBrandMapEmpty()) {
            listener.onLoaded();
            return;
        }

        // 本地加载品牌列表
        Map<String, BrandInfo> map = BrandInfoBiz.loadLocalBrandMap("tv");
        if (map != null && map.size() > 0) {
            BrandInfoMgr.getInstance().setBrandMap(map);
            listener.onLoaded();
            return;
        }
        // 如果本地为空，则进行同步操作
        updateTvBrandInfo(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 4001:
                    case 4002:
                        listener.onLoaded();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * The same three steps for the fan catalogue, using the third map, the "fan" table and
     * updateFanBrandInfo; both 4003 and 4004 end the wait.
     */
    public static void loadFanBrandInfo(final OnLoadListener listener) {
        LogManager.debug("BrandInfoBiz", "loadFanBrandInfo() 加载空调品牌型号数据……");

        if (listener == null) {
            LogManager.error("BrandInfoBiz", "loadFanBrandInfo() 加载数据监听器为空");
            return;
        }

        if (!BrandInfoMgr.getInstance().isBrandMapThirdEmpty()) {
            listener.onLoaded();
            return;
        }

        // 本地加载品牌列表
        Map<String, BrandInfo> map = BrandInfoBiz.loadLocalBrandMap("fan");
        if (map != null && map.size() > 0) {
            BrandInfoMgr.getInstance().setBrandMapThird(map);
            listener.onLoaded();
            return;
        }
        // 如果本地为空，则进行同步操作
        updateFanBrandInfo(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 4003:
                    case 4004:
                        listener.onLoaded();
                        break;
                    default:
                        break;
                }
            }
        });
    }
    /**
     * The same three steps for the AC catalogue, using the second map, the "ac" table and
     * updateAcBrandInfo, whose 4003 and 4004 both end the wait.
     */
    public static void loadAcBrandInfo(final OnLoadListener listener) {
        LogManager.debug("BrandInfoBiz", "loadAcBrandInfo() 加载空调品牌型号数据……");

        if (listener == null) {
            LogManager.error("BrandInfoBiz", "loadAcBrandInfo() 加载数据监听器为空");
            return;
        }

        if (!BrandInfoMgr.getInstance().isBrandMapSecondEmpty()) {
            listener.onLoaded();
            return;
        }

        // 本地加载品牌列表
        Map<String, BrandInfo> map = BrandInfoBiz.loadLocalBrandMap("ac");
        if (map != null && map.size() > 0) {
            BrandInfoMgr.getInstance().setBrandMapSecond(map);
            listener.onLoaded();
            return;
        }
        // 如果本地为空，则进行同步操作
        updateAcBrandInfo(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 4003:
                    case 4004:
                        listener.onLoaded();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * The callback carries no result, so an implementation reads BrandInfoMgr's maps once it is
     * called.
     */
    public interface OnLoadListener {
        void onLoaded();
    }

}
