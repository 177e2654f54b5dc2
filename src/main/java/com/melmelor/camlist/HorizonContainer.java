/*
 * Places children side by side and shows one at a time by scrolling so that a chosen child's left
 * edge sits at the view's left edge. The start page is applied once, on the first layout in which
 * that child exists. After that, scrollSwitch jumps to a page without animation, and getChildIndex
 * reports the last page jumped to. computeScroll follows mScroller whenever it is animating.
 */
package com.melmelor.camlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

//横向排列的分页容器，按页切换显示
public class HorizonContainer extends LinearLayout {
    private final Scroller mScroller;
    /**
     * Index of the page last scrolled to by onLayout or scrollSwitch.
     */
    private int mChildIndex = 0;
    private int mStartPage = 0;
    /**
     * Set once the start page has been applied.
     */
    private boolean mInit = false;

    public HorizonContainer(Context context) {
        this(context, null);
    }

    public HorizonContainer(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public HorizonContainer(Context context, AttributeSet attributeSet, int defStyle) {
        this(context, attributeSet, defStyle, 0);
    }

    public HorizonContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mScroller = new Scroller(context);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The start page is applied only on the first layout in which its child exists. Later
        // layouts keep the current scroll.
        if (!mInit && getChildAt(mStartPage) != null) {
            scrollTo(getChildAt(mStartPage).getLeft(), 0);
            mChildIndex = mStartPage;
            mInit = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures each child again with the container's own specs, so a child sized to the parent
        // gets a full page width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // 为每个子View测量
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }
    }

    //左右滚动设置页，不进行滚动动画效果
    public void scrollSwitch(int index) {
        // An out-of-range index is ignored, and the current page stays.
        if (index >= 0 && index < getChildCount()) {
            scrollTo(getChildAt(index).getLeft(), 0);
            mChildIndex = index;
        }
    }

    /**
     * Has an effect only if called before the first layout that contains that child.
     */
    public void setStartPage(int index) {
        mStartPage = index;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Moves one step toward the scroller's target and redraws until the scroll is finished.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            invalidate();
        }
    }

    public int getChildIndex() {
        return mChildIndex;
    }

}
