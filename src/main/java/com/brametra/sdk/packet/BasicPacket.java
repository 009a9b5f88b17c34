/*
 * Encodes and decodes a framed message: a 10-byte header (0xFA marker, version 1, command byte,
 * 4-byte big-endian sequence, 2-byte big-endian payload length, a return or index byte) followed
 * by a UTF-8 payload. parse fills the fields from received bytes, while build and buildWithIndex
 * store cmd and seq and return a new frame that is also kept in rawData. Subclasses add builders
 * that fix the command byte. One instance keeps the last parsed or built frame in its fields, and
 * each call overwrites what the previous one left.
 */
package com.brametra.sdk.packet;

import com.brametra.sdk.devicecatalog.AddressFormatter;
import org.app.base.log.LogManager;

//rawData数据包格式
/*Packet(ver : | seq : | cmd : | ret : | len : 
 * __________ 10个字节头部  ________    
 *  |0 头部特征|1 版本|2 命令|3..6 序号|7..8 数据长度|9 返回值/索引|      |..........|
 *                                                                          数据
  */
public class BasicPacket {
    /**
     * parse tests the literal 0xFA and version 1 rather than these fields, and buildWithIndex
     * writes version 1 as a literal, so the version field is read only by toString.
     */
    public byte headerByte = (byte)0xFA;
    public byte cmd = 0x00;
    public byte version = 1;
    public byte ret = 0;
    public byte[] rawData;
    public int seq = 0;
    public short length = 0;
    public String content;
    public String cmdName;
    public byte[] payload;

    //解析tcp中缓冲区的数据
    public boolean parse(byte[] data) {
        // Rejects null, anything shorter than the 10-byte header, or a wrong marker or version,
        // returning false before any field is touched.
        if (data == null || data.length < 10 || (data[0] != (byte)0xFA || data[1] != 1)) {
            return false;
        } else {
            try {
                // Keeps a reference to the caller's array, not a copy.
                rawData = data;

                cmd = rawData[2];
                cmdName = cmdName(cmd);
                byte[] tmp = new byte[4];
                System.arraycopy(rawData, 3, tmp, 0, 4);
                seq  = bytesToInt(tmp);

                byte[] dataLen = new byte[2];
                System.arraycopy(rawData, 7, dataLen, 0, 2);
                // Stored as a signed short, so a length above 32767 is negative in the field;
                // the payload is sized from the unsigned value.
                length = bytesToShort(dataLen);
                int len = length & 0xFFFF;

                ret = rawData[9];

                // With a zero length, payload and content keep whatever this instance held before.
                if(len > 0){
	                byte[] tmpd = new byte[len];
	                // If the header claims more bytes than data holds, say a length of 20 in a
	                // 25-byte array, arraycopy throws and the catch logs and returns false, with
	                // the earlier header fields already assigned.
	                System.arraycopy(rawData, 10, tmpd, 0, len);
	
	                // payload and content come from the same bytes; anything after byte 10 + len
	                // is ignored.
	                payload = new byte[len];
	                System.arraycopy(rawData, 10, payload, 0, len);
	
	                content = new String(tmpd,"utf-8");
                }
            } catch (Exception e) {
            	LogManager.errorWithException("com.brametra.sdk.packet.BasicPacket",e);
                return false;
            }
        }
        return true;
    }

    //编写有效负载
    public byte[] build(byte cmd, int sequence, String payload) {
    	// Index 0 leaves byte 9 zero, the slot that parse reads back as ret.
    	return buildWithIndex(cmd, sequence, 0x00, payload);
    }
    //创建基础的包 - 有属性为索引的字头下面
    public byte[] buildWithIndex( byte cmd, int sequence, int index, String payload){
        this.cmd = cmd;
        this.seq = sequence;
        // Scratch buffer for the header; only its first 10 bytes are copied out, so its size does
        // not limit the payload.
        byte[] packet = new byte[1024];

        packet[0] = headerByte;
        packet[1] = 1;

        packet[2] = cmd;

        byte[] seqByte = intToBytes(sequence);
        System.arraycopy(seqByte, 0, packet, 3, 4);

        // Only the low 8 bits of index are kept, so 300 becomes 44.
        packet[9] = (byte) index;
        // With a null or empty payload, bytes 7..8 stay zero: build(0x01, 5, null) yields FA 01 01
        // 00 00 00 05 00 00 00.
        if (payload != null && payload.length() > 0) {
            try{
	            byte[] contentByte = payload.getBytes("utf-8");
	            int length = contentByte.length;
	            // The length counts UTF-8 bytes, not characters ("é" gives 2), and the cast keeps
	            // 16 bits to fit the two header bytes.
	            byte[] dataLen = shortToBytes((short) length);
	            System.arraycopy(dataLen, 0, packet, 7, 2);
	            rawData = new byte[10 + length];
	            System.arraycopy(packet, 0, rawData, 0, 10);
	            System.arraycopy(contentByte,0,rawData,10,length);
            }catch(Exception e){
            	e.printStackTrace();
            	
            	// On an encoding failure a header-only frame is returned, with its length bytes
            	// still zero.
            	rawData = new byte[10];
            	System.arraycopy(packet, 0, rawData, 0, 10);
            }

        } else {
            rawData = new byte[10];
            System.arraycopy(packet, 0, rawData, 0, 10);
        }
        return rawData;
    }

    public String cmdName(int x) {
        // x arrives as a sign-extended byte, so command 0x81 arrives as -127 and matches (byte)
        // 0x81, which is also -127; a plain 0x81 literal (129) would never match.
        String name = "unknown";
        if (x == (byte) 0x01)
            name = "heartbeat_req";
        else if (x == (byte) 0x81)
            name = "heartbeat_resp";
        else if (x == (byte) 0x02)
            name = "mobile_registe_req";
        else if (x == (byte) 0x82)
            name = "mobile_registe_resp";
        else if (x == (byte) 0x06)
            name = "box_registe_req";
        else if (x == (byte) 0x86)
            name = "box_registe_resp";
        else if (x == (byte) 0x03)
            name = "unregiste_req";
        else if (x == (byte) 0x83)
            name = "unregiste_resp";
        else if (x == (byte) 0x09)
            name = "push_mobile_req";
        else if (x == (byte) 0x89)
            name = "push_mobile_resp";
        else if (x == (byte) 0x09)
            name = "push_dev_req";
        else if (x == (byte) 0x89)
            name = "push_dev_resp";
        else if (x == (byte) 0x0a)
            name = "mobile_cmd_req";
        else if (x == (byte) 0x8a)
            name = "mobile_cmd_resp";
        return name;
    }
    
    //命令最高位为1表示响应包
    public boolean isResponse(){
    	// Tests the top bit: 0x81 gives true and 0x01 gives false.
    	if((byte)(cmd & 0x80) != 0)
    		return true;
    	return false;
    }

    @Override
    public String toString() {
        String ret = "Packet(ver : " + version + "| seq : " + seq + "| cmd : "
                + AddressFormatter.format(cmd) + "| ret : " + this.ret + "| len : " + length;

        return ret;
    }
   
    //int to Bytes
    public static byte[] intToBytes(int value) {
        // Big-endian order: 0x12345678 becomes 12 34 56 78.
        byte[] result = new byte[4];

        result[0] = (byte) (value >> 24);
        result[1] = (byte) (value >> 16);
        result[2] = (byte) (value >> 8);
        result[3] = (byte) (value >> 0);

        return result;
    }
    public static int bytesToInt(byte[] data){
    	// Needs at least 4 bytes; masking with 0xFF stops sign extension, so byte 0xFF adds 255
    	// rather than -1.
    	int ret = (data[0] & 0xFF) << 24 | 
                (data[1] & 0xFF) << 16 | 
                (data[2] & 0xFF) << 8 | 
                (data[3] & 0xFF) << 0;
    	return ret;
    }
    public static byte[] shortToBytes(short n) {
        // Writes the high byte first to match bytesToShort, so 300 gives 01 2C.
        byte[] result = new byte[2];

        result[0] = (byte) (n >> 8);
        result[1] = (byte) (n >> 0);

        return result;
    }
    //short bytes
    public static short bytesToShort(byte[] data){
    	// The result is signed: 80 00 reads back as -32768.
    	short ret = (short) ((data[0] & 0xFF) << 8 | 
                (data[1] & 0xFF) << 0);
    	return ret;
    }
}
