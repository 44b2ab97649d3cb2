/*
 * Forces a square measurement before ImageView measures itself. Both specs become EXACTLY the
 * larger of the two offered sizes, so the drawable is laid out in a square box that can exceed one
 * of the given bounds.
 */
package com.dalvono.merlin.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
* Image view measured as a square whose side is the longer of the available width and height.
*/
public class FixedScaledImageView extends ImageView{

    public FixedScaledImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FixedScaledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedScaledImageView(Context context) {
        super(context);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // Spec modes are ignored and only the sizes are compared; for example, width 300 and
        // height 200 give 300 × 300.
        int imgSize = Math.max(h, w);
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(imgSize, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(imgSize, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
