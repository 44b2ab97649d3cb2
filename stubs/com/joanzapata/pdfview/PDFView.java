/*
 * Stand-in for the pdfview library's PDFView, a view that renders a PDF document. It renders
 * nothing: load() reads the asset, checks that it begins with "%PDF" and then draws the asset's
 * name and the page asked for, as "name — page N".
 */
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class PDFView extends View {

    private static final String PDF_MAGIC = "%PDF";

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The text drawn, or null until a document is loaded.
     */
    private String mText = null;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * @param assetName name of the document in the app's assets
     * @return a configurator; nothing is read before its load()
     */
    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mText != null) {
            canvas.drawText(mText, getPaddingLeft(), getPaddingTop() - mPaint.ascent(), mPaint);
        }
    }

    /**
     * Reads the asset and shows it. A missing or unreadable asset, or one that is not a PDF,
     * throws a RuntimeException.
     */
    private void load(String assetName, int page) {
        byte[] header = new byte[PDF_MAGIC.length()];
        int read = 0;
        try {
            InputStream in = getContext().getAssets().open(assetName);
            try {
                int n;
                while (read < header.length && (n = in.read(header, read, header.length - read)) > 0) {
                    read += n;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Unable to open " + assetName, e);
        }
        if (read < header.length || !PDF_MAGIC.equals(new String(header, 0, read))) {
            throw new RuntimeException(assetName + " is not a PDF document");
        }
        mText = assetName + " \u2014 page " + page;
        invalidate();
    }

    public class Configurator {

        private final String mAssetName;
        private int mDefaultPage = 1;

        private Configurator(String assetName) {
            mAssetName = assetName;
        }

        public Configurator defaultPage(int page) {
            mDefaultPage = page;
            return this;
        }

        public Configurator showMinimap(boolean showMinimap) {
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public void load() {
            PDFView.this.load(mAssetName, mDefaultPage);
        }
    }
}
