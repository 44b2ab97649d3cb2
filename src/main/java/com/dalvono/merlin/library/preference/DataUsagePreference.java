/*
 * Shows the total stored data length as an hours-minutes-seconds summary and offers buttons to
 * clear local history and, when a remote device is connected, remote history. While attached to
 * the preference hierarchy it listens to the TrendProvider singleton, and length updates are
 * posted through a Handler to updateSummary. The connection flag is kept in a field so
 * setIsRemoteDeviceConnected works whether or not onCreateView has built the remote button yet.
 */
package com.dalvono.merlin.library.preference;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dalvono.merlin.library.R;
import com.dalvono.merlin.library.database.DatabaseHelper;
import com.dalvono.merlin.library.trend.TrendProvider;

public class DataUsagePreference extends Preference implements TrendProvider.TrendProviderListener {

	private static final int MIN = 60;
	private static final int HOUR = MIN * 60;
	/**
	 * Created when the class is initialized, so posted summary updates run on the looper of the
	 * thread that first loaded this class, whichever thread reports a new length.
	 */
	private static Handler mHandler = new Handler();

	private static final int BUTTON_SIDE_PADDING = 16;

	private Button mClearRemoteHistory;
	private boolean mIsRemoteDeviceConnected;

	public DataUsagePreference(Context context) {
		this(context, null);
	}

	public DataUsagePreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DataUsagePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected View onCreateView(ViewGroup parent) {
		super.onCreateView(parent);

		final Context context = getContext();

		// Converts density-independent units to pixels with rounding: at density 2.0, 16 × 2.0 +
		// 0.5 = 32.5, which truncates to 32.
		int sidePadding = (int) (BUTTON_SIDE_PADDING * context.getResources().getDisplayMetrics().density + 0.5f);

		// Button for clearing the saved local data
		Button button = new Button(context);
		button.setText(R.string.pref_clear_local_history);
		button.setPadding(sidePadding, 0, sidePadding, 0);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DatabaseHelper.getInstance(null).clearAll();
			}
		});

		// Button for clearing saved data stored in the remote device
		mClearRemoteHistory = new Button(context);
		mClearRemoteHistory.setText(R.string.pref_clear_remote_history);
		mClearRemoteHistory.setPadding(sidePadding, 0, sidePadding, 0);
		mClearRemoteHistory.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Deletion of remote data is only requested here: the intent action comes from a
				// string resource, and whichever receiver handles that action does the work.
				Intent intent = new Intent(context.getResources().getString(R.string.action_delete_device_history));
				getContext().sendBroadcast(intent);
			}
		});
		// Applies the flag remembered by setIsRemoteDeviceConnected, which may have been set
		// before this view existed.
		if (mIsRemoteDeviceConnected)
			mClearRemoteHistory.setVisibility(View.VISIBLE);
		else
			mClearRemoteHistory.setVisibility(View.GONE);

		// This is a top view of the default layout.
		ViewGroup view = (ViewGroup) super.onCreateView(parent);

		// Wrap up default layout with additional controls.
		ViewGroup.LayoutParams paramsLayout = view.getLayoutParams();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(paramsLayout);
		layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER_HORIZONTAL;
		layout.addView(button, llp);
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER_HORIZONTAL;
		layout.addView(mClearRemoteHistory, llp);

		return layout;
	}

	@Override
	protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
		// Paired with the removal in onPrepareForRemoval, so the singleton stops calling this
		// preference once it leaves the hierarchy.
		TrendProvider.getInstance().addTrendProviderListener(this);
		super.onAttachedToHierarchy(preferenceManager);
	}

	@Override
	protected void onPrepareForRemoval() {
		TrendProvider.getInstance().removeTrendProviderListener(this);
		super.onPrepareForRemoval();
	}

	protected void updateSummary(long seconds) {
		Resources resources = getContext().getResources();

		StringBuilder stringBuilder = new StringBuilder();

		// Splits a second count into parts: 3725 gives 1 hour, 2 minutes and 5 seconds. Minutes
		// appear whenever hours do, even as zero, so 3605 reads 1 hour 0 minutes 5 seconds. An
		// input of 65 skips hours, and 0 shows only seconds.
		int hours = (int) (seconds / HOUR);
		int mins = (int) (seconds % HOUR / MIN);
		int secs = (int) (seconds % MIN);

		if (hours != 0) {
			stringBuilder.append(resources.getQuantityString(R.plurals.hour, hours, hours)).append(" ");
		}

		if (mins != 0 || hours != 0) {
			stringBuilder.append(resources.getQuantityString(R.plurals.minute, mins, mins)).append(" ");
		}

		stringBuilder.append(resources.getQuantityString(R.plurals.second, secs, secs));

		setSummary(stringBuilder.toString());
	}

	public void setIsRemoteDeviceConnected(boolean connected) {
		mIsRemoteDeviceConnected = connected;
		// The button is null until onCreateView runs; until then the field alone carries the
		// state.
		if (mClearRemoteHistory != null) {
			if (connected)
				mClearRemoteHistory.setVisibility(View.VISIBLE);
			else
				mClearRemoteHistory.setVisibility(View.GONE);
		}
	}

	@Override
	public void onTotalLengthChanged(final long totalLength) {
		mHandler.post(new Runnable() {
			public void run() {
				updateSummary(totalLength);
			}
		});
	}
}
