/*
 * Holds the SceneAction an editor fragment works on: onCreate replaces the default with the one
 * ActionEditActivity passed under "result_action", and getAction returns it for the back-key
 * result.
 */
package com.brametra.mobile.ui.newscene.action;

import android.app.Fragment;
import android.os.Bundle;

import com.brametra.mobile.d.model.SceneAction;

/**编辑Action动作的基类
 */
public class BaseActionFragment extends Fragment {
	protected SceneAction action = new SceneAction();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		action = (SceneAction) bundle.getSerializable("result_action");
	}

	protected SceneAction getAction() {
		return action;
	}
}
