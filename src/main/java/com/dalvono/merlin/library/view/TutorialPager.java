/*
 * A view pager that calls OnSwipeOutListener when the user drags leftward on its last page, so the
 * caller can leave the pages past their end, while every touch still reaches normal paging.
 */
package com.dalvono.merlin.library.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TutorialPager extends ViewPager {
    private float mStartDragX;
    private OnSwipeOutListener mListener;

    public TutorialPager(Context context) {
        this(context, null);
    }

    public TutorialPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSwipeOutListener(OnSwipeOutListener listener) {
        mListener = listener;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Only the last page tracks drags; the page count comes from the adapter.
        if (getCurrentItem() == getAdapter().getCount() - 1) {
            int action = event.getAction();
            float x = event.getX();
            switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mStartDragX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                // This runs on every move event whose x is left of the down point, so one swipe
                // can call the listener many times.
                if (mStartDragX > x) {
                    mListener.onSwipeOutAtEnd();
                }
                break;
            default:
                break;
            }
        }
        else {
            // A drag that began on an earlier page leaves the start at 0, so after reaching the
            // last page mid-gesture it only fires if x goes negative.
            mStartDragX = 0;
        }
        return super.onTouchEvent(event);
    }

    public interface OnSwipeOutListener {
        void onSwipeOutAtEnd();
    }

}
