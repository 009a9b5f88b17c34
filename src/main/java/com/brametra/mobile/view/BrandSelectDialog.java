/*
 * Presents a brand picker dialog whose three tabs share one ListView inside a ViewFlipper, and
 * reports the pick to the caller's Handler. setContent always supplies v_dialog_brand_content.
 * setupContent then wires the tabs and buttons, and applyWindowParams fills the all-brands
 * adapter. Tapping a row sends message 1003 with dev_brand_cn_name and dev_model in its Bundle.
 * Rows of the first adapter carry the brand and its first model, and rows of the other two carry
 * empty strings.
 */
package com.brametra.mobile.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.adapter.BaseItemAdapter;
import com.brametra.mobile.device.BrandInfoBiz;
import com.brametra.mobile.device.BrandInfoMgr;

import java.util.Arrays;
import java.util.List;

/**
 * 品牌选择
 */
public class BrandSelectDialog extends DialogBuilder{
	private Handler handler;
	private ViewFlipper flipper;
	private ListView listView;
	private PriorityAdapter adapterAll;
	private PriorityAdapter adapterModel;
	private PriorityAdapter adapterRemote;
	
	/**
	 * Each adapter records its tab type in mode: 1 for all brands, 2 for models, 3 for remote
	 * models; only mode 1 looks up a model when a row is tapped.
	 */
	public BrandSelectDialog(Context context,Handler mHandler) {
		super(context);
		
		handler = mHandler;
		adapterAll = new PriorityAdapter(context, 1);
		adapterModel = new PriorityAdapter(context, 2);
		adapterRemote = new PriorityAdapter(context, 3);
	}
	
	@Override
	public DialogBuilder setContent(int layoutId,ViewCallback callback)
	{
		// The layoutId and callback arguments are not used; this layout and this callback take
		// their place.
		return super.setContent(R.layout.v_dialog_brand_content, new ViewCallback() {
			
			@Override
			public void onViewCreated(View v,Dialog dlg) {
				setupContent(v,dlg);
				applyWindowParams();
			}
		});
	}
	
	private void setupContent(View v,Dialog dlg){
		final Dialog dialog = dlg;
		v.findViewById(R.id.tv_title).setVisibility(View.VISIBLE);
		final View testTab = v.findViewById(R.id.tv_test);
		final View modelTab = v.findViewById(R.id.tv_model);
		final View rcModelTab = v.findViewById(R.id.tv_rc_model);
		testTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				testTab.setBackgroundResource(R.color.model_tab_bg);
				modelTab.setBackgroundResource(R.color.popup_win_bg);
				rcModelTab.setBackgroundResource(R.color.popup_win_bg);
				// The first tab shows flipper child 0 and leaves the list's adapter as it was; the
				// other two tabs swap the adapter and show child 1.
				flipper.setDisplayedChild(0);

			}
		});
		modelTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				testTab.setBackgroundResource(R.color.popup_win_bg);
				modelTab.setBackgroundResource(R.color.model_tab_bg);
				rcModelTab.setBackgroundResource(R.color.popup_win_bg);
				listView.setAdapter(adapterModel);
				flipper.setDisplayedChild(1);

			}
		});
		rcModelTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				testTab.setBackgroundResource(R.color.popup_win_bg);
				modelTab.setBackgroundResource(R.color.popup_win_bg);
				rcModelTab.setBackgroundResource(R.color.model_tab_bg);
				listView.setAdapter(adapterRemote);
				flipper.setDisplayedChild(1);
			}
		});
		
		// flipper and listView are assigned after the tab listeners are installed; the listeners
		// read these fields only when clicked, by which time they are set.
		flipper = (ViewFlipper) v.findViewById(R.id.vf_container);
		listView = (ListView) v.findViewById(R.id.v_listview);
		listView.setAdapter(adapterAll);
		// The dialog opens on the list holding the all-brands adapter.
		flipper.setDisplayedChild(1);
		
		
		// 按钮
		v.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
			
				});
		v.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
			
				});
	}
	
	private void applyWindowParams(){
		// Takes the names from BrandInfoMgr's third brand map with type 1 and puts them into
		// adapterAll, which setupContent has already attached to the list.
		String[] brands = BrandInfoMgr.getInstance().getBrandNames(BrandInfoMgr.getInstance().getBrandMapThird().values(), 1);
		List<String> array = Arrays.asList(brands);
		adapterAll.replaceItems(array);
	}
	
	private class PriorityAdapter extends BaseItemAdapter<String> {
		private int mode = 1;	
		
		public PriorityAdapter(Context context,int brandType) {
			super(context);
			mode = brandType;
		}

		@Override
		public int getLayoutId(int pos) {
			return R.layout.lvw_priority;
		}

		@Override
		public void bindItem(int pos, final String item, ViewHolder holder) {
			holder.setText(R.id.list_priority_value, item);
			holder.getItemView().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if(mode == 1){
						selectBrand(item);
					}else{
						Message msg = new Message();
						msg.what = 1003;
						Bundle data = new Bundle();
						data.putString("dev_brand_cn_name", "");
						data.putString("dev_model", "");
						msg.setData(data);
						handler.sendMessage(msg);
					}
				}
			});
		}
	}
	
	private void selectBrand(String brandName){
		// 选中品牌后返回品牌及其第一个型号
		Message msg = new Message();
		msg.what = 1003;
		Bundle data = new Bundle();
		data.putString("dev_brand_cn_name", brandName);
		// Requires that the brand name resolves through getFanBrandByCnName and that its modelList
		// is non-empty, since the first model is read with get(0).
		data.putString("dev_model", BrandInfoBiz.getFanBrandByCnName(brandName).modelList.get(0).model);
		msg.setData(data);
		handler.sendMessage(msg);
	}

}
