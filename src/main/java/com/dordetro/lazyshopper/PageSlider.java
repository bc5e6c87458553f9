/*
 * Horizontal scroller that shows equally wide pages side by side and snaps to one page when a
 * touch ends. AddView puts each page into one inner horizontal LinearLayout and installs the touch
 * handler. On release the handler picks the neighbouring page or stays, and calls gotoPage.
 * gotoPage scrolls from onPostExecute of an empty AsyncTask, clamps the index, and reports page
 * changes and jumps to an optional listener along with the slider's ID.
 */
package com.dordetro.lazyshopper;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class PageSlider extends HorizontalScrollView {

    public  interface IOnSlideListener {
		/*
		 * Выполняется после смены стороницы
		 */
		void afterSlide(long ID,int activePage);
		/*
		 * Выполняется после JUMP
		 */
		void afterJump(long ID);

	}
// ------------------------------------------ Methods ------------------------------------//
    // Public Constructors
    // ---------------------------------------------------------------------------------------//
	public PageSlider(Context context) {
		super(context);
    }

	public PageSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
// ------------------------------------------ Methods ------------------------------------//
	
    public void setJump(int from, int to, int jump) {
        // While on page from, a release that would move to page to snaps back and fires afterJump
        // instead of sliding. At -1 (the default) this never triggers.
        fromPage = from;
        toPage = to;
        jumpPage = jump;
    }

// ------------------------------------------ Methods ------------------------------------//
	public void AddView(LinearLayout view) {
		// The inner wrapper is created on the first page added and reused for later pages.
		if (internalWrapper == null) {
			internalWrapper = new LinearLayout(getContext());
			internalWrapper.setLayoutParams(new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			internalWrapper.setOrientation(LinearLayout.HORIZONTAL);
			addView(internalWrapper);
		}
		internalWrapper.addView(view);
		countPages++;

		// Each call sets the same listener again, replacing the earlier one.
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean eventHandled = false;
				if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					eventHandled = true;
					int scrollX = getScrollX();
					int featureWidth = v.getMeasuredWidth();
					Integer nextPage = activePage;
					// Distance from the active page's left edge. With width 800, page 1 and
					// scrollX 950, delta is 150, above 800/8=100, so nextPage becomes 2; at
					// scrollX 850 the 50-pixel delta keeps page 1.
					int delta = scrollX - (activePage * featureWidth);
					if (Math.abs(delta) > (featureWidth / 8)) {
						nextPage += (int) Math.signum(delta);
					}
					// Integer.equals compares values, so the -1 defaults never equal a real page
					// index.
					if (nextPage.equals(toPage) & activePage.equals(fromPage)) {
						gotoPage(activePage, true);
                        //Выполняется JUMP
                        onJump();
					} else {
						gotoPage(nextPage, true);
					}
				}
				return eventHandled;
			}
		});
    };

    public void AddView(LinearLayout view,boolean defPage ) {
        AddView(view);
        // Marks the page just added as the default and shows it without animation.
        defaultPage = countPages-1;
        gotoPage(defaultPage,false);
	};
	
	// ------------------------------------------ Methods ------------------------------------//
	public void gotoPage(final int page, final boolean smooth) {
		// The empty background step only delays the scroll to onPostExecute, after the current
		// touch or layout pass.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void aResult) {
				super.onPostExecute(aResult);
				int cur = page;
				// Clamps to the existing pages: with 3 pages, 5 becomes 2 and -1 becomes 0.
				if (cur > countPages - 1) {
					cur = countPages - 1;
				} else {
					if (cur < 0) {
						cur = 0;
					}
				}
				if (smooth) {
					smoothScrollTo(getMeasuredWidth() * cur, 0);
				} else {
					scrollTo(getMeasuredWidth() * cur, 0);
				}
				int tmp = activePage;
				activePage = cur;
                // The listener hears only real page changes, not snaps back to the same page.
                if (tmp != cur) {onSlide();}
			}
		}.execute();
	}

	// ------------------------------------------ Methods ------------------------------------//
	public int getPage() {
		return activePage;
	}

    // ------------------------------------------ Methods ------------------------------------//
    public void setID(long id) {
        ID = id;
    }

    // ------------------------------------------ Methods ------------------------------------//
    public Long getID() {
        return ID;
    }

    // ------------------------------------------ Methods ------------------------------------//
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int MaxHeight = 0;
		View wrapper = getChildAt(0);
		if (wrapper != null) {
			int countItems = ((ViewGroup) wrapper).getChildCount();
			// The wrapper is measured exactly as wide as this view times the page count, e.g. 480
			// x 3 = 1440, so each page sits one screen width apart.
			int rootWidthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth()*countItems
					, MeasureSpec.EXACTLY);
			wrapper.measure(rootWidthMeasureSpec, heightMeasureSpec);
			for (int i = 0; i < countItems; i++) {
				View child = ((ViewGroup) wrapper).getChildAt(i);

				// Each page gets this view's own width spec, which keeps every page as wide as the
				// slider.
				child.measure(widthMeasureSpec, heightMeasureSpec);

				MaxHeight = Math.max(MaxHeight, child.getMeasuredHeight());
			}
		}
		// Height becomes the tallest page's height.
		setMeasuredDimension(getMeasuredWidth(), MaxHeight);
	}

    public void setOnSlideListener(IOnSlideListener action){
        onSlideListener = action;
    }

    public void onSlide(){
        if (onSlideListener != null) {onSlideListener.afterSlide(ID,activePage);}
    }

    public void onJump(){
        if (onSlideListener != null) {onSlideListener.afterJump(ID);}
    }



// ------------------------------------------ Data ---------------------------------------//
    private LinearLayout internalWrapper;
	private int countPages = 0;
	/**
	 * Boxed so the touch handler can compare it with fromPage by equals.
	 */
	private Integer activePage = 0;
    /**
     * Passed to both listener callbacks so one listener can tell sliders apart.
     */
    private Long ID = 0L;
    private int defaultPage = -1;
    Integer fromPage =-1;
    Integer toPage =-1;
    Integer jumpPage =-1;
    private IOnSlideListener onSlideListener = null;
}
