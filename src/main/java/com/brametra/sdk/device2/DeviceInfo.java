/*
 * Holds the shared description of one device: identity, addresses, vendor and model, power and
 * online flags, and music-player state, all as public mutable fields that callers read and write
 * directly. Instances are Serializable under a fixed serialVersionUID, so renaming a field or
 * changing its type breaks reading objects serialized earlier. The constants define the three
 * music states, the default volume ceiling of 15 and the three net_mode strings. The static
 * get_music_state turns a music state into a name, and the two string methods render a subset of
 * the fields for logging.
 */
package com.brametra.sdk.device2;

import java.io.Serializable;

//一个单一设备的基础信息 - 只包含了基础的通用结构
/*
 * DeviceInfo: 一个设备的所有信息
 */
public class DeviceInfo implements Serializable {

    //播放器状态 - 空闲状态
    public static final int MUSIC_IDLE = 0;
    //播放器状态 - 正在播放状态
    public static final int MUSIC_PLAY = 1;
    //播放器状态 - 暂停状态
    public static final int MUSIC_PAUSE = 2;

    //最大音量定义
    public static final int MAX_VOLUMN = 15;
    
    //wifi与局域网方式同时进行
    public static final String NET_MODE_WIFI_LAN = "wifi_lan";
    //wifi方式
    public static final String NET_MODE_WIFI_ONLY = "wifi";
    //lan方式 - 局域网控制方式
    public static final String NET_MODE_LAN_ONLY = "lan";
    
    //========================基础设施相关=========================
    //设备序列化序列号
    private static final long serialVersionUID = 6623839898388863757L;
    //设备地址
    public byte[] addr = { 0, 0, 0, 0, 0 };    
    /**
     * Text form of the address; both string methods print this string rather than the addr bytes,
     * and nothing in this class derives one from the other.
     */
    public String addr_str = "";  //设备的物理地址    
    public String dev_id = "";  //设备UUID号
    public String channel_id = ""; //渠道号
    //设备芯片ID
    public byte[] chip_id = { 0, 0, 0, 0, 0, 0, 0 };
    
    /**
     * Text form of chip_id; like addr_str, nothing in this class fills it from the byte array.
     */
    public String chip_id_str = "";
    public int dev_type = 0;	//设备类型
    public String dev_name = "";    //设备命名              
    public String dev_locate = ""; //设备地理位置	
    public String dev_desc = ""; //硬件描述
    public String usability_status = "";
        //硬件运行信息
    public String wlan_mac = "";//无线网卡mac地址
    public String lan_mac = "";//有线网卡mac地址                    
    //同类别不同厂家的处理
    public int dev_factory_id = 0;
    /**
     * dev_factory and dev_model have no initializer, so they stay null until assigned and appear
     * as "null" in the string methods.
     */
    public String dev_factory;//生产厂家名称                    
    public int dev_model_id = 0;	//生产厂家下型号 
    public String dev_model;	//生产厂家下型号
    public String dev_ver = "";	//版本号
    public String product_name = "";
    /**
     * product_code and product_type default to 0, and home_id defaults to null.
     */
    public int product_code;
    public int product_type;
    public String home_id;
    public boolean b_available = true;	//设备是否有效（可用）
    public boolean b_center_control = false;	//设备是作为中控设备还是普通设备
    public boolean b_power = true;	//设备开关
    /**
     * b_support_ir and b_online are volatile, so a write from one thread is visible to readers on
     * other threads without locking; the other flags carry no such guarantee.
     */
    public volatile boolean b_support_ir = false;	//是否支持红外功能	
    public volatile boolean b_online = false;//设备是否在线
    public boolean b_same_lan = false;//手机与设备是否在同一广播域
    public String internal_ip = "";//设备局域网IP
    public String external_ip = ""; //外网IP（设备所在公网的出口IP）
    public String status;	//设备状态
    public String session_id = ""; //会话ID
    /**
     * The NET_MODE_* constants give the values this class defines for it; it starts empty.
     */
    public String net_mode = "";
    
    //--------------音乐播放相关 - 基础设施属性如下-----------
    //设备是否可以播放
    public boolean b_player = false;    
    //音乐状态 - 播放 - 暂停 - 空闲
    public int music_status = MUSIC_IDLE;
    //当前音量
    public int curr_volumn = 0;
    //最大音量常数定义
    public int max_volumn = MAX_VOLUMN;
    
    //----------与多设备相关的字段------------    
    //独立的分享属性
    public boolean b_share = false; //设备分享
    
    //---------分享控制判断的一些flag---------    
    public boolean isPowerOn = false;//分享时设备开关    
    //视频来源
    public String v_source = "cy";
    
    //当前设备的命令
    public CommandInfo curr_cmd = null;//每个设备指定当前使用的命令
    //设备图片URL
    public String dev_pic_url = "";
    
    /**
     * Leaves every field at its declared default.
     */
    public DeviceInfo() {
    };

    
    //构造函数
    public DeviceInfo(String name, int type, String uuid) {
        // Sets only type, id and name; every other field keeps its declared default.
        dev_type = type;
        dev_id = uuid;
        dev_name = name;
    }

    //获取音乐的各种状态
    public static String get_music_state(int music_status) {
        // Any value other than the three MUSIC_* constants, such as 3 or -1, matches no case and
        // returns "UNKNOWN".
        String ret_status = "UNKNOWN";
        switch (music_status) {
        case MUSIC_IDLE:
            ret_status = "MUSIC_IDLE";
            break;
        case MUSIC_PLAY:
            ret_status = "MUSIC_PLAY";
            break;
        case MUSIC_PAUSE:
            ret_status = "MUSIC_PAUSE";
            break;
        }
        return ret_status;
    }
    
    //检查当前设备是否为tv设备
    public boolean isWiseTV() {
        // True only when dev_type is exactly 100; a device left at the default type 0 returns
        // false.
        if (dev_type == 100)
        	return true;
        return false;
    }

    //设备输出赋值
    public String toAllString() {
        // Compared with toString, this adds b_player and omits session_id.
        String ret = "WiseDev [name = " + dev_name + ", id =" + dev_id
                + ", locate =" + dev_locate + ", dev_type =" + dev_type
                + ", dev_desc = " + dev_desc  + ",product_code = " + product_code + ", chip_id_str = " + chip_id_str + ", usability_status = "
                + usability_status + ", addr = " + addr_str
                + ", dev_factory = " + dev_factory + ", dev_model = " + dev_model + ", b_center_control = " + b_center_control + ", internal_ip = " + internal_ip 
                + ", external_ip = " + external_ip + ", b_power = " + b_power
                + ", chip_id_str = "  + chip_id_str
                + ", usability_status = " + usability_status + ", b_online = "  + b_online 
                + ", b_player = " + b_player + ", music_status = " +music_status             
                ;

        // Both string methods end with a newline before the bracket, so each result spans two
        // lines in a log.
        ret += "\n ]";
        return ret;
    }
    
    //设备输出赋值
    @Override
    public String toString() {
        // Includes session_id, which toAllString omits, and leaves out b_player.
        String ret = "WiseDev [name = " + dev_name + ", id =" + dev_id
                + ", locate =" + dev_locate + ", dev_type =" + dev_type
                + ", dev_desc = " + dev_desc  + ",product_code = " + product_code + ", chip_id_str = " + chip_id_str + ", usability_status = "
                + usability_status + ", addr = " + addr_str
                + ", dev_factory = " + dev_factory + ", dev_model = " + dev_model + ", b_center_control = " + b_center_control + ", internal_ip = " + internal_ip 
                + ", external_ip = " + external_ip + ", session_id = " + session_id + ", b_power = " + b_power + ", b_online = "  + b_online 
                + ", music_status = " +music_status             
                ;

        ret += "\n ]";
        return ret;
    }

}
