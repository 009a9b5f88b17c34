package com.brametra.mobile.ui.newscene.action;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cy_life.mobile.woxi.R;
import com.brametra.sdk.helper.ViewUtil;

/**
 * Mobile Action configuration fragment.
 * 
 * 
 */
public final class MobileActionFragment extends BaseActionFragment implements View.OnCreateContextMenuListener {
	private Context context;
	private View rootView;

	private ListView listView;

	private RelativeLayout progressLayout;

	@Override
	public View onCreateView(LayoutInflater inflate, ViewGroup parent, Bundle savedInstanceState) {
		// Keeps the Activity context rather than the application context used by the other
		// fragments.
		context = getActivity();
		
		rootView = inflate.inflate(R.layout.mobile_action_fragment, parent, false);

		progressLayout = (RelativeLayout) rootView.findViewById(com.baidu.duer.sdk.R.id.progress);
		// The progress overlay is prepared and hidden once here; nothing else in this fragment
		// changes its visibility or touches the action.
		ViewUtil.disableTouch(progressLayout);
		ViewUtil.setVisibilityIfChanged(progressLayout, View.GONE);

		listView = (ListView) rootView.findViewById(R.id.listview);
		
		return rootView;
	}

}
