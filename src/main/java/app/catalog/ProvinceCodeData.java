/*
 * Maps a region or vendor, chosen by its row index in a static table, to list-adapter rows of
 * codes. Each row is a display name followed by three-digit codes. buildModelList drops the name,
 * puts "2" in front of each code, and pairs each one with the same priority icon under fixed map
 * keys. Codes that repeat across rows or within a row are passed through as they stand.
 */
package app.catalog;

import com.cy_life.mobile.woxi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 地区及厂商对应的编码列表 <br>
 */
public class ProvinceCodeData {
    /**
     * The inline markers group the rows into regions and vendors. Row numbers are positional, so
     * inserting or reordering rows shifts the index every caller must pass. A code listed twice in
     * one row, such as "120" under Yunnan, produces two list entries.
     */
    public static String[][] provinceCodes = {
        // 0.地区名称
        {"山西(ShanXi)", "095", "096", "097", "098", "124", "070", "177"},
        {"河北(HeBei) ", "140", "127", "150", "151", "197", "199"},
        {"内蒙古(NeiMengGu) ", "122", "160"},
        {"湖北(HuBei) ", "176", "162", "200", "201", "202", "203", "204", "190", "191", "192"},
        {"河南(HeNan) ", "136", "137", "138", "147", "185", "163", "166", "069", "071", "182"},
        {"湖南(HuNan) ", "114"},
        {"黑龙江(HeiLongJiang) ", "109", "111", "126", "128", "188", "129", "152", "159", "161", "184", "013"},
        {"四川(SiChuang) ", "016"},
        {"上海(ShangHai) ", "004"},
        {"云南(YunNan) ", "116", "120", "183", "120", "110", "146", "089"},
        {"辽宁(LiaoNing) ", "100", "135", "141", "142", "144", "145", "158", "168", "139", "195", "095", "052"},
        {"陕西(ShanXi) ", "103", "194", "129", "193", "030", "031", "032", "093", "027", "028", "029"},
        {"甘肃(GanSu) ", "119", "186", "189", "180"},
        {"海南(HaiNan) ", "132"},
        {"新疆(XinJiang) ", "181", "043"},
        {"吉林(JiLin) ", "133"},
        {"香港(Hong Kong) ", "017", "018", "090"},
        {"广东(GuangDong) ", "001", "060", "102", "000", "049", "113", "167", "196", "014", "125", "104",
            "106", "081", "112", "113", "118", "112", "134", "014", "019", "088"},
        {"北京(BeiJing) ", "115", "091"},
        {"江苏(JiangSu) ", "048", "164", "169", "130", "022", "123", "019", "020", "169"},
        {"福建(FuJian) ", "101", "170", "171", "172", "173", "174", "175", "040", "041", "015"},
        {"重庆(ChongQin) ", "107", "108", "023", "025"},
        {"天津(TianJin) ", "012", "156", "026", "157"},
        {"浙江(ZheJiang) ", "166", "155", "198", "143", "046", "047", "035", "036", "019", "056", "057", "044", "042", "011", "043", "016"},
        {"广西(GuangXi) ", "120", "128", "205"},
        {"安徽(AnHui) ", "179"},

        {"山东(ShanDong) ", "008", "009", "105", "005", "053", "121", "125", "153", "005",
            "047", "053", "154", "124", "165", "052", "006", "178", "010", "045", "007"},
        {"江西(JiangXi) ", "187"},
        {"贵州(GuiZhou) ", "068", "136", "185", "140", "117", "068"},
        {"同洲电子(TongZhou) ", "033", "034", "038"},
        {"华为(HuaWei) ", "058", "059", "079"},
        // 1.厂商名称
        {"天柏(TianBo) ", "046", "073"},
        {"长虹(ChangHong) ", "075", "176"},
        {"九洲(JiuZhou) ", "062", "095", "099"},
        {"大显(DaXian) ", "043", "051"},
        {"数源(ShuYuan) ", "043"},
        {"斯达康(SiDaKang) ", "065", "066"},
        {"银河(YinHe) ", "077"},
        {"九联(JiuLian) ", "077", "078"},
        {"佳创(JiaChuang) ", "063"},
        {"创维(ChuangWei) ", "096", "154"},
        {"厦华(XiaHua) ", "067", "072"},
        {"聚友网络(JYWL) ", "064"},
        {"东方广视(DFWS) ", "083"},
        {"松下(SongXia) ", "054"},
        {"上广电(SGD) ", "063"},
        {"北广(BeiGuang) ", "076"},
        {"全景(QuanJing) ", "063"},
        {"成都康特(CDKT) ", "081"},
        {"航科(HangKe) ", "084"},
        {"力合(LiHe) ", "086"},
        {"百胜(BaiSheng) ", "087"},
        {"MATRIX(MATRIX) ", "092"}
    };

    /**
     * 编码列表，每项编码前加"2"
     * @param index 地区或厂商序号
     */
    public static List<HashMap<String, Object>> buildModelList(int index) {
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

        // An out-of-range index throws ArrayIndexOutOfBoundsException before this check. The
        // length test only guards against an empty row, and no row here is empty.
        if (provinceCodes[index].length > 0) {
            for (int i = 0; i < provinceCodes[index].length; i++) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("list_priority_img", R.drawable.priority_important);

                // A map is still built for entry 0, the display name, but it is never added, so
                // only codes reach the list.
                if (i != 0) {
                    // Because this is string concatenation, leading zeros are kept. Row 5, Hunan,
                    // yields one entry "2114", and Shanghai's "004" becomes "2004".
                    map.put("list_priority_value", "2" + provinceCodes[index][i]);
                    list.add(map);
                }
            }
        }

        return list;
    }
}
