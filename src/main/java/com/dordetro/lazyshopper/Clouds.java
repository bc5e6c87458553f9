package com.dordetro.lazyshopper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Flow layout: children are placed left to right and wrap to a new row when the next one does not
 * fit.
 */
public class Clouds extends ViewGroup {

	public Clouds(Context ctx, ViewGroup container) {
		super(ctx);
	}

	public Clouds(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public Clouds(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	@Override
	protected void onLayout(boolean arg0, int l, int t, int r, int b) {
		int curWidth, curHeight, curLeft, curTop, maxHeight;
		// get the available size of child view
		// Children are placed in this view's own coordinates, as onMeasure counts them.
		final int childLeft = getPaddingLeft();
		final int childTop = getPaddingTop();
		final int childRight = r - l;
		final int childWidth = childRight;

		maxHeight = 0;
		curLeft = childLeft;
		curTop = childTop;
		// walk through each child, and arrange it from left to right
		for (int i = 0; i < getChildCount(); i++) {
			// Get the measured size of the child
			View child = getChildAt(i);
			curWidth = child.getMeasuredWidth();
			curHeight = child.getMeasuredHeight();
			// check if need to go to next line
			if (curLeft + curWidth > childWidth && curWidth < childWidth) {
				// if change line, top need to plus previous line's max height
				curTop += maxHeight;
				// max height clear to 0 for next line
				if (i < getChildCount())
					maxHeight = 0;
				// left also need to go back
				curLeft = childLeft;
			}
			// find out the max height in this line, this child included
			if (maxHeight < curHeight)
				maxHeight = curHeight;

			// 布局，显示出来,
			child.layout(curLeft, curTop, curLeft + curWidth, curTop
					+ curHeight);
			child.invalidate();
			// left need plus current width
			curLeft += curWidth;
		}

	}

	public void addViewToFirst(View child, LayoutParams params) {
		if (params == null)
			params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);

		// Inserts at index 0 so the view is laid out first.
		addViewInLayout(child, 0, params, true);
		// measure(0, 0) means unspecified size, giving the child its natural size, which layout
		// reads through getMeasuredWidth.
		child.measure(0, 0);

	}

	public void addView(View child, LinearLayout.LayoutParams params) {
		if (params == null)
			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 3, 3);
		addViewInLayout(child, getChildCount(), params, true);
		child.measure(0, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int curWidth, curLeft, curTop, maxHeight;
		int curHeight = 0;

		final int childWidth = getMeasuredWidth();
		maxHeight = 0;
		curLeft = this.getPaddingLeft();
		curTop = this.getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			curWidth = child.getMeasuredWidth();
			curHeight = child.getMeasuredHeight();
			// Same wrap rule as onLayout, so the measured height matches the final layout; e.g.
			// width 100 with children 60 and 50 puts the second on a new row.
			if (curLeft + curWidth > childWidth && curWidth < childWidth) {
				curTop += maxHeight;
				if (i < getChildCount())
					maxHeight = 0;
				curLeft = this.getPaddingLeft();
			}
			if (maxHeight < curHeight)
				maxHeight = curHeight;
			curLeft += curWidth;
		}

		// height is taken from the last row's tallest child
		setMeasuredDimension(getMeasuredWidth(), curTop + maxHeight
				+ this.getPaddingBottom());

	} /* onMeasure */

}
