// Stand-in for the speaker SDK (stubs/duer): only what the app code calls.
package com.baidu.duer.smartmate.out.oauth;

public interface IResponseWithParamCallback {
    void onSuccess(Object result);

    void onError(long errorCode, String errorMsg);
}
