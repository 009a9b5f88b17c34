package com.brametra.sdk.devicetype;

/**
 * 服务器地址配置
 * 默认指向本机的服务 (系统属性 woxi.server.host / woxi.server.port / woxi.conn.port)，
 * ServerQueryBiz 查询到服务器配置后会改写这些地址。
 */
public class ServerConfig {

	public static String serverHost;
	public static String SERVER_URL;
	public static String baseUrl;
	public static String appServer;
	public static String resServer;
	public static String videoServer;
	public static String updateServer;
	public static String omsServer;
	public static String mallUrl;
	public static String connHost;
	public static String connPort;

	static {
		use(System.getProperty("woxi.server.host", "127.0.0.1"),
				Integer.getInteger("woxi.server.port", 18080),
				Integer.getInteger("woxi.conn.port", 18081));
	}

	/** 所有服务地址指向 host 的 http 端口 port，长连接指向 host:connPort */
	public static void use(String host, int port, int connectPort) {
		baseUrl = serverHost = "http://" + host + ":" + port;
		SERVER_URL = appServer = resServer = videoServer = updateServer = omsServer = baseUrl + "/";
		mallUrl = baseUrl + "/mall/";
		connHost = host;
		connPort = String.valueOf(connectPort);
	}
}
