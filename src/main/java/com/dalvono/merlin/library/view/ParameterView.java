/*
 * A ViewGroup that shows one measured parameter as a fixed-width label on the left and a formatted
 * number filling the rest of its width. Readings arrive through newValue, which stores the value,
 * confidence and exception flags only when one of them changes. It then posts updateView to a
 * shared Handler, which sets the number's text and alpha. Exception flags dim the number, or
 * replace it with a dash placeholder when invalid. onMeasure and onLayout split the width between
 * label and number, using the same side margins.
 */
package com.dalvono.merlin.library.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvono.harrier.library.classes.IProtocol;
import com.dalvono.merlin.library.MerlinApplication;
import com.dalvono.merlin.library.R;
import com.dalvono.merlin.library.constant.ParameterConst;
import com.dalvono.merlin.library.constant.ParameterConst.CommonExceptions;
import com.dalvono.merlin.library.opengl.Parameter;

import java.text.NumberFormat;

public class ParameterView extends ViewGroup implements IProtocol.NewValueListener {
	//TWEAKS 
	protected static final int 	TEXT_VALUE_COLOR 	= Color.parseColor("#ffffff");
	protected static final int 	TEXT_LABEL_COLOR 	= Color.parseColor("#ffffff");
	protected static final int TEXT_VALUE_ID = 1;
	protected static final int TEXT_LABEL_ID = 2;
	/**
	 * Converted to pixels once in the constructor and kept in mSideMargin.
	 */
	protected static final int SIDE_MARGIN 		= 10; 	// side margin around the children, in dp
	
	protected final int mSideMargin;
	
	protected NumberView mTextValue = null; 
	protected TextView mTextLabel 	= null;
	
	/**
	 * One static Handler serves every instance, so each updateView runs on the looper of the
	 * thread that first loaded this class.
	 */
	static final Handler mHandler =  new Handler();

	public static final String TAG = "ParameterView";
	
	// OPERATIONAL VARIABLES
	protected float mValue;
    protected float mConfidence;
    /**
     * Bit flags from CommonExceptions, tested one by one in updateView.
     */
    protected short mException;
		
	protected NumberFormat mFormatter;
	/**
	 * Pixel width of "SpO2" in the label font and size, so every label column is equally wide
	 * whatever its text.
	 */
	protected final int mLabelWidth;
    /**
     * Read from the paramType attribute, -1 when absent; ParameterConst.PARAM_PI switches
     * updateView to value-dependent precision.
     */
    public int mParamType;
	
	public ParameterView(Context context) {
		this(context, null);
	}

	public ParameterView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ParameterView(Context context, AttributeSet attrs, int defStyleAttr) {
		
		super(context, attrs, defStyleAttr);
		setClipChildren(false);
		setClipToPadding(false);

		
		MerlinApplication application = (MerlinApplication)context.getApplicationContext();
		
		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		DisplayMetrics metrics = res.getDisplayMetrics();
		// For example, at a display density of 2.0 the 10 dp margin becomes 20 px.
		mSideMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SIDE_MARGIN, metrics);
		Paint p = new Paint();
		p.setTypeface(application.FRUTIGER_LIGHT);
		// Text size scales with the smallest screen width: 400 dp gives 18 dp. initLayout uses the
		// same formula so the measured width matches the real label.
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.smallestScreenWidthDp * 0.045f, metrics);
		p.setTextSize(textSize);
		mLabelWidth = (int)p.measureText("SpO2");  // label width is fixed to the width of "SpO2"
		// reset only posts updateView rather than calling it, because mTextValue does not exist
		// until initLayout below has run.
		reset();
		
		initLayout(context, attrs, defStyleAttr);
	}
	
	// builds the label (label and optional unit on a second line) and the value view
	protected void initLayout(Context context, AttributeSet attrs, int defStyleAttr) 
	{	
		MerlinApplication application = (MerlinApplication)context.getApplicationContext();

		TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.Parameter);
		mParamType = a.getInt( R.styleable.Parameter_paramType, -1);
		// Fraction digits are fixed to this count, 0 by default, for every type except PARAM_PI.
		int precision 			= a.getInt( R.styleable.Parameter_precision, 0);
		mFormatter 				= NumberFormat.getNumberInstance();
		mFormatter.setMinimumFractionDigits(precision);
		mFormatter.setMaximumFractionDigits(precision);
		
		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		
		mTextLabel = new TextView(context);
		mTextLabel.setId(TEXT_LABEL_ID);
		mTextLabel.setTypeface(application.FRUTIGER_LIGHT);
		mTextLabel.setTextColor(TEXT_LABEL_COLOR);		
		mTextLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.smallestScreenWidthDp * 0.045f);
		
		String unit =  a.getString(R.styleable.Parameter_unit);
		// A view without a label attribute shows an empty label.
		String label = a.getString(R.styleable.Parameter_label);
		if (label == null) label = "";
		if (unit != null && unit.length() > 0)
		{
			// two line text
	        SpannableStringBuilder builder = new SpannableStringBuilder();
	        // The label is parsed as HTML, so it may carry markup such as subscripts; the unit is
	        // appended as plain text.
	        builder.append(Html.fromHtml(label));
	        builder.append("\n");
	        builder.append(unit);
	        mTextLabel.setText(builder);
		}
		else
		{
			mTextLabel.setText(Html.fromHtml(label));
		}
			
		mTextValue = new NumberView(context);
		mTextValue.setId(TEXT_VALUE_ID);
		mTextValue.setTypeface(application.FRUTIGER_OTS);
		mTextValue.setColor(TEXT_VALUE_COLOR);
		mTextValue.setText(res.getString(R.string.dash_dash));		

		// Recycled only after the last attribute has been read.
		a.recycle();
		
	    addView(mTextValue, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(mTextLabel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	
	public float getValue() {
		return mValue;	
	}
	
	public float getConfidence() {
		return mConfidence;	
	}

	public short getException() {
		return mException;
	}

	/**
	 * Touches child views, so it is reached through postUpdateView on the shared Handler rather
	 * than called from newValue directly.
	 */
	protected void updateView() {
		// change alpha
		if((mException & CommonExceptions.STARTUP) == CommonExceptions.STARTUP ||
			    (mException & CommonExceptions.LOW_CONFIDENCE) == CommonExceptions.LOW_CONFIDENCE) {
			mTextValue.setAlpha(0.5f);
		}
		else {
			mTextValue.setAlpha(1.0f);			
		}

		// The invalid flag overrides formatting, but the alpha chosen above still applies to the
		// dash text.
		if((mException & CommonExceptions.INVALID) == CommonExceptions.INVALID) {
			mTextValue.setText(getResources().getString(R.string.dash_dash));
			requestLayout();
		}
		
		else {
			// Precision depends on the value: 0.456 shows as "0.46", 3.21 as "3.2" and 12.7 as
			// "13". This overwrites the precision set from the attribute on this view's formatter.
			if (mParamType == ParameterConst.PARAM_PI) {
				if (1 > mValue) {
					mFormatter.setMinimumFractionDigits(2);
					mFormatter.setMaximumFractionDigits(2);
				} else if (10 > mValue) {
					mFormatter.setMinimumFractionDigits(1);
					mFormatter.setMaximumFractionDigits(1);
				} else {
					mFormatter.setMinimumFractionDigits(0);
					mFormatter.setMaximumFractionDigits(0);
				}
				mTextValue.setText( mFormatter.format( mValue));
			} else
				mTextValue.setText( mFormatter.format( mValue) );
			requestLayout();			
		}
	}
	
	public void postUpdateView() {
		mHandler.post(new Runnable ()  {
			public void run() {
				updateView();
			}
		});
	} 
    
    /**
     * Only a change in value, confidence or exception posts an update, so repeated identical
     * readings cost no redraw.
     */
    public synchronized void newValue(long timestamp ,Parameter value) {
    	if (value.value != mValue || mConfidence != value.confidence || 
    		mException != value.exception) {
    		mValue = value.value;
    		mConfidence = value.confidence;
    		mException = value.exception;
    		postUpdateView();
    	}
    }
    
	public void reset() {
		mValue = 0.0f;
		mConfidence = 0.0f;
		// Setting the invalid flag makes the next update show the dash placeholder.
		mException = CommonExceptions.INVALID;		
		postUpdateView();
	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);				
		
		// set left aligned
		mTextLabel.setGravity(Gravity.LEFT);
		mTextValue.setGravity(Gravity.CENTER_HORIZONTAL);
				
		// the label always gets the same fixed width (MeasureSpec.EXACTLY)
		// and at most the full height
	
		int labelMeasureH = MeasureSpec.makeMeasureSpec(mLabelWidth, MeasureSpec.EXACTLY);
		int labelMeasureV = MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.AT_MOST);
		mTextLabel.measure(labelMeasureH,labelMeasureV);
		
		// the value takes exactly the remaining space minus the margins
		int valueMeasureH = MeasureSpec.makeMeasureSpec(parentWidth - mTextLabel.getMeasuredWidth() - (3*mSideMargin), MeasureSpec.EXACTLY);
		// The parent height minus the top and bottom margins.
		int valueMeasureV = MeasureSpec.makeMeasureSpec(parentHeight - (2*mSideMargin), MeasureSpec.EXACTLY);
		mTextValue.measure(valueMeasureH,valueMeasureV);
		
		// Records this group's own measured size from the incoming specs; the children were
		// measured above.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Child coordinates are relative to this view, so only its width and height are needed.
		int childBottom = b - t;
		int childRight = r - l;		
		mTextLabel.layout(mSideMargin, mSideMargin, mSideMargin + mTextLabel.getMeasuredWidth(), childBottom - mSideMargin);
		// The number starts one margin after the label's measured width and ends one margin short
		// of the right edge, matching the width given in onMeasure.
		mTextValue.layout(mSideMargin + mTextLabel.getMeasuredWidth() + mSideMargin, mSideMargin, childRight - mSideMargin, childBottom - mSideMargin);		
	}

}
