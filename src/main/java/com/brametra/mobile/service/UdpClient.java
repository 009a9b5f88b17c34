/*
 * Sends JSON commands to a device over UDP and delivers the decoded reply to a ResultCallback.
 * sendCommand puts the command fields and both session ids into an inner JSON, Base64-encodes it
 * into an outer {"json_data": ...}, and wraps that in a RegistePacket with a class-wide increasing
 * sequence number. sendPacket then sends it from a new thread to port 22112 of peer.internal_ip,
 * waits up to timeout ms for one datagram, checks its header and length, and passes it to
 * handleReceived. startSessionCheck first sends "sid_valid" with an internal callback swapped in;
 * on success it restores the caller's callback and sends the saved command. timeout and sequence
 * are static, shared by every instance.
 */
package com.brametra.mobile.service;

import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.DeviceInfo;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.packet.BasicPacket;
import com.brametra.sdk.packet.ByteUtil;
import com.brametra.sdk.packet.RegistePacket;

import org.app.base.log.LogManager;
import org.app.util.codec.base64.Base64Util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class UdpClient
{

    private AccountInfo localSession = null;
    private DeviceInfo peer = null;
    /**
     * Default 10,000 ms; timeout is static, so setTimeout on one instance changes the wait for
     * every instance.
     */
    private static int timeoutMs = 1000 * 10;
    private static int timeout = timeoutMs;
    /**
     * Pre-incremented before use, so the first packet carries 2001.
     */
    private static int sequence = 2000; // 数据包序号

    /**
     * Both callback fields start as the caller's callback; only a session check swaps
     * currentCallback.
     */
    public UdpClient(AccountInfo myLocalSession, DeviceInfo wifiBox, ResultCallback callback)
    {
        localSession = myLocalSession;
        peer = wifiBox;
        currentCallback = callback;
        this.originalCallback = callback;
    }

    private ResultCallback currentCallback; // 当前回调，session 检测时为内部回调
    private ResultCallback originalCallback; // 初始回调，用户设置的原始回调
    private long sendTime;
    private long recvTime;

    public void setTimeout(int t)
    {
        timeout = t;
    }

    // ////////////////////////////// session ID 检测START ////////////////////////////////

    public void startSessionCheck(String cmdType, String cmd, String cmdContent, String addr, String devId, int product_code)
    {
        // While a check is running currentCallback is the internal one, so a second call is
        // ignored, together with its command.
        if (currentCallback != internalCallback)
        {
            currentCallback = internalCallback;
            retryCount = 0;
            this.cmdType = cmdType;
            this.cmd = cmd;
            this.cmdContent = cmdContent;
            this.addr = addr;
            this.devId = devId;
            this.productCode = product_code;
            retrySessionCheck();
        }
    }

    private int retryCount = 0;
    private String cmdType;
    private String cmd;
    private String cmdContent;
    private String addr;
    private String devId;
    private int productCode;

    /**
     * Each call is one attempt. Attempts 1, 2 and 3 wait 10000, 5000 and 3000 ms for the reply; a
     * fourth call restores the caller's callback and reports error 120, the same code as a
     * host-rejected session id.
     */
    private void retrySessionCheck()
    {
        retryCount++;
        if (retryCount > 3)
        {
            currentCallback = originalCallback;
            if (currentCallback != null)
            {
                currentCallback.onError(120, "检测session id出错");
            }
            return;
        }
        LogManager.info("UdpClientWithCallback", "push_cmd_safe() send session id valid check packet ... ");
        if (retryCount == 1)
        {
            setTimeout(10000);
        }
        else if (retryCount == 2)
        {
            setTimeout(5000);
        }
        else if (retryCount == 3)
        {
            setTimeout(3000);
        }

        // The check sends only the command type; productCode is taken from the fields saved by
        // startSessionCheck.
        sendCommand("sid_valid", "", "", "", "");
    }

    private ResultCallback internalCallback = new ResultCallback()
    {
        @Override
        public void onResult(String jsonStr)
        {
            try
            {
                // ret 0 means the session is valid, 120 means the host rejected it, and any other
                // value costs one retry. A parse failure falls through to error 126 below.
                JSONObject jResult = new JSONObject(jsonStr);
                int ret = jResult.getInt("ret");
                String ret_msg = jResult.has("ret_msg") ? jResult.getString("ret_msg") : "";
                LogManager.debug("UdpClientWithCallback", "onResult() ret : " + ret + ", ret_msg : " + ret_msg);
                if (ret == 0)
                {
                    // Only this branch resets timeout to its default; the error branches leave the
                    // last retry timeout in place.
                    timeout = timeoutMs;// 还原超时时间
                    currentCallback = originalCallback; // 还原回调函数
                    // The saved command is sent only after the caller's callback is restored, so
                    // its reply goes to the caller.
                    sendCommand(cmdType, cmd, cmdContent, addr, devId);
                    return;
                }
                else if (ret == 120)
                {
                    LogManager.error("UdpClientWithCallback", "push_cmd_safe() 主机报 session ID 不合法 ");
                    currentCallback = originalCallback; // 还原回调函数
                    if (currentCallback != null)
                    {
                        currentCallback.onError(120, "主机报 session ID 不合法");
                    }
                    return;
                }
                else
                {
                    retrySessionCheck();
                    return;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            currentCallback = originalCallback; // 还原回调函数
            if (currentCallback != null)
            {
                currentCallback.onError(126, "数据包解析出错");
            }
        }

        @Override
        public void onError(int errorCode, String info)
        {
            // Transport errors during the check end it at once, without retrying, and pass the
            // code straight through.
            currentCallback = originalCallback; // 还原回调函数
            if (currentCallback != null)
            {
                currentCallback.onError(errorCode, info);
            }
        }

        @Override
        public void onHeartbeat(int seq)
        {
            // nothing to do
        }
    };

    // ////////////////////////////// session ID 检测END ////////////////////////////////

    public void sendCommand(String cmdType, String cmd, String cmdContent, String addr, String devId)
    {
        // sendTime is kept per instance for the elapsed-time log in handleReceived; an overlapping
        // send overwrites it.
        sendTime = System.currentTimeMillis();// 记录请求发送时间
        JSONObject innerJson = new JSONObject(); // 设置内层协议数据包
        JSONObject outerJson = new JSONObject(); // 设置外层协议数据包
        try
        {
            innerJson.put("cmd_type", cmdType);
            innerJson.put("cmd", cmd);
            innerJson.put("addr", addr);
            innerJson.put("dev_id", devId);
            // peer and localSession must be non-null. Otherwise this throws, the exception is only
            // printed below, nothing is sent and no callback fires.
            innerJson.put("dest_sid", peer.session_id);
            innerJson.put("src_sid", localSession.session_id);
            innerJson.put("cmd_content", cmdContent);
            innerJson.put("mobile", localSession.mobile);
            // productCode comes from the last startSessionCheck and is 0 if it was never called.
            innerJson.put("product_code", productCode);

            String json_str = innerJson.toString();
            LogManager.debug("UdpClientWithCallback", "BASE64 , cmd_type = " + cmdType);

            outerJson.put("json_data", Base64Util.encodeBase64(json_str));

            String s = outerJson.toString();

            RegistePacket p = new RegistePacket();
            int seq;
            // Locked on the class because sequence is static and shared by all instances and
            // threads.
            synchronized (UdpClient.class)
            {
                seq = ++sequence;
            }
            p.buildMobileCmd(s, seq);

            sendPacket(p);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Each call starts its own thread, so every callback from sending or receiving runs on that
     * background thread, not the caller's.
     */
    public void sendPacket(final BasicPacket p)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                ThreadUtil.setBackgroundThreadPriority();

                // A missing address, or one shorter than 4 characters, is reported as error 125
                // without opening a socket.
                if (peer == null || peer.internal_ip == null || peer.internal_ip.length() < 4)
                {
                    if (currentCallback != null) currentCallback.onError(125, "UDP服务器地址不合法！");
                    return;
                }
                long beginTime = System.currentTimeMillis();
                try
                {
                    // The channel must be non-blocking before it can be registered with a
                    // Selector.
                    DatagramChannel socket_channel = DatagramChannel.open();
                    socket_channel.configureBlocking(false);
                    // 向UDP服务器发送数据包

                    InetSocketAddress dest_socket_addr = new InetSocketAddress(peer.internal_ip, 22112);
                    // Connecting fixes the remote address, so the channel only receives datagrams
                    // from that peer and read() can be used below.
                    socket_channel.connect(dest_socket_addr);

                    Selector selector = null;
                    try
                    {
                        selector = Selector.open();

                        socket_channel.register(selector, SelectionKey.OP_READ);
                        // 向UDP服务器发送数据包
                        ByteBuffer buf = ByteBuffer.wrap(p.rawData);
                        int sendNum = socket_channel.send(buf, dest_socket_addr);
                        LogManager.debug("UdpClientWithCallback", "udp_push() send num = " + sendNum);
                    }
                    catch (Exception e2)
                    {

                        e2.printStackTrace();
                        if (currentCallback != null) currentCallback.onError(125, "向UDP服务器发送数据错误！");
                        try
                        {
                            LogManager.debug("UdpClientWithCallback", "udp_push() error ，close socket_channel  !! ");
                            socket_channel.close();
                            if (selector != null) selector.close();
                            return;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    LogManager.debug("UdpClientWithCallback", "udp_push() begin recevice response .... ");
                    // 接收响应
                    ByteBuffer buf_recv = ByteBuffer.allocate(2000);
                    try
                    {
                        // Waits at most timeout ms; with no readable event the else branch reports
                        // error 125 (no reply).
                        int events = selector.select(timeout);
                        if (events > 0)
                        {
                            Set<SelectionKey> keys = selector.selectedKeys();
                            Iterator<SelectionKey> iterator = keys.iterator();
                            for (; iterator.hasNext();)
                            {
                                SelectionKey key = iterator.next();
                                iterator.remove();
                                // 处理
                                if (key.isReadable())
                                {
                                    DatagramChannel datagramChannel = (DatagramChannel) key.channel();
                                    // A DatagramChannel read takes one whole datagram into the
                                    // 2000-byte buffer; any bytes beyond that are discarded by the
                                    // channel.
                                    int count = datagramChannel.read(buf_recv);
                                    LogManager.debug("UdpClientWithCallback", "udp_push() recevice count =  " + count);
                                    buf_recv.flip();

                                    // After the copy loop, index equals the number of bytes
                                    // received; the rest of the array stays zero.
                                    byte[] bytes = new byte[2000];// 最长是2000
                                    int index = 0;
                                    while (buf_recv.hasRemaining())
                                    {
                                        bytes[index] = buf_recv.get();
                                        index++;
                                        if (index >= 2000 && buf_recv.hasRemaining())
                                        {
                                            LogManager.error("UdpClientWithCallback", "udp_push() packet length > 2000 , drop it");
                                            if (currentCallback != null) currentCallback.onError(126, "数据包超长，超过 2000 个字节");
                                            break;
                                        }
                                    }
                                    buf_recv.clear();

                                    // A reply must start with the bytes 0xFA 0x01; anything else
                                    // is dropped with error 126.
                                    if (bytes[0] != (byte) 0xfa || bytes[1] != (byte) 0x01)
                                    {
                                        LogManager.error("UdpClientWithCallback", "udp_push() receive packet's header error , drop it ");
                                        if (currentCallback != null) currentCallback.onError(126, "数据包超长，超过 2000 个字节");
                                        break;
                                    }

                                    byte[] cl = new byte[2];
                                    // The two bytes at offsets 7–8 hold a length; that value plus
                                    // 10 must equal the bytes received. For example, a field of
                                    // 100 requires a 110-byte datagram, or the packet is dropped
                                    // with 126.
                                    System.arraycopy(bytes, 7, cl, 0, 2);
                                    int content_len = 10 + ByteUtil.bytesToShort(cl);
                                    LogManager.debug("UdpClientWithCallback", "udp_push()  content_len = " + content_len);

                                    if (index != content_len)
                                    {
                                        LogManager.error("UdpClientWithCallback", "udp_push() read packet's length : " + index + ", is not equal content_len : " + content_len
                                                + " , drop it ");
                                        if (currentCallback != null) currentCallback.onError(126, "数据包长不符合，丢弃　");
                                        break;
                                    }

                                    LogManager.debug("UdpClientWithCallback", "UDP 请求到回应耗时" + (System.currentTimeMillis() - beginTime) + "毫秒");

                                    // The full 2000-byte array is passed; handleReceived leaves
                                    // the length argument to BasicPacket.parse, which works on the
                                    // array alone.
                                    handleReceived(bytes, count);

                                }
                            }

                        }
                        else
                        {
                            LogManager.error("UdpClientWithCallback", "udp_push() no data !!!");
                            if (currentCallback != null) currentCallback.onError(125, "没有收到服务器的回应包");
                        }
                        // Normal path: the channel and selector are closed after one reply or a
                        // timeout; each call uses them once.
                        socket_channel.close();
                        selector.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        LogManager.error("UdpClientWithCallback", "udp_push() recv error ! ");
                        try
                        {
                            socket_channel.close();
                            if (selector != null) selector.close();
                        }
                        catch (Exception e3)
                        {
                            e3.printStackTrace();
                        }
                        // Any failure while receiving or checking closes both resources and ends
                        // with error 125.
                        if (currentCallback != null) currentCallback.onError(125, "接收UDP服务器数据错误！");
                    }
                }
                catch (IOException e)
                {
                    // An IOException from opening or connecting the channel is only printed; no
                    // callback is made in that case.
                    e.printStackTrace();
                }
            }
        }.start();
    }

    // ///////////////////解析协议内容///////////////////////////
    public void handleReceived(byte[] orig, int length)
    {
        // Packets that fail to parse, and packets that are not responses, are dropped without any
        // callback.
        BasicPacket info = new BasicPacket();
        if (!info.parse(orig))
        {
            LogManager.error("UdpClientWithCallback", "handleRecvMsg() not a valid packet ，drop it !!");
            return;
        }
        LogManager.debug("UdpClientWithCallback", "handleRecvMsg() info : " + info.toString());
        if (!info.isResponse())
        {
            return;
        }

        // cmd -118 is handled as a command reply carrying json_data, and cmd -127 as a heartbeat
        // reply; other cmd values are ignored.
        if (info.cmd == -118)
        {
            // 回应包
            BasicPacket p = info;

            try
            {
                String json_str = p.content;
                JSONObject j = new JSONObject(json_str);
                String child_json_str = j.getString("json_data");

                // The Base64 json_data decodes to the inner JSON string given to onResult; a
                // missing json_data key or bad JSON gives error 126.
                String decode_str = Base64Util.decodeBase64(child_json_str);
                LogManager.debug("UdpClientWithCallback", "handleRecvMsg() decode_str : " + decode_str);

                recvTime = System.currentTimeMillis();
                LogManager.debug("UdpClientWithCallback", "handleRecvMsg() 耗时 : " + (recvTime - sendTime));

                if (currentCallback != null) currentCallback.onResult(decode_str);

            }
            catch (Exception e)
            {
                e.printStackTrace();
                if (currentCallback != null) currentCallback.onError(126, "数据包解析出错");
            }

        }
        else if (info.cmd == -127)
        {
            LogManager.debug("UdpClientWithCallback", "handleRecvMsg() 收到心跳回应包 , info.seq = " + info.seq);

            // Passes the sequence number from the received packet, so the caller can match it to
            // the heartbeat it sent.
            if (currentCallback != null) currentCallback.onHeartbeat(info.seq);
        }
    }

    /**
     * onResult receives the decoded inner JSON string, not the outer packet.
     */
    public interface ResultCallback
    {
        void onResult(String jsonStr);

        /**
         * Error codes used in this class: 120 for a rejected or unconfirmed session, 125 for
         * address, send, receive or timeout failures, and 126 for a malformed or unparseable
         * reply.
         */
        void onError(int errorCode, String info);

        void onHeartbeat(int seq);
    }

}
