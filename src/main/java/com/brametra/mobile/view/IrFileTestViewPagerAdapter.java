/*
 * Supplies a ViewPager with pages from a list of ready-made views, using each view itself as the
 * page key: instantiateItem adds it to the container, destroyItem removes it, and a null list
 * yields zero pages.
 */
package com.brametra.mobile.view;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class IrFileTestViewPagerAdapter extends PagerAdapter
{
	private List<View> views;
	
	@Override
	public int getCount()
	{
		return (views==null)?0:views.size();
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return (view==object);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView(views.get(position));
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		View view = views.get(position);
		container.addView(view);
		return view;
	}
}
