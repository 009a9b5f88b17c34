/*
 * Shows a web page in a WebView with pull-to-refresh and a progress overlay. The page depends on
 * actionCode: code 2 loads a fixed path under ServerConfig.baseUrl, and code 1 runs MallUrlThread,
 * which asks AppConfig.MALL_URL for the real page address using the user's and the app's
 * identifiers. Both paths reach the WebView through a main-looper handler that either loads a URL
 * or hides the overlay. The overlay is shown before each load and hidden when a page finishes or
 * the lookup fails. The hosting activity forwards back keys through handleBackKey.
 */
package com.brametra.mobile.ui.more;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.sync.UserManager;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.api.StatusResult;
import com.brametra.sdk.devicetype.ServerConfig;
import com.brametra.sdk.helper.ViewUtil;
import com.brametra.sdk.ui.PullToRefreshLayout;
import org.app.base.log.LogManager;
import org.app.core.net.http.HttpUtils;

import org.json.JSONObject;

public class MallFragment extends Fragment {

    private View rootView;
    private PullToRefreshLayout refreshLayout;
    private RelativeLayout progressLayout;
    private WebView webView;

    /**
     * Message codes understood by the handler below; the thread and loadMallUrl send only these
     * two.
     */
    private final int whatHideProgress = 0;
    private final int whatLoadUrl = 1;

    /**
     * Read from the arguments in onCreate: 1 looks up the mall address, 2 loads the fixed page.
     */
    private int actionCode;

    /**
     * Set only in onPause, so onResume resumes the WebView only after a matching pause.
     */
    private boolean webViewPaused = false;

    /**
     * Kept so loadMallUrl can see whether a lookup is still running and not start a second one.
     */
    private MallUrlThread mallThread;

    /**
     * Bound to the main looper, so messages posted from MallUrlThread run on the UI thread, where
     * the WebView and the views must be touched.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case whatHideProgress:
                    ViewUtil.setVisibilityIfChanged(progressLayout, View.GONE);
                    break;
                case whatLoadUrl:
                    String url = (String) msg.obj;
                    webView.loadUrl(url);
                    break;
            }
        }
    };

    /**
     * The code travels in the arguments bundle, which the framework keeps when it recreates the
     * fragment, and onCreate reads it back.
     */
    public static MallFragment newInstance(int actionCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("actionCode", actionCode);
        MallFragment fragment = new MallFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionCode = getArguments().getInt("actionCode");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built once and kept. A later onCreateView call reuses it without reloading,
        // but first detaches it from its old parent, because a view can have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_mall, null);
            refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
            // Only pull-down refresh is used; pull-up loading is switched off.
            refreshLayout.setPullUpEnabled(false);
            refreshLayout.setReleasePullRefreshInstantly(true);
            refreshLayout.getDefaultStateUpdater().setPullText("下拉刷新网页");
            refreshLayout.setOnRefreshListener(new PullToRefreshLayout.RefreshListener() {
                @Override
                public void onRefresh() {
                    // A refresh while the overlay is visible is ignored, so pulling during a load
                    // does not start another one.
                    if (progressLayout.getVisibility() != View.VISIBLE) {
                        progressLayout.setVisibility(View.VISIBLE);
                        String currentUrl = webView.getUrl();
                        // With no page loaded yet, for example after a failed lookup, the whole
                        // address lookup is redone; otherwise the current page is reloaded.
                        if (TextUtils.isEmpty(currentUrl)) {
                            loadMallUrl();
                        } else {
                            webView.loadUrl(webView.getUrl());
                        }
                    }
                }

                @Override
                public void onLoadMore() {
                }
            });
            progressLayout = (RelativeLayout) rootView.findViewById(com.baidu.duer.sdk.R.id.progress);
            webView = (WebView) rootView.findViewById(R.id.webview);
            // The clients are installed before the first load so that its onPageFinished hides the
            // overlay.
            setupWebView();
            loadMallUrl();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null && webViewPaused) {
            webViewPaused = false;
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webViewPaused = true;
            webView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
            webView = null;
            webViewPaused = false;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setSavePassword(false);
        settings.setSaveFormData(true);

        // Scripts, DOM storage and script-opened windows are enabled for the loaded pages; their
        // alert and confirm calls are handled by the chrome client below.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // For a URL ending in …?dev_type=12 the text after the last '=' is "12"; if other
                // parameters follow, the last parameter's value is used instead, and a non-number
                // is dropped by the catch.
                if (url.contains("dev_type=")) {
                    // The device type is parsed but no type is handled yet
                    String value = url.substring(url.lastIndexOf("=") + 1, url.length());
                    try {
                        int dev_type = Integer.parseInt(value);
                        switch (dev_type) {

                        }
                    } catch (Exception ignore) {
                    }
                    // Both branches return false, so the WebView itself loads every URL the page
                    // navigates to.
                    return false;
                } else {
                    return false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Every finished page, including one reloaded by pull-to-refresh, hides the
                // overlay.
                ViewUtil.setVisibilityIfChanged(progressLayout, View.GONE);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());
                dialog.setTitle("提示")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                                       final JsResult result) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());
                dialog.setTitle("确认")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }
        });
    }

    /**
     * Returns true only for the back key when the WebView has history; that step back is then
     * taken and the activity stops handling the key.
     */
    public boolean handleBackKey(KeyEvent event) {
        boolean handled = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            handled = true;
        }
        return handled;
    }

    /**
     * The overlay is shown first; each load path then ends with a handler message that loads a
     * page or hides the overlay again.
     */
    private void loadMallUrl() {

        ViewUtil.setVisibilityIfChanged(progressLayout, View.VISIBLE);
        if (actionCode == 2) {
            Message msg = handler.obtainMessage();
            msg.what = whatLoadUrl;
            msg.obj = ServerConfig.baseUrl + "/product/voice_list.php";
            msg.sendToTarget();
        } else if (actionCode == 1 && (mallThread == null || !mallThread.isAlive())) {
            mallThread = new MallUrlThread();
            mallThread.start();
        }
    }

    /**
     * Runs the blocking HTTP lookup off the main thread. Each outcome ends with exactly one
     * handler message: whatLoadUrl with the address on success, or whatHideProgress on an HTTP
     * error, a non-zero ret, an empty url or an exception.
     */
    private class MallUrlThread extends Thread {

        @Override
        public void run() {
            try {
                String url = AppConfig.MALL_URL
                        + "?eventID=mall.query"
                        + "&MOBILE=" + UserManager.getUserInfo().mobile
                        + "&HOME_ID=" + UserManager.getUserInfo().home_id
                        + "&APP_ID=" + AppConfig.m_app_id
                        + "&SID=" + UserManager.getSessionId()
                        + "&CID=" + AppConfig.m_channel_id;
                // The product code is appended only when it differs from 107.
                int locked_product_code = WiseDeviceManager.getProductCode();
                if (locked_product_code != 107) {
                    url += "&product_code=" + WiseDeviceManager.getProductCode();
                }

                StatusResult result = HttpUtils.get(url);
                LogManager.debug("MallFragment", "code=" + result.code + ", content=" + result.message);
                if (!result.isOk()) {
                    LogManager.error("MallFragment", "request mall url failed, http ret=" + result.code);
                    handler.sendEmptyMessage(whatHideProgress);
                    return;
                }

                // The reply must be JSON with "ret" and "url". A missing key or a non-numeric ret
                // throws and ends in the catch below. For example, {"ret":"0","url":"…"} loads the
                // given url.
                JSONObject jsonObject = new JSONObject(result.message);
                int ret = Integer.parseInt(jsonObject.getString("ret"));
                if (ret != 0) {
                    LogManager.error("MallFragment", "request mall url failed, ret=" + ret);
                    handler.sendEmptyMessage(whatHideProgress);
                    return;
                }

                String mallUrl = jsonObject.getString("url");
                // An empty url skips this block and falls through to hiding the overlay.
                if (!TextUtils.isEmpty(mallUrl)) {
                    LogManager.debug("MallFragment", "get mall url=" + mallUrl);
                    Message msg = handler.obtainMessage();
                    msg.what = whatLoadUrl;
                    msg.obj = mallUrl;
                    msg.sendToTarget();
                    return;
                }
            } catch (Exception ex) {
                LogManager.errorWithException("MallFragment", ex);
            }
            handler.sendEmptyMessage(whatHideProgress);
        }
    }
}
