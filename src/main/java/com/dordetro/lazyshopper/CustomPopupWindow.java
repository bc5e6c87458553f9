package com.dordetro.lazyshopper;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Drop-down popup under an anchor view; its content is inflated from a layout and a touch outside
 * closes it.
 */
public class CustomPopupWindow extends PopupWindow {

	private final View anchor;
	private View root;

	public CustomPopupWindow(View anchor) {
		super(anchor.getContext());
		this.anchor = anchor;
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background is needed for outside touches to reach the window.
		setBackgroundDrawable(new ColorDrawable(0));
		setOutsideTouchable(true);
		setFocusable(true);
	}

	public void setContentView(int layout) {
		root = LayoutInflater.from(anchor.getContext()).inflate(layout, null);
		setContentView(root);
	}

	public View getRootView() {
		return root;
	}

	public void showDropDown() {
		showDropDown(0, 0);
	}

	public void showDropDown(int x, int y) {
		showAsDropDown(anchor, x, y);
	}
}
