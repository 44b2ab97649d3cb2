/*
 * Lets the user pick an integer capacity between two resource-defined bounds, using a seek bar and
 * a label placed beneath the default preference row. onCreateView restores the persisted value and
 * stacks the row, the label and the bar vertically. Each bar change passes through
 * onProgressChanged into updateCapacity, which relabels and persists the value immediately rather
 * than on release.
 */
package com.dalvono.merlin.library.preference;

import android.content.Context;
import android.content.res.Resources;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvono.merlin.library.R;

public class DataCapacityPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	protected TextView mTextCapacity;
	protected final int mMin;
	protected final int mMax;

	public DataCapacityPreference(Context context) {
		this(context, null);
	}

	public DataCapacityPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DataCapacityPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		Resources resources = context.getResources();

		mMin = resources.getInteger(R.integer.min_data_capacity);
		mMax = resources.getInteger(R.integer.max_data_capacity);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		Context context = getContext();

		int defaultCapacity = context.getResources().getInteger(R.integer.default_data_capacity);

		int capacity = getPersistedInt(defaultCapacity);

		SeekBar seekBar = new SeekBar(context);
		// SeekBar progress starts at zero, so the range is shifted: with bounds 2 and 12 the bar
		// spans 0 to 10, and a stored 5 becomes progress 3.
		seekBar.setMax(mMax - mMin);
		seekBar.setProgress(capacity - mMin);
		// The listener is attached after setProgress, so the initial position fires no callback;
		// updateCapacity at the end of this method fills the label instead.
		seekBar.setOnSeekBarChangeListener(this);

		mTextCapacity = new TextView(context);

		ViewGroup view = (ViewGroup) super.onCreateView(parent);
		view.setMinimumHeight(0);

		ViewGroup.LayoutParams paramsLayout = view.getLayoutParams();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(paramsLayout);
		layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Try to force fixing margins
		View child = view.getChildAt(1);

		if (child != null && child instanceof RelativeLayout && view instanceof LinearLayout) {
			RelativeLayout relativeLayout = (RelativeLayout) child;
			// This is the RelativeLayout's own params object, so the zeroed margins apply to it as
			// well, and the label shares its indentation.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) relativeLayout.getLayoutParams();
			params.topMargin = 0;
			params.bottomMargin = 0;

			layout.addView(mTextCapacity, params);
		} else {
			LinearLayout.LayoutParams paramsView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.addView(mTextCapacity, paramsView);
		}

		layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		updateCapacity(capacity);

		return layout;
	}

	protected void updateCapacity(int capacity) {
		// persistInt runs on every call, including the first one from onCreateView, so the default
		// is written when nothing was stored yet.
		mTextCapacity.setText(getContext().getResources().getQuantityString(R.plurals.hour, capacity, capacity));
		persistInt(capacity);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		updateCapacity(progress + mMin);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
