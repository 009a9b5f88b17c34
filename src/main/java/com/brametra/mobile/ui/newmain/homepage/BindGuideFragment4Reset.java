/*
 * Shows the reset step of the bind guide: a static layout with no state or listeners, inflated
 * without being attached to the container.
 */
package com.brametra.mobile.ui.newmain.homepage;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cy_life.mobile.woxi.R;

public class BindGuideFragment4Reset extends Fragment {

    public static BindGuideFragment4Reset newInstance() {
        return new BindGuideFragment4Reset();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_hub_bind_reset, container, false);
    }
}
