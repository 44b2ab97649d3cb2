/*
 * An image button that is its own click listener and forwards each click to one optional callback.
 * It hides itself while the timeline reports live and shows again otherwise. During measuring it
 * shifts itself up by half its own height through a negative top margin. New timeline ranges are
 * ignored.
 */
package com.dalvono.merlin.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class LiveButton extends ImageButton implements TimeLineListener, View.OnClickListener {

    protected OnClickLiveButtonListener mOnClickLiveButtonListener;

    public interface OnClickLiveButtonListener {
        void onClickLiveButton(View v);
    }

    public LiveButton(Context context) {
        this(context, null);
    }

    public LiveButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Because the button registers itself, a later setOnClickListener call replaces this
        // forwarding, and the live-button callback would then never fire.
        setOnClickListener(this);
    }

    public void setOnClickLiveButtonListener(OnClickLiveButtonListener l) {
        mOnClickLiveButtonListener = l;
    }

    @Override
    public void onIsLiveChanged(boolean isLive) {
        // GONE rather than INVISIBLE, so the button takes no space in the layout while live.
        setVisibility(isLive ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onNewTimeLine(long start, long end, float interval) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        // Java division truncates toward zero: a measured height of 48 gives -24, and 47 gives
        // -23.
        params.topMargin = getMeasuredHeight() / (-2);
        setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        // With no callback set, a click is silently dropped.
        if (mOnClickLiveButtonListener != null) {
            mOnClickLiveButtonListener.onClickLiveButton(v);
        }
    }
}
