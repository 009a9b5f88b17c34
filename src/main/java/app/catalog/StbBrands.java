/*
 * Copies column 0 of every ProvinceCodeData row into a static brand array at class load, so brand
 * indexes match row indexes.
 */
package app.catalog;

/**
 * 机顶盒厂商（地区）名称列表，取ProvinceCodeData每行的第0个元素，下标与provinceCodes的行号一致.
 */
public class StbBrands {
    public static String[] brands = new String[ProvinceCodeData.provinceCodes.length];

    static {
        for (int i = 0; i < brands.length; i++) {
            brands[i] = ProvinceCodeData.provinceCodes[i][0];
        }
    }
}
