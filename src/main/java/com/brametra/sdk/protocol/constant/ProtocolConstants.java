/*
 * Holds protocol values as static fields on one class: a label string, numbered integer codes,
 * byte-array commands, and offsets into a device report frame. Nothing here runs logic; other code
 * reads the fields directly. The integer codes repeat in blocks, the command arrays are two-byte
 * pairs grouped by their first byte, and the frame offsets build on each other so the device info
 * follows the five-byte address.
 */
package com.brametra.sdk.protocol.constant;

/**
 * 协议常量
 */
public class ProtocolConstants{

    /**
     * Plain string label; it is not final, so any code can reassign it.
     */
    public static String DEFAULT_LABEL     = "Constant";
    /**
     * CODE_01 through CODE_95 are non-final ints, so they cannot be switch case labels, which need
     * compile-time constants; compare them with if/else instead. Values repeat under different
     * names (CODE_02 and CODE_25 are both 44), so an equality test cannot tell which name a value
     * came from.
     */
    public static int    CODE_01           = 7;
    public static int    CODE_02           = 44;
    public static int    CODE_03           = 5;
    public static int    CODE_04           = 25;
    /**
     * CODE_05 to CODE_23 count up from 0 to 18 in step with their names: CODE_05 is 0, CODE_14 is
     * 9, CODE_23 is 18.
     */
    public static int    CODE_05           = 0;
    public static int    CODE_06           = 1;
    public static int    CODE_07           = 2;
    public static int    CODE_08           = 3;
    public static int    CODE_09           = 4;
    public static int    CODE_10           = 5;
    public static int    CODE_11           = 6;
    public static int    CODE_12           = 7;
    public static int    CODE_13           = 8;
    public static int    CODE_14           = 9;
    public static int    CODE_15           = 10;
    public static int    CODE_16           = 11;
    public static int    CODE_17           = 12;
    public static int    CODE_18           = 13;
    public static int    CODE_19           = 14;
    public static int    CODE_20           = 15;
    public static int    CODE_21           = 16;
    public static int    CODE_22           = 17;
    public static int    CODE_23           = 18;
    /**
     * CODE_24 to CODE_27 are 43, 44, 5 and 24; only the middle two match CODE_02 and CODE_03 in
     * the leading block.
     */
    public static int    CODE_24           = 43;
    public static int    CODE_25           = 44;
    public static int    CODE_26           = 5;
    public static int    CODE_27           = 24;
    /**
     * CODE_28 to CODE_45 run from 0 to 17, one value shorter than the earlier run that reached 18.
     */
    public static int    CODE_28           = 0;
    public static int    CODE_29           = 1;
    public static int    CODE_30           = 2;
    public static int    CODE_31           = 3;
    public static int    CODE_32           = 4;
    public static int    CODE_33           = 5;
    public static int    CODE_34           = 6;
    public static int    CODE_35           = 7;
    public static int    CODE_36           = 8;
    public static int    CODE_37           = 9;
    public static int    CODE_38           = 10;
    public static int    CODE_39           = 11;
    public static int    CODE_40           = 12;
    public static int    CODE_41           = 13;
    public static int    CODE_42           = 14;
    public static int    CODE_43           = 15;
    public static int    CODE_44           = 16;
    public static int    CODE_45           = 17;
    /**
     * CODE_46 to CODE_49 are 41 to 44, and the 5 and 24 after them repeat CODE_26 and CODE_27.
     */
    public static int    CODE_46           = 41;
    public static int    CODE_47           = 42;
    public static int    CODE_48           = 43;
    public static int    CODE_49           = 44;
    public static int    CODE_50           = 5;
    public static int    CODE_51           = 24;
    /**
     * CODE_52 to CODE_69 run from 0 to 17, the same as the block that starts at CODE_28.
     */
    public static int    CODE_52           = 0;
    public static int    CODE_53           = 1;
    public static int    CODE_54           = 2;
    public static int    CODE_55           = 3;
    public static int    CODE_56           = 4;
    public static int    CODE_57           = 5;
    public static int    CODE_58           = 6;
    public static int    CODE_59           = 7;
    public static int    CODE_60           = 8;
    public static int    CODE_61           = 9;
    public static int    CODE_62           = 10;
    public static int    CODE_63           = 11;
    public static int    CODE_64           = 12;
    public static int    CODE_65           = 13;
    public static int    CODE_66           = 14;
    public static int    CODE_67           = 15;
    public static int    CODE_68           = 16;
    public static int    CODE_69           = 17;
    /**
     * CODE_70 to CODE_73 repeat 41 to 44; CODE_75 then differs from CODE_51, being 25 rather than
     * 24.
     */
    public static int    CODE_70           = 41;
    public static int    CODE_71           = 42;
    public static int    CODE_72           = 43;
    public static int    CODE_73           = 44;
    public static int    CODE_74           = 5;
    public static int    CODE_75           = 25;
    /**
     * CODE_76 to CODE_94 run from 0 to 18, the same length as the first counting run, and CODE_95
     * closes with 43.
     */
    public static int    CODE_76           = 0;
    public static int    CODE_77           = 1;
    public static int    CODE_78           = 2;
    public static int    CODE_79           = 3;
    public static int    CODE_80           = 4;
    public static int    CODE_81           = 5;
    public static int    CODE_82           = 6;
    public static int    CODE_83           = 7;
    public static int    CODE_84           = 8;
    public static int    CODE_85           = 9;
    public static int    CODE_86           = 10;
    public static int    CODE_87           = 11;
    public static int    CODE_88           = 12;
    public static int    CODE_89           = 13;
    public static int    CODE_90           = 14;
    public static int    CODE_91           = 15;
    public static int    CODE_92           = 16;
    public static int    CODE_93           = 17;
    public static int    CODE_94           = 18;
    public static int    CODE_95           = 43;
    /**
     * Six identical bytes; the field is not final, so both the reference and the contents can be
     * replaced.
     */
    public static byte[] COMMAND_01        = {0x77, 0x77, 0x77, 0x77, 0x77, 0x77};
    /**
     * Negative literals are signed bytes; mask with 0xFF to get the unsigned value, e.g. -120 &
     * 0xFF is 136.
     */
    public static byte[] COMMAND_02        = {-120, -120, -120, -120, -120};
    /**
     * COMMAND_03 onward are two-byte pairs. final fixes only the reference; any caller can still
     * change the array contents. Compare a received pair with Arrays.equals, since == tests
     * identity and is false even for an equal array read from a frame.
     */
    public static final byte[] COMMAND_03 = {0x00, 0x10};
    public static final byte[] COMMAND_04 = {0x00, 0x11};
    public static final byte[] COMMAND_05 = {0x00, 0x17};
    public static final byte[] COMMAND_06 = {0x00, 0x18};
    public static final byte[] COMMAND_07 = {0x00, 0x40};
    public static final byte[] COMMAND_08 = {0x00, 0x67};
    public static final byte[] COMMAND_09 = {0x00, 0x69};
    public static final byte[] COMMAND_10 = {0x00, 0x72};
    public static final byte[] COMMAND_11 = {0x00, 0x75};
    /**
     * Values above 0x7F need the (byte) cast because a byte holds -128 to 127; (byte) 0xa0 is
     * stored as -96.
     */
    public static final byte[] COMMAND_12 = {0x00, (byte) 0xa0};
    public static final byte[] COMMAND_13 = {0x00, (byte) 0xa1};
    public static final byte[] COMMAND_14 = {0x00, (byte) 0xa3};
    /**
     * In the first-byte 0x00 group the second byte climbs from 0x10 to 0xa3, then restarts here at
     * 0x31 and climbs again to 0xa4, so the group is not sorted as a whole.
     */
    public static final byte[] COMMAND_15 = {0x00, 0x31};
    public static final byte[] COMMAND_16 = {0x00, 0x34};
    public static final byte[] COMMAND_17 = {0x00, 0x36};
    public static final byte[] COMMAND_18 = {0x00, 0x39};
    public static final byte[] COMMAND_19 = {0x00, 0x3d};
    public static final byte[] COMMAND_20 = {0x00, 0x3e};
    public static final byte[] COMMAND_21 = {0x00, 0x3f};
    public static final byte[] COMMAND_22 = {0x00, 0x54};
    public static final byte[] COMMAND_23 = {0x00, 0x60};
    public static final byte[] COMMAND_24 = {0x00, 0x62};
    public static final byte[] COMMAND_25 = {0x00, 0x63};
    public static final byte[] COMMAND_26 = {0x00, 0x68};
    public static final byte[] COMMAND_27 = {0x00, 0x70};
    public static final byte[] COMMAND_28 = {0x00, 0x73};
    public static final byte[] COMMAND_29 = {0x00, 0x74};
    public static final byte[] COMMAND_30 = {0x00, 0x76};
    public static final byte[] COMMAND_31 = {0x00, (byte) 0xa4};
    /**
     * From here the first byte rises group by group from 0x01 to 0x13, and the second byte varies
     * within each group.
     */
    public static final byte[] COMMAND_32 = {0x01, 0x20};
    public static final byte[] COMMAND_33 = {0x01, 0x21};
    public static final byte[] COMMAND_34 = {0x01, 0x22};
    public static final byte[] COMMAND_35 = {0x02, 0x20};
    public static final byte[] COMMAND_36 = {0x02, 0x21};
    public static final byte[] COMMAND_37 = {0x02, 0x22};
    public static final byte[] COMMAND_38 = {0x04, 0x11};
    public static final byte[] COMMAND_39 = {0x05, 0x11};
    public static final byte[] COMMAND_40 = {0x05, 0x12};
    public static final byte[] COMMAND_41 = {0x08, 0x10};
    public static final byte[] COMMAND_42 = {0x08, 0x11};
    public static final byte[] COMMAND_43 = {0x08, 0x12};
    public static final byte[] COMMAND_44 = {0x08, 0x13};
    public static final byte[] COMMAND_45 = {0x09, 0x12};
    public static final byte[] COMMAND_46 = {0x09, 0x13};
    public static final byte[] COMMAND_47 = {0x09, 0x14};
    public static final byte[] COMMAND_48 = {0x0a, 0x10};
    public static final byte[] COMMAND_49 = {0x0a, 0x11};
    public static final byte[] COMMAND_50 = {0x0a, 0x12};
    public static final byte[] COMMAND_51 = {0x0a, 0x13};
    public static final byte[] COMMAND_52 = {0x0b, 0x11};
    public static final byte[] COMMAND_53 = {0x0d, 0x10};
    /**
     * In the 0x0d group the pair ending 0x1b sits between 0x10 and 0x12, and 0x1a comes last, so
     * list order does not follow the second byte.
     */
    public static final byte[] COMMAND_54 = {0x0d, 0x1b};
    public static final byte[] COMMAND_55 = {0x0d, 0x12};
    public static final byte[] COMMAND_56 = {0x0d, 0x13};
    public static final byte[] COMMAND_57 = {0x0d, 0x14};
    public static final byte[] COMMAND_58 = {0x0d, 0x15};
    public static final byte[] COMMAND_59 = {0x0d, 0x16};
    public static final byte[] COMMAND_60 = {0x0d, 0x17};
    public static final byte[] COMMAND_61 = {0x0d, 0x18};
    public static final byte[] COMMAND_62 = {0x0d, 0x1a};
    public static final byte[] COMMAND_63 = {0x0e, 0x10};
    public static final byte[] COMMAND_64 = {0x0e, 0x11};
    public static final byte[] COMMAND_65 = {0x0f, 0x10};
    public static final byte[] COMMAND_66 = {0x11, 0x10};
    public static final byte[] COMMAND_67 = {0x11, 0x11};
    public static final byte[] COMMAND_68 = {0x12, 0x10};
    public static final byte[] COMMAND_69 = {0x13, 0x10};
    public static final byte[] COMMAND_70 = {0x13, 0x11};
    public static final byte[] COMMAND_71 = {0x13, 0x13};
    public static final byte[] COMMAND_72 = {0x13, 0x14};
    public static final byte[] COMMAND_73 = {0x13, 0x15};


    /** 设备上报帧：命令字节位置（同 BasicPacket 头部第2字节） */
    public static final int CMD_INDEX       = 2;
    /** 设备上报帧：数据区起始处为5字节设备地址 */
    public static final int ADDR_OFFSET     = 10;
    /**
     * The address fills bytes 10 to 14, so the next field begins at 10 + 5 = 15, the value
     * DEV_INFO_OFFSET computes; changing either value moves it.
     */
    public static final int ADDR_LENGTH     = 5;
    /** 设备上报帧：地址之后为品类、厂商、型号、版本 */
    public static final int DEV_INFO_OFFSET = ADDR_OFFSET + ADDR_LENGTH;
}
