/*
 * Pages a list of rooms from RoomCache, with one full-size ImageView per room. The list is read
 * when the adapter is built and replaced only by refresh, which must run on the main thread.
 * getRooms hands out a copy, so callers cannot change the list the pager counts.
 */
package com.brametra.mobile.ui.newmain.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brametra.mobile.ui.newmain.model.UIRoomInfo;
import com.brametra.mobile.ui.newmain.homeweather.RoomCache;
import com.brametra.sdk.helper.ImageLoader;
import com.brametra.sdk.helper.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

public class RoomsAdapter extends PagerAdapter {

	/**
	 * Snapshot of the cache taken at construction; getCount and instantiateItem index into it.
	 */
	private List<UIRoomInfo> rooms = RoomCache.getRooms();

	public synchronized List<UIRoomInfo> getRooms() {
		return new ArrayList<UIRoomInfo>(rooms);
	}

	public synchronized void refresh() {
		if (!ThreadUtil.isMainThread()) {
			throw new IllegalStateException("not in main thread.");
		}
		this.rooms = RoomCache.getRooms();
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return rooms.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the page view itself as the
		// key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView view = new ImageView(container.getContext());
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		ImageLoader.loadImageResource(view, rooms.get(position).getImageResId());
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

}
