/*
 * Draws a single string, with the font size fitted to the view's exact height. When the height is
 * EXACTLY, onMeasure searches for the text size at which the sample "0.00" fills the padded area
 * and caches it per typeface and area. The measured width then comes from the real text's bounds.
 * onDraw centres the glyph bounds vertically and places them by horizontal gravity. mText must be
 * set before the view is measured or drawn, because both methods read its length.
 */
package com.dalvono.merlin.library.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import java.util.HashMap;

public class NumberView extends View {

    public static final String TAG = "NumberView";

    /**
     * Sizing uses this sample rather than the real text, so views with the same area and typeface
     * get the same font size whatever digits they show.
     */
    public static final String FORMAT = "0.00";
    /**
     * Both paddings are in dp and are converted to pixels in the constructor. They are added on
     * each side, on top of the view's own padding.
     */
    public static final int SIDE_PADDING = 5;
    public static final int TOP_BOTTOM_PADDING = 2;

    protected String mText;
    protected Typeface mTypeface;
    protected Color mColor;
    protected TextPaint mTextPaint;
    /**
     * The default of 0 matches neither horizontal case in onDraw, so text is left-aligned until a
     * gravity is set.
     */
    protected int mGravity;

    private final int mSidePadding;
    private final int mTopBottomPadding;

    /**
     * Reused across calls so that measuring and drawing allocate no rectangles.
     */
    private Rect mBoundFormat = new Rect();
    private Rect mBound = new Rect();

    /**
     * Shared by every instance and keyed by typeface and text area size, so views of the same
     * area and typeface reuse one size.
     */
    private static HashMap<Pair<Typeface, Pair<Integer, Integer>>, Integer> sFontSize = new HashMap<>();

    public NumberView(Context context) {
        this(context, null);
    }

    public NumberView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        mTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        // With CENTER alignment, the x passed to drawText is the middle of the text, which is what
        // the translations in onDraw assume.
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // At density 2.0, 5dp gives 10px; the cast truncates any fraction.
        mSidePadding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, SIDE_PADDING, metrics);
        mTopBottomPadding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, TOP_BOTTOM_PADDING, metrics);
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
        // Gravity only moves the text within the view, so a redraw is enough and no re-layout is
        // needed.
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        mTextPaint.setTypeface(typeface);
        // The typeface is part of the size-cache key and changes glyph bounds, so the view must be
        // re-measured.
        requestLayout();
        invalidate();
    }

    public void setColor(int color) {
        mTextPaint.setColor(color);
        invalidate();
    }

    public void setText(String text) {
        mText = text;
        // The measured width follows the text, so new text needs a new layout pass.
        requestLayout();
        invalidate();
    }

    /**
     * With an exact height, fits the font size to the available area using
     * the pattern "0.00", growing or shrinking it as needed. Sizes are cached
     * per available area.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);

        if (mode == MeasureSpec.EXACTLY) {
            int top_padding = getPaddingTop() + getPaddingBottom();
            int side_padding = getPaddingLeft() + getPaddingRight();
            int text_size;
            int text_height;
            int text_width;

            // For example, view padding of 4 top and 4 bottom plus 2dp on each side at density 1
            // gives 12 pixels.
            top_padding += mTopBottomPadding * 2;
            side_padding += mSidePadding * 2;

            text_width = MeasureSpec.getSize(widthMeasureSpec) - side_padding;
            // The floor of 10 keeps the search area positive even when padding exceeds the given
            // size.
            text_width = Math.max(10, text_width);

            text_height = MeasureSpec.getSize(heightMeasureSpec) - top_padding;
            text_height = Math.max(10, text_height);

            // Pair compares its members with null-tolerant equality, so a paint with no typeface
            // set still forms a valid key.
            Pair<Typeface, Pair<Integer, Integer>> key = Pair.create(mTextPaint.getTypeface(), Pair.create(text_width, text_height));

            if (sFontSize.containsKey(key)) {
                text_size = sFontSize.get(key);
                mTextPaint.setTextSize(text_size);
                mTextPaint.getTextBounds(FORMAT, 0, FORMAT.length(), mBoundFormat);
            } else {
                // The search starts with the text size equal to the available height in pixels.
                // The branches below decide whether to grow the size, shrink it, or keep it.
                mTextPaint.setTextSize(text_height);
                mTextPaint.getTextBounds(FORMAT, 0, FORMAT.length(), mBoundFormat);

                // If, say, size 100 gives bounds of 72x200 in a 100x300 area, both dimensions have
                // room, so the size grows.
                if (text_height > mBoundFormat.height() && text_width > mBoundFormat.width()) {
                    // larger
                    text_size = text_height;
                    // Ends on the first size whose bounds reach the area in either dimension, and
                    // steps back one size when they pass it.
                    do {
                        text_size += 1;
                        mTextPaint.setTextSize(text_size);
                        mTextPaint.getTextBounds(FORMAT, 0, FORMAT.length(), mBoundFormat);
                    } while (text_height > mBoundFormat.height() && text_width > mBoundFormat.width());
                    // A bound exactly equal to the area counts as fitting, so the size is only
                    // stepped back when it overshoots.
                    if (text_height < mBoundFormat.height() || text_width < mBoundFormat.width()) {
                        text_size -= 1;
                        mTextPaint.setTextSize(text_size);
                    }
                } else if (text_height < mBoundFormat.height() || text_width < mBoundFormat.width()) {
                    // smaller
                    text_size = text_height;
                    do {
                        text_size -= 1;
                        mTextPaint.setTextSize(text_size);
                        mTextPaint.getTextBounds(FORMAT, 0, FORMAT.length(), mBoundFormat);
                    } while (text_height < mBoundFormat.height() || text_width < mBoundFormat.width());
                } else {
                    // already fits
                    text_size = text_height;
                }

                // The paint keeps the size just found, and onDraw draws with it.
                sFontSize.put(key, text_size);
            }

            // Width is taken from the real text, not the sample, so the view is as wide as its
            // content while its height stays the given one.
            mTextPaint.getTextBounds(mText, 0, mText.length(), mBound);
            int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
            int measuredWidth = mBound.width() + mSidePadding * 2;

            setMeasuredDimension(measuredWidth, measuredHeight);
        } else {
            // In other height modes, the default View sizing applies and the paint keeps whatever
            // text size it had before.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        // Bounds are read again because the text may have changed since the last measure.
        mTextPaint.getTextBounds(mText, 0, mText.length(), mBound);
        canvas.save();

        // Only the horizontal gravity bits are used; any other value aligns the text left. The
        // vertical offset centres the glyph bounds. For example, h=100 with bounds -40..0 puts
        // the baseline at 70.
        if ((mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
            canvas.translate(w / 2, (h / 2) - mBound.centerY());
        } else if ((mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
            canvas.translate(w - mBound.centerX(), (h / 2) - mBound.centerY());
        } else {
            // For left alignment, x is shifted by the bounds' centre. For example, bounds spanning
            // 0..80 give 40, so the centred text covers about 0..80.
            canvas.translate(mBound.centerX(), (h / 2) - mBound.centerY());
        }

        canvas.drawText(mText, 0, 0, mTextPaint);
        // Restoring removes the translation before the superclass draws.
        canvas.restore();
        super.onDraw(canvas);
    }
}
