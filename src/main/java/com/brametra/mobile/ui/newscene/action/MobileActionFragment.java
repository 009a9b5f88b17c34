/*
 * Lists the family members who have a mobile number as a multiple-choice list, and ticks those
 * already among the action's SOS mobiles. Each tap updates that list of mobiles and rewrites the
 * action's content as JSON: a user_count and a user_list of {"mobile": …} objects built from the
 * current ticks. The progress overlay is set up once and then left hidden.
 */
package com.brametra.mobile.ui.newscene.action;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.device.DeviceActionUtil;
import com.brametra.mobile.ui.home.HomeDataMgr;
import com.brametra.sdk.device2.FamilyMemberInfo;
import com.brametra.sdk.helper.ViewUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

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
		// The activity itself, not the application context, is used to build the list adapter.
		context = getActivity();
		
		rootView = inflate.inflate(R.layout.mobile_action_fragment, parent, false);

		progressLayout = (RelativeLayout) rootView.findViewById(com.baidu.duer.sdk.R.id.progress);
		// The progress overlay is prepared and hidden once here; nothing else in this fragment
		// changes its visibility.
		ViewUtil.disableTouch(progressLayout);
		ViewUtil.setVisibilityIfChanged(progressLayout, View.GONE);

		listView = (ListView) rootView.findViewById(R.id.listview);
		showMembers();
		
		return rootView;
	}

	private void showMembers() {
		// 有手机号的家庭成员，已是紧急联系人的打勾
		final List<FamilyMemberInfo> members = HomeDataMgr.getHasMobileMembers();
		// The click listener mutates this list in place, and it is the source for each rewritten
		// content.
		final List<String> mobiles = DeviceActionUtil.getSosMobiles(action);
		List<String> names = new ArrayList<String>();
		for (FamilyMemberInfo member : members) {
			names.add(member.sign_name + "  " + member.mobile);
		}
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, names));
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		for (int i = 0; i < members.size(); i++) {
			// Row i matches members.get(i), because names was built from members in the same
			// order.
			listView.setItemChecked(i, mobiles.contains(members.get(i).mobile));
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 勾选结果写回动作（格式同 DeviceActionUtil.createSosAction）
				mobiles.remove(members.get(position).mobile);
				// The earlier remove takes out one occurrence, so a tick adds the number once at
				// the end of the list and clearing the tick leaves it out.
				if (listView.isItemChecked(position)) {
					mobiles.add(members.get(position).mobile);
				}
				try {
					JSONArray array = new JSONArray();
					for (String mobile : mobiles) {
						array.put(new JSONObject().put("mobile", mobile));
					}
					// For two ticked numbers m1 and m2, this gives
					// {"user_count":2,"user_list":[{"mobile":"m1"},{"mobile":"m2"}]}.
					action.cmd_content = new JSONObject().put("user_count", array.length()).put("user_list", array).toString();
				} catch (Exception e) {
					// If building the JSON fails, cmd_content keeps its previous value, while the
					// mobiles list already holds the change.
					e.printStackTrace();
				}
			}
		});
	}

}
