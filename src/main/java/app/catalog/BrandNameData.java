/*
 * Holds a one-entry static table of brand display names.
 */
package app.catalog;

/**
 * 品牌名称
 */
public class BrandNameData {
    
    public static String[] brandNames = {
        "\u0412\u042a\u0432\u0437(CY)"
    };
    
}
