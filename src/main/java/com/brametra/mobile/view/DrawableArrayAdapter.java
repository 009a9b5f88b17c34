/*
 * Array adapter that puts a drawable on the left side of each row's text, matching drawables to
 * rows by position.
 */
package com.brametra.mobile.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class DrawableArrayAdapter<T> extends ItemArrayAdapter<T> {

	Drawable[] drawables;

	public DrawableArrayAdapter(Context context, int textViewResourceId,
			T[] objects, Drawable[] drawables) {
		super(context, textViewResourceId, objects);
		this.drawables = drawables;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView v = (TextView) super.getView(position, convertView, parent);
		// drawables is indexed by row position, so it needs at least as many entries as objects.
		// The cast above requires the base adapter's row view to be a TextView.
		v.setCompoundDrawablesWithIntrinsicBounds(drawables[position], null, null, null);

		return v;
	}
}
