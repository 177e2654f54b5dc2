package com.melmelor.file;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class TpPageView extends ViewPager {

    private boolean mPaging = false;

    public TpPageView(Context context) {
        super(context);
    }

    public TpPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Touches reach ViewPager only while paging is on, so a page's own touch handling can take
     * drags without the pager scrolling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // DOWN always reaches the pager so its touch state is set up if paging is turned
                // on during the gesture.
                return super.onTouchEvent(ev);

            case MotionEvent.ACTION_MOVE:
                if (mPaging)
                {
                    return super.onTouchEvent(ev);
                }
                return false;

            case MotionEvent.ACTION_UP:
                // UP is always passed on so the pager can end its drag, but is reported as
                // consumed only while paging.
                super.onTouchEvent(ev);
                return mPaging;

            default:
                super.onTouchEvent(ev);
        }
        return false;
    }

    /**
     * For the same reason a drag is not taken over from a page while paging is off; DOWN still
     * reaches the pager so it can take over once paging is turned on.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_MOVE && !mPaging)
            return false;
        return super.onInterceptTouchEvent(ev);
    }

    public void setPaging(boolean isPaging)
    {
        mPaging = isPaging;
    }

    public boolean getPaging()
    {
        return mPaging;
    }

}
