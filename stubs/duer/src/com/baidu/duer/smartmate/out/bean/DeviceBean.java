// Stand-in for the speaker SDK (stubs/duer): only what the app code calls.
package com.baidu.duer.smartmate.out.bean;

/**
 * 帐号下已授权设备的信息。
 */
public class DeviceBean {
    private final String id;
    private final String ip;
    private final String cuid;
    private final String clientId;

    public DeviceBean(String id, String ip, String cuid, String clientId) {
        this.id = id;
        this.ip = ip;
        this.cuid = cuid;
        this.clientId = clientId;
    }

    public String getId() {
        return id;
    }

    public String getIp() {
        return ip;
    }

    public String getCuid() {
        return cuid;
    }

    public String getClientId() {
        return clientId;
    }
}
