/*
 * Builds a horizontally paged container. Each AddView call appends a page to a scroll strip and
 * adds a caption button to a footer that sits over the bottom-right corner. onMeasure makes every
 * page as wide as the slider, so page N starts at N times that width; gotoPage relies on this to
 * scroll and to swap enabled and disabled styling between footer buttons. Releasing a drag snaps
 * to the current page or one page on, and page changes are reported through IOnSlideListener along
 * with the ID from setID. AddView must run before gotoPage, because the scroller and footer are
 * created there.
 */
package com.dordetro.lazyshopper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PageSliderExt extends FrameLayout {
    /**
     * Drawables and text colors for the active and inactive footer buttons. Only the two-argument
     * constructor reads them from XML attributes, falling back to the inline colors.
     */
    int pageDrawableEnable,  pageDrawableDisable;
    int pageFontcolorEnable,pageFontcolorDisable;

    HorizontalScrollView frameScroller;
    LinearLayout frameFooter;
    private LinearLayout internalWrapper;
    /**
     * countPages is both the page count and the index the next added page will get. activePage is
     * the page whose button is styled as enabled.
     */
    private int countPages=0;
    private int activePage=0;
    private long ID=0;
    private IOnSlideListener onSlideListener=null;

    public PageSliderExt(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.PageSliderExt);
        pageDrawableEnable = a.getResourceId(R.styleable.PageSliderExt_page_drawable_enable, 0);
        pageDrawableDisable = a.getResourceId(R.styleable.PageSliderExt_page_drawable_disable, 0);
        pageFontcolorEnable=a.getInt(R.styleable.PageSliderExt_page_fontcolor_enable, 0xffdddddd);
        pageFontcolorDisable=a.getInt(R.styleable.PageSliderExt_page_fontcolor_disable, 0xff111111);
        a.recycle();

    }

    public PageSliderExt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * On the first call, creates the scroller, its horizontal wrapper and the footer. Every call
     * then appends the tagged page and a footer button that jumps to it.
     */
    public void AddView (final LinearLayout view, String caption,String tag){
        if (internalWrapper==null){
            frameScroller =new HorizontalScrollView(getContext());
            frameScroller.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            frameScroller.setHorizontalScrollBarEnabled(false);
            frameScroller.setHorizontalFadingEdgeEnabled(false);

            internalWrapper = new LinearLayout(getContext());
            internalWrapper.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            internalWrapper.setOrientation(LinearLayout.HORIZONTAL);
            frameScroller.addView(internalWrapper);

            // The scroller is added before the footer because FrameLayout draws later children on
            // top, which keeps the buttons visible over the pages.
            addView(frameScroller);

            frameFooter =new LinearLayout(getContext());
            frameFooter.setPadding(0,0,0,0);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM| Gravity.RIGHT;

            addView(frameFooter,lp);
        }

        view.setTag(tag);
        internalWrapper.addView(view);

        Button curButton = new Button(getContext());
        curButton.setText(caption);
        curButton.setTextSize(11);
        // The tag is this page's index. countPages is incremented only afterwards, so the first
        // button carries 0.
        curButton.setTag(countPages);
        curButton.setBackgroundResource(pageDrawableDisable);
        curButton.setTextColor(pageFontcolorDisable);
        curButton.setShadowLayer(0,0,0,Color.TRANSPARENT);

        LinearLayout.LayoutParams lb=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,21);
        lb.setMargins(4,1,1,0);
        frameFooter.addView(curButton,lb);
        curButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is an Integer and is read back through its string form.
                Integer page=Integer.parseInt(view.getTag().toString());
                if (page!=activePage) {
                    gotoPage(page,true);
                }
            }
        });

        countPages++;
        // This listener is registered again on every AddView, and each new one replaces the last.
        // All of them read the shared activePage field, so they behave the same.
        frameScroller.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only release and cancel are consumed, which stops the scroller's own fling.
                // Moves return false, so dragging still scrolls the strip.
                boolean result = event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL;
                if(result){
                    int curScroll=frameScroller.getScrollX();
                    int featureWidth = v.getMeasuredWidth();

                    int nextPage=activePage;

                    // delta is how far the strip sits from the active page's start. For example,
                    // with width 400, activePage 1 and scrollX 480, delta is 80, which is over
                    // 400/8 = 50, so nextPage becomes 2. With scrollX 430, delta is 30 and the
                    // strip snaps back to page 1. A release moves at most one page.
                    int delta=curScroll-activePage*featureWidth;
                    if(Math.abs(delta)> featureWidth /8){
                        nextPage+= (int) Math.signum(delta);
                    }

                    // gotoPage clamps the index, so a drag past the first or last page settles
                    // there.
                    gotoPage(nextPage,true);

                    if (nextPage!=activePage ){
                        onSlide();
                    }
                }

                return result;
            }
        });


    }

    /**
     * Clamps curPage into 0..countPages-1, scrolls to that page's offset and restyles the buttons.
     * onSlide fires only when the active index changes. Passing the current page just re-snaps the
     * scroll position.
     */
    public void gotoPage(int curPage,boolean smooth){

        if (curPage > countPages-1){
            curPage=countPages-1;
        }else if (curPage < 0) {
            curPage=0;
        }

        if (smooth){
            frameScroller.smoothScrollTo(getMeasuredWidth() * (curPage), 0);
        }else{
            frameScroller.scrollTo(getMeasuredWidth() * (curPage), 0);
        }

	    // The old button is disabled before the new one is enabled, so when curPage equals
	    // activePage the same button ends up enabled.
	    TextView activeP = (TextView) frameFooter.getChildAt(activePage);
        activeP.setBackgroundResource(pageDrawableDisable);
        activeP.setTextColor(pageFontcolorDisable);

        TextView curP = (TextView) frameFooter.getChildAt(curPage);
        curP.setBackgroundResource(pageDrawableEnable);
        curP.setTextColor(pageFontcolorEnable);

        int tmp=activePage;
        activePage=curPage;

        if (tmp!=curPage ){
            onSlide();
        }
    }

    /**
     * The loop does not stop at a match, so with duplicate tags the last matching page wins. An
     * unknown tag leaves the page unchanged.
     */
    public void gotoPageByTag(String tag,boolean smooth) {
        if (internalWrapper!=null) {
            int countItems = internalWrapper.getChildCount();
            for (int index=0 ; index < countItems;index++){
                if ( internalWrapper.getChildAt(index).getTag().equals(tag) ){
                    gotoPage(index,smooth);
                }
            }
        }
    }

    public int getPage(){
        return activePage;
    }

    public String getTagActivePage(){
        if (internalWrapper!=null) {
            return (String) internalWrapper.getChildAt(activePage).getTag();
        }else{
            return "0";
        }
    }

    /**
     * The ID is only handed back through onSlide, which lets one listener tell several sliders
     * apart.
     */
    public void setID(long ID){
        this.ID=ID;
    }

    /**
     * After normal measuring, this forces the wrapper to exactly the slider width times the page
     * count. Each page is then measured with the slider's own specs. For example, a 360-pixel
     * slider with 3 pages gets a 1080-pixel wrapper, with pages starting at 0, 360 and 720.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (frameScroller!=null) {
            // The scroller's only child is internalWrapper.
            View ll = frameScroller.getChildAt(0);

            if (ll != null) {

                int countItems = ((ViewGroup) ll).getChildCount();
                int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth()*countItems, MeasureSpec.EXACTLY);
                ll.measure(childWidthMeasureSpec, heightMeasureSpec);

                for (int index = 0; index < countItems; index++) {
                    View child = ((ViewGroup) ll).getChildAt(index);
                    child.measure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        }
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
    }

    public interface IOnSlideListener {
        public void afterSlide( long curID,int newPage );
    }

    public void setOnSlideListener(IOnSlideListener action) {
        onSlideListener = action;
    }

    /**
     * This reports the current activePage, so it must run after activePage is updated, as gotoPage
     * does.
     */
    public void onSlide() {
        if (onSlideListener != null)
            onSlideListener.afterSlide(ID,activePage);
    }

}
