/*
 * A ViewPager whose touch interception catches IllegalArgumentException from the superclass. It
 * logs the exception and reports no interception, so the touch event carries on to the children.
 */
package com.dalvono.merlin.library.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class MViewPager extends ViewPager {

    public static final String TAG = "MViewPager";

    public MViewPager(Context context) {
        this(context, null);
    }

    public MViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Stays false when the superclass throws, so that event is not intercepted.
        boolean res = false;
        try {
            res = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return res;
    }
}
