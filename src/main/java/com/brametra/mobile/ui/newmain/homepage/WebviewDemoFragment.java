/*
 * Shows the URL passed in its arguments in a JavaScript-enabled WebView and lets the hosting
 * activity route back-key presses into the page history.
 */
package com.brametra.mobile.ui.newmain.homepage;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cy_life.mobile.woxi.R;

public class WebviewDemoFragment extends Fragment {
    Context context;
    private String url;
    private WebView webView;

    /**
     * The URL is stored under "auth_url" and read back in onCreate, so this factory is the way to
     * create the fragment.
     */
    public static WebviewDemoFragment newInstance(String authUrl) {
        WebviewDemoFragment fragment = new WebviewDemoFragment();
        Bundle args = new Bundle();
        args.putString("auth_url", authUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() holds the URL only when the fragment was built through newInstance.
        url = getArguments().getString("auth_url");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mall, container, false);
        webView = (WebView) view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView rather than opening
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        return view;
    }

    /**
     * Returns true only when the key was consumed by going back a page; false lets the caller
     * handle it. webView is set in onCreateView, so this only works once the view exists.
     */
    public boolean handleBackKey(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return false;
    }
}
