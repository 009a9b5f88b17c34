/*
 * Turns a row of the static temperature-model table into list-adapter rows. Each row becomes one
 * map holding the same priority icon and one model name under fixed keys. The row's first entry is
 * a label and is left out of the result.
 */
package app.catalog;

import com.cy_life.mobile.woxi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 类型列表 <br>
 */
public class TemperatureModelData {
    /**
     * Each row is a label followed by model names. Only row 0 exists, so buildTemperatureList
     * accepts only index 0; any other index throws ArrayIndexOutOfBoundsException.
     */
    public static String[][] temperatureModels = {
        // 0
        {"示例(ACME)", "温度计 ", "温度-湿度计"}
    };

    /**
     * 类型列表
     */
    public static List<HashMap<String, Object>> buildTemperatureList(int index) {

        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

        if(temperatureModels[index].length > 0) {
            for (int i = 0; i < temperatureModels[index].length; i++) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("list_priority_img", R.drawable.priority_important);

                // Entry 0 is the row label and is skipped, so row 0 yields two entries: the
                // thermometer and the thermo-hygrometer.
                if (i != 0) {
                    map.put("list_priority_value", "" + temperatureModels[index][i]);
                    list.add(map);
                }
            }
        }

        return list;
    }
    
}
