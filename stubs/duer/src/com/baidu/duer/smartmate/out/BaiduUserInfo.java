// Stand-in for the speaker SDK (stubs/duer): only what the app code calls.
package com.baidu.duer.smartmate.out;

/**
 * 当前登录的百度帐号信息。
 */
public class BaiduUserInfo {
    private final String dumiUid;
    private final String userName;
    private final String portrait;

    BaiduUserInfo(String dumiUid, String userName, String portrait) {
        this.dumiUid = dumiUid;
        this.userName = userName;
        this.portrait = portrait;
    }

    public String getDumiUid() {
        return dumiUid;
    }

    public String getUserName() {
        return userName;
    }

    public String getPortrait() {
        return portrait;
    }
}
