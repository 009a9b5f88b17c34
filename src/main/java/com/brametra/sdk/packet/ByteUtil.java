/*
 * Reads two bytes as a big-endian signed short, the same computation as BasicPacket.bytesToShort.
 */
package com.brametra.sdk.packet;

public class ByteUtil {
    
	//java中字节 short 转换
    public static short bytesToShort(byte[] data){
    	short ret = (short) ((data[0] & 0xFF) << 8 | 
                (data[1] & 0xFF) << 0);
    	return ret;
    }
}
