/*
 * Builds a static array of sensor brand names by copying column 0 of each TemperatureModelData row
 * when the class loads.
 */
package app.catalog;

/**
 * 温湿度传感器厂商名称列表，取TemperatureModelData每行的第0个元素，下标与temperatureModels的行号一致.
 */
public class SensorBrands {
    public static String[] brands = new String[TemperatureModelData.temperatureModels.length];

    static {
        for (int i = 0; i < brands.length; i++) {
            brands[i] = TemperatureModelData.temperatureModels[i][0];
        }
    }
}
