/*
 * Callbacks for trend touch gestures: fling and scroll take the start and current MotionEvents
 * with velocities or distances and return a boolean, alongside begin, end and cancel hooks and
 * pinch start, horizontal update and finish.
 */
package com.dalvono.merlin.library.view;

import android.view.MotionEvent;

public interface TrendTouchEventListener {
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY);

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY);

    public void onBegin();

    public void onEnd();

    public void onCancel();

    public void onPinchInX(int x1, int x2, int touchY1, int touchY2);

    public void onPinchStarted(int x1, int x2);

    public void onPinchFinished();
}
