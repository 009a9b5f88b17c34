/*
 * Holds three brand maps keyed by string in one lazily created shared instance, plus helpers that
 * turn a brand collection into sorted display names, sort model lists and drop unknown models. The
 * brand maps start empty and are replaced whole through the setters, so the empty checks also
 * accept a null map a setter may have stored. Sorting goes through four inner comparators:
 * sortType 1 picks ascending order of brand_rank or modelType, and any other value picks
 * descending order.
 */
package com.brametra.mobile.device;

import com.brametra.mobile.model.BrandInfo;
import com.brametra.mobile.model.ModelInfo;

import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 品牌型号信息管理器
 */
public class BrandInfoMgr {
    /**
     * Public and non-final, so code can read or replace the shared instance directly; getInstance
     * creates it on the first call.
     */
    public static BrandInfoMgr instance;

    // 品牌信息Map
    private Map<String, BrandInfo> brandMap = new HashMap<String, BrandInfo>();
    // 第二品牌信息
    private Map<String, BrandInfo> brandMapSecond = new HashMap<String, BrandInfo>();
    // 第三品牌信息
    private Map<String, BrandInfo> brandMapThird = new HashMap<String, BrandInfo>();

    public static BrandInfoMgr getInstance() {
        if (instance == null) {
            instance = new BrandInfoMgr();
        }
        return instance;
    }

    /**
     * 品牌信息Map是否为空
     * 
     * @return
     */
    public boolean isBrandMapEmpty() {
        // True for a null map as well as an empty one, since setBrandMap can store null; the
        // second and third checks below follow the same rule.
        if (brandMap == null || brandMap.size() == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isBrandMapSecondEmpty() {
        if (brandMapSecond == null || brandMapSecond.size() == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isBrandMapThirdEmpty() {
        if (brandMapThird == null || brandMapThird.size() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 根据品牌列表获取品牌名称列表
     * 
     * @param brands
     * @param sortType
     *            1:正排序 ，其他：逆排序
     * @return
     */
    public String[] getBrandNames(Collection<BrandInfo> brands, int sortType) {
        String[] brandNames;
        // Null input gives null, while an empty collection gives an empty array.
        if (brands == null) {
            return null;
        }
        // 需要排序
        ArrayList<BrandInfo> arrBrands = new ArrayList<BrandInfo>();
        for (BrandInfo brand : brands) {
            arrBrands.add(brand);
        }

        // Collections.sort is stable, so brands with equal brand_rank keep their input order.
        // Example: ranks 3, 1, 2 give names in rank order 1, 2, 3 for sortType 1 and 3, 2, 1
        // otherwise.
        if (sortType == 1) {
            Collections.sort(arrBrands, new BrandRankAscComparator());
        } else {
            Collections.sort(arrBrands, new BrandRankDescComparator());
        }
        brandNames = new String[arrBrands.size()];
        for (int i = 0; i < arrBrands.size(); i++) {
            brandNames[i] = arrBrands.get(i).brand_cn_name;
        }
        // Only the temporary copy is cleared; the returned array already holds the names.
        arrBrands.clear();
        return brandNames;
    }

    /**
     * 对型号列表进行排序
     * 
     * @param lstModels
     * @param sortType
     *            1:正排序 ，其他：逆排序
     */
    public void sortModels(List<ModelInfo> lstModels, int sortType) {
        // Sorts the caller's list in place, so it must be modifiable; null or empty lists are left
        // alone.
        if (lstModels == null || lstModels.size() == 0) {
            return;
        }
        if (sortType == 1) {
            Collections.sort(lstModels, new ModelAscComparator());
        } else {
            Collections.sort(lstModels, new ModelDescComparator());
        }
    }

    /**
     * 过滤出已知型号
     * 
     * @param lstModels
     * @return
     */
    public static List<ModelInfo> filterKnownModels(List<ModelInfo> lstModels) {
        List<ModelInfo> lstKnownModels;
        // Always returns a new non-null list and leaves the input unchanged; the count is logged
        // only when the input had items.
        if (lstModels == null || lstModels.size() == 0) {
            lstKnownModels = new ArrayList<ModelInfo>();
        } else {
            lstKnownModels = new ArrayList<ModelInfo>();
            for (int i = 0; i < lstModels.size(); i++) {
                ModelInfo modelInfo = lstModels.get(i);
                // Drops any model whose name contains the marker text anywhere, not only models
                // named exactly that.
                if (modelInfo.model.indexOf("未知型号") > -1) {
                    continue;
                }
                lstKnownModels.add(modelInfo);
            }
            LogManager.info("BrandInfoMgr", "getKnownModel() 过滤未知型号，获取已知型号，个数=" + lstKnownModels.size());
        }
        return lstKnownModels;
    }

    /**
     * 获取品牌信息列表的map
     * 
     * @return
     */
    public Map<String, BrandInfo> getBrandMap() {
        return brandMap;
    }

    /**
     * 设置品牌信息列表Map
     * 
     * @param brandMap
     */
    public void setBrandMap(Map<String, BrandInfo> brandMap) {
        this.brandMap = brandMap;
    }

    /**
     * 取得第二品牌列表
     * 
     * @return
     */
    public Map<String, BrandInfo> getBrandMapSecond() {
        return brandMapSecond;
    }

    /**
     * 设置第二品牌列表
     * 
     * @param brandMapSecond
     */
    public void setBrandMapSecond(Map<String, BrandInfo> brandMapSecond) {
        this.brandMapSecond = brandMapSecond;
    }

    /**
     * 取得第三品牌列表
     * 
     * @return
     */
    public Map<String, BrandInfo> getBrandMapThird() {
        return brandMapThird;
    }

    /**
     * 设置第三品牌信息列表
     * 
     * @param brandMapThird
     */
    public void setBrandMapThird(Map<String, BrandInfo> brandMapThird) {
        this.brandMapThird = brandMapThird;
    }

    /**
     * 品牌权重比较器，权重从小到大，正排序
     */
    class BrandRankAscComparator implements Comparator {
        @Override
        public int compare(Object obj1, Object obj2) {
            return compareBrandRankAsc((BrandInfo) obj1, (BrandInfo) obj2);
        }

        public int compareBrandRankAsc(BrandInfo r1, BrandInfo r2) {
            // Returns 1, 0 or -1 from a direct comparison of brand_rank; e.g. ranks 5 and 2 give
            // 1, which places the lower rank first.
            return (r1.brand_rank > r2.brand_rank ? 1 : (r1.brand_rank == r2.brand_rank ? 0 : -1));
        }
    }

    /**
     * 品牌权重比较器，权重从大到小，逆排序
     */
    class BrandRankDescComparator implements Comparator {
        @Override
        public int compare(Object obj1, Object obj2) {
            return compareBrandRankDesc((BrandInfo) obj1, (BrandInfo) obj2);
        }

        public int compareBrandRankDesc(BrandInfo r1, BrandInfo r2) {
            // Mirror of the ascending rule: ranks 5 and 2 give -1, so the higher rank comes first.
            return (r1.brand_rank > r2.brand_rank ? -1 : (r1.brand_rank == r2.brand_rank ? 0 : 1));
        }
    }

    /**
     * 型号排序比较器，从小到大，正排序
     */
    class ModelAscComparator implements Comparator {
        @Override
        public int compare(Object obj1, Object obj2) {
            return compareModelsAsc((ModelInfo) obj1, (ModelInfo) obj2);
        }

        public int compareModelsAsc(ModelInfo r1, ModelInfo r2) {
            // Orders by modelType the same way brands are ordered by brand_rank, smaller first.
            return (r1.modelType > r2.modelType ? 1 : (r1.modelType == r2.modelType ? 0 : -1));
        }
    }

    /**
     * 型号排序比较器，从大到小，逆排序
     */
    class ModelDescComparator implements Comparator {
        @Override
        public int compare(Object obj1, Object obj2) {
            return compareModelsDesc((ModelInfo) obj1, (ModelInfo) obj2);
        }

        public int compareModelsDesc(ModelInfo r1, ModelInfo r2) {
            // Larger modelType first; equal values give 0 and keep their order under the stable
            // sort.
            return (r1.modelType > r2.modelType ? -1 : (r1.modelType == r2.modelType ? 0 : 1));
        }
    }

}
