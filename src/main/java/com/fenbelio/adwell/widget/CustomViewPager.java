package com.fenbelio.adwell.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that leaves drags on a scrollable page, such as a map, to the page itself.
 */
public class CustomViewPager extends ViewPager {

    public interface ScrollAdapter {
        /** True if the page at position scrolls by itself, so the pager must not take its drags. */
        boolean scrollableItem(int position);
    }

    private ScrollAdapter mScrollAdapter;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollAdapter(ScrollAdapter scrollAdapter) {
        mScrollAdapter = scrollAdapter;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mScrollAdapter != null && mScrollAdapter.scrollableItem(getCurrentItem())) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
