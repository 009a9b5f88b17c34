/*
 * Home screen fragment whose only wired control opens the hub binding setup screen. onCreateView
 * stores the activity as the context and inflates the layout. bindViews then registers this
 * fragment as the click listener, and onClick dispatches on the view id.
 */
package com.brametra.mobile.ui.newmain.homepage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cy_life.mobile.woxi.R;

/**
 * 首页的 fragment
 */
public class HomePageFragment extends Fragment implements View.OnClickListener {

    private Context context;

    public static HomePageFragment newInstance() {
        return new HomePageFragment();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();
        View view = inflater.inflate(R.layout.fragment_home_page, null);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        view.findViewById(R.id.tv_addCenterDevice).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_addCenterDevice:
                // Uses the activity saved in onCreateView, which has run before any click on these
                // views can arrive.
                HubBindSettingActivity.start(context, 0);
                break;
        }
    }
}
