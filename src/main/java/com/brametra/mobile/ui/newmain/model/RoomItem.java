/*
 * Holds the display data of one room entry: a title, a left and top offset, a width and height, a
 * span count, a selection flag, a click listener and a position. It is a plain mutable bean with
 * no logic of its own. Every field starts at its Java default (null, 0 or false) until its setter
 * is called, so callers must set the layout values before using them.
 */
package com.brametra.mobile.ui.newmain.model;

import android.view.View;

public class RoomItem {
	private String title;
	private int left;
	private int top;
	private boolean selected;
	private int width;
	private int height;
	private int spanCount;
	private View.OnClickListener clickListener;
	private int position;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getSpanCount() {
		return spanCount;
	}

	public void setSpanCount(int spanCount) {
		this.spanCount = spanCount;
	}

	public void setOnClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

}
