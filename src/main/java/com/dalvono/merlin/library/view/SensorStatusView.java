/*
 * Shows a full-width status banner (one TextView child) that slides down into view when the sensor
 * connection needs attention and slides back up when there is nothing to report; tapping it opens
 * an explanatory dialog, a permission request, or a Bluetooth, location or pairing screen. Service
 * and protocol callbacks, system and local broadcasts, and setService all set the boolean flags
 * held in fields and then run updateView, mostly through postUpdateView. updateView picks one
 * message through a fixed priority chain of checks and calls open or close. Without a service, a
 * compatible device never gets a new message.
 */
package com.dalvono.merlin.library.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvono.harrier.library.classes.BluetoothLEConnection;
import com.dalvono.harrier.library.classes.ExceptionBuilder;
import com.dalvono.harrier.library.classes.IConnection;
import com.dalvono.harrier.library.classes.IProtocol;
import com.dalvono.harrier.library.classes.DalvonoService;
import com.dalvono.harrier.library.classes.SystemFeatureHelper;
import com.dalvono.harrier.library.classes.USBConnection;
import com.dalvono.merlin.library.MerlinApplication;
import com.dalvono.merlin.library.R;
import com.dalvono.merlin.library.activities.BLEPairingActivity;
import com.dalvono.merlin.library.activities.LocationServicesActivity;
import com.dalvono.merlin.library.utility.BuildVersionHelper;

/**
 * This custom view provides Sensor connection error status info.
 * 
 */

public class SensorStatusView extends ViewGroup implements IProtocol.SensorStatusListener, View.OnClickListener, DialogInterface.OnDismissListener, DalvonoService.ConnectionChangeListener, DalvonoService.DeviceListener {
	/**
	 * Text size in dp is this fraction of the smallest screen width; a 360dp-wide screen gives 360
	 * * 0.06 = 21.6dp.
	 */
	private static final float TEXT_SIZE_PERCENT = 0.06f;
	/**
	 * Vertical padding in dp, converted to pixels in the constructor and applied to top and bottom
	 * only.
	 */
	private static final int PADDING = 10;
	/**
	 * Duration in milliseconds of each slide in open and close.
	 */
	private static final long ANIM_DURATION = 500;

	/**
	 * Static, so every instance shares it; it is bound to the Looper of the thread that loaded the
	 * class, and postUpdateView runs updates there.
	 */
	private static Handler mHandler = new Handler();

	private TextView mTextStatus;
	private ExceptionBuilder mException;
	/**
	 * Set together with the banner text in updateView and commonConnectionMessage; open copies it
	 * into a showing dialog and onClick uses it as the dialog message.
	 */
	private CharSequence mPopupDescription;
	private CharSequence mPopupTitle;

	/**
	 * Computed once in the constructor; when false, updateView shows the incompatibility message
	 * whatever the other flags say.
	 */
	private boolean mIsCompatible;
	/**
	 * True from setService, or from reset while a service is set, until setData delivers a result;
	 * while true, commonConnectionMessage shows the initiating text instead of any exception.
	 */
	private boolean mIsConnectingSensor;
	private boolean mIsDeviceConnected;
	/**
	 * Set by onRunError and cleared by onNewDataSet or reset; only the USB branch of updateView
	 * reads it.
	 */
	private boolean mHasUsbError;
	/**
	 * Set by the hardware-error broadcast; only reset clears it.
	 */
	private boolean mHardwareError;

	/**
	 * Latest status dialog opened by onClick; onDismiss clears it only when that same dialog
	 * closes.
	 */
	private AlertDialog mDialog;
	private DalvonoService mService;
	/**
	 * Slide in progress, or null once it ends; open and close end it before starting another so
	 * two animators never fight over the banner's y.
	 */
	private ValueAnimator currentAnim = null;

	public SensorStatusView(Context context) {
		this(context, null);
	}

	public SensorStatusView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The application context must be a MerlinApplication or the cast throws ClassCastException.
	 */
	public SensorStatusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		MerlinApplication app = (MerlinApplication) context.getApplicationContext();
		Resources res = getResources();
		Configuration config = res.getConfiguration();
		DisplayMetrics metrics = res.getDisplayMetrics();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		mTextStatus = new TextView(context);
		mTextStatus.setTypeface(app.FRUTIGER_LIGHT);
		mTextStatus.setGravity(Gravity.CENTER);
		// The size tracks the screen's smallest width, so it stays the same across rotation.
		mTextStatus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.smallestScreenWidthDp * TEXT_SIZE_PERCENT);
		mTextStatus.setBackgroundResource(R.drawable.status_bg);
		mTextStatus.setGravity(Gravity.CENTER);

		// Converts 10dp to pixels for the current density; at density 2.0 this is 20px.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING, metrics);
		mTextStatus.setPadding(0, padding, 0, padding);

		addView(mTextStatus, params);
		setClipChildren(true);
		// Compatible if the device supports USB host mode or BLE
		mIsCompatible = SystemFeatureHelper.hasUSBHostFeature(getContext()) || SystemFeatureHelper.hasBLEFeature(getContext());

		// Both the banner and this group listen; onClick compares the clicked view's id with the
		// banner's id to choose between the status and waveform dialogs.
		mTextStatus.setOnClickListener(this);
		setOnClickListener(this);
	}

	@Override
	protected void onAttachedToWindow() {
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(getContext().getResources().getString(R.string.action_bluetooth_on));
		iFilter.addAction(getContext().getResources().getString(R.string.action_bluetooth_off));
		iFilter.addAction(getContext().getResources().getString(R.string.action_ble_device_paired));
		iFilter.addAction(getContext().getResources().getString(R.string.action_usb_hardware_error));
		// monitor state of location services
		iFilter.addAction(android.location.LocationManager.PROVIDERS_CHANGED_ACTION);
		// Registration happens on every attach and is undone in onDetachedFromWindow, so
		// broadcasts are only handled while the view is in a window.
		getContext().registerReceiver(mStatusReceiver, iFilter);

		// register for user location permission acceptance broadcasts
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(mLocationPermissionReceiver, new IntentFilter("LOCATION_PERMISSION_GRANTED"));
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		// unregisterReceiver throws IllegalArgumentException for a receiver not registered, so
		// this relies on onAttachedToWindow having run first.
		getContext().unregisterReceiver(mStatusReceiver);
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mLocationPermissionReceiver);
		super.onDetachedFromWindow();
	}

	/**
	 * Registers this view for connection changes and marks the sensor as connecting, so the next
	 * update shows the initiating message once the other checks pass. Passing null only stores
	 * null; unregistering from the old service is done by removeService.
	 */
	public void setService(DalvonoService service) {
		mService = service;
		if (mService != null) {
			mService.setConnectionStateChangeListener(this);

			mIsConnectingSensor = true;
			reset();
		}
	}

	/**
	 * Only drops the service and its listener; flags and banner text stay as they were until the
	 * next update.
	 */
	public void removeService() {
		if (mService != null) {
			mService.setConnectionStateChangeListener(null);
			mService = null;
		}
	}

	/**
	 * If a dialog is showing, its message is refreshed to the new description. Ending a running
	 * slide jumps it to its final y and fires onAnimationEnd, so getY below reads a settled
	 * position; a banner already at y 0 is not animated again.
	 */
	public synchronized void open() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.setMessage(mPopupDescription);
		}
		if (currentAnim != null) {
			currentAnim.end();
		}
		if (mTextStatus.getY() < 0) {
			currentAnim = ObjectAnimator.ofFloat(mTextStatus, "y", mTextStatus.getY(), 0f);
			currentAnim.setDuration(ANIM_DURATION);
			currentAnim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					currentAnim = null;
				}
			});
			currentAnim.start();
		}
	}

	public synchronized void close() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		if (currentAnim != null) {
			currentAnim.end();
		}
		// The closed position is one view height above the top: with a height of 80px the banner
		// slides from 0 to -80. Before layout the height is 0, so a banner at y 0 does not move.
		if (mTextStatus.getY() > -getHeight()) {
			currentAnim = ObjectAnimator.ofFloat(mTextStatus, "y", mTextStatus.getY(), -getHeight());
			currentAnim.setDuration(ANIM_DURATION);
			currentAnim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					currentAnim = null;
				}
			});
			currentAnim.start();
		}
	}

	/**
	 * A finished connection attempt reported by the protocol; the posted update shows its status
	 * once no higher-priority problem applies.
	 */
	@Override
	public void setData(ExceptionBuilder exception) {
		mIsConnectingSensor = false;
		mException = exception;
		postUpdateView();
	}

	@Override
	public void reset() {
		if (mService != null) {
			mIsConnectingSensor = true;
		}
		mHasUsbError = false;
		mHardwareError = false;
		mException = null;

		postUpdateView();
	}

	/**
	 * Acts only on a change of value. reset posts an update, and updateView also runs at once, so
	 * the view updates immediately and then again when the post runs.
	 */
	public void setIsDeviceConnected(boolean isDeviceConnected) {
		if (mIsDeviceConnected != isDeviceConnected) {
			mIsDeviceConnected = isDeviceConnected;

			reset();
			updateView();
		}
	}

	/**
	 * This method determines whether or not the SensorStatusView should be displayed. Depending on if the device is Host Mode compatible/device has an available connection type, this view will display an error
	 * status indicating how to make the proper connection.
	 */
	private void updateView() {
		// Checks run in priority order and the first match sets the text and calls open. With no
		// service, no connection, or a connection that is neither USB nor BLE, the banner keeps
		// its current text and position.
		Resources res = getResources();
		if (!mIsCompatible) {

			// Device is NOT compatible with Host Mode, set the popup dialog
			// content for the onClick event listener

			mTextStatus.setText(res.getString(R.string.popup_incompatible_device_title));
			mPopupTitle = Html.fromHtml(res.getString(R.string.popup_status_title));
			mPopupDescription = Html.fromHtml(res.getString(R.string.popup_incompatible_device_description));

			open();
		} else {

			DalvonoService serviceValue = mService;
			IConnection connection = null;

			if (serviceValue != null) {
				connection = serviceValue.getConnection();
			}

			if (connection != null) {
				//Connected via a USB cable
				if (connection instanceof USBConnection) {
					// USB order: host support, hardware error, no device, no permission, run
					// error, then the common connection message.
					if (!SystemFeatureHelper.hasUSBHostFeature(getContext())) {
						mTextStatus.setText(res.getString(R.string.usb_host_not_supported));
						mPopupTitle = Html.fromHtml(res.getString(R.string.popup_status_title));
						mPopupDescription = Html.fromHtml(res.getString(R.string.popup_usb_host_not_supported));

						open();
					}

					// A USB hardware error was broadcast
					else if (mHardwareError) {
						mTextStatus.setText(res.getString(R.string.hardware_error));
						mPopupTitle = Html.fromHtml(res.getString(R.string.popup_status_title));
						mPopupDescription = Html.fromHtml(res.getString(R.string.popup_hardware_error));

						open();
					}

					// The service has no USB device attached
					else if (mService != null && !mService.hasDevice()) {
						mTextStatus.setText(res.getString(R.string.usb_not_connected));
						mPopupTitle = Html.fromHtml(res.getString(R.string.popup_status_title));
						mPopupDescription = Html.fromHtml(res.getString(R.string.popup_usb_not_connected));

						open();
					}
					// The app has no permission to access the connected USB device
					else if (mService != null && !mService.hasPermission()) {
						mTextStatus.setText(res.getString(R.string.usb_has_no_permission));
						mPopupTitle = Html.fromHtml(res.getString(R.string.popup_status_title));
						mPopupDescription = Html.fromHtml(res.getString(R.string.popup_usb_not_connected));

						open();
					}

					// A run error was reported on the USB connection
					else if (mHasUsbError) {
						mTextStatus.setText(res.getString(R.string.usb_error));
						mPopupTitle = Html.fromHtml(res.getString(R.string.popup_status_title));
						mPopupDescription = Html.fromHtml(res.getString(R.string.popup_usb_error));

						open();
					} else {
						commonConnectionMessage();
					}
				}
				//Connected via BLE
				else if (connection instanceof BluetoothLEConnection) {
					// BLE order: BLE support, adapter enabled, location readiness, pairing,
					// scanning, then the common connection message.
					if (!SystemFeatureHelper.hasBLEFeature(getContext())) {
						mTextStatus.setText(res.getString(R.string.ble_not_supported));
						mPopupTitle = Html.fromHtml(res.getString(R.string.popup_status_title));
						mPopupDescription = Html.fromHtml(res.getString(R.string.popup_ble_not_supported_desc));

						open();
					}else if (mService != null && !mService.getConnection().isEnabled()) {
						mTextStatus.setText(res.getString(R.string.turn_on_bluetooth));
						mPopupTitle = Html.fromHtml(res.getString(R.string.popup_status_title));
						mPopupDescription = Html.fromHtml(res.getString(R.string.popup_turn_on_bluetooth));

						open();
					}else {

						// On Marshmallow and later, while no device is found, both the location
						// permission and enabled location are needed. The outer test ensures at
						// least one is missing, so one of the two inner branches always sets the
						// text before open.
						if (BuildVersionHelper.hasMarshmallow() && mService != null && !mService.hasDevice() && !(LocationServicesActivity.isLocationPermissionGranted(getContext())
								&& LocationServicesActivity.isLocationEnabled(getContext()))) {
							if (!LocationServicesActivity.isLocationPermissionGranted(getContext())) {
								mTextStatus.setText(res.getString(R.string.turn_on_app_location_permission));
								mPopupTitle = Html.fromHtml(res.getString(R.string.popup_status_title));
								mPopupDescription = Html.fromHtml(res.getString(R.string.turn_on_app_location_permission));
							} else if (!LocationServicesActivity.isLocationEnabled(getContext())) {
								mTextStatus.setText(res.getString(R.string.enable_device_location_settings));
								mPopupTitle = Html.fromHtml(res.getString(R.string.popup_status_title));
								mPopupDescription = Html.fromHtml(res.getString(R.string.enable_device_location_settings));
							}

							open();
						} else if (mService != null && !mService.getConnection().hasPairedDevice()) {
							mTextStatus.setText(res.getString(R.string.tap_to_pair));
							mPopupTitle = Html.fromHtml(res.getString(R.string.popup_status_title));
							mPopupDescription = Html.fromHtml(res.getString(R.string.popup_device_not_paired));

							open();
						} else if (mService != null && !mService.hasDevice()) {
							mTextStatus.setText(res.getString(R.string.scanning_paired_modue));
							mPopupTitle = Html.fromHtml(res.getString(R.string.popup_status_title));
							mPopupDescription = Html.fromHtml(res.getString(R.string.popup_scanning_ble));

							open();
						} else {
							commonConnectionMessage();
						}

					}
				}

			}
		}

	}

	/**
	 * A pending connection attempt outranks any exception. With neither, nothing changes. An
	 * exception with an empty status hides the banner, and any other status is shown as HTML with
	 * its own title and description.
	 */
	public void commonConnectionMessage() {
		Resources res = getResources();
		if (mIsConnectingSensor) {
			mTextStatus.setText(res.getString(R.string.initiating_usb));
			mPopupTitle = Html.fromHtml(res.getString(R.string.popup_status_title));
			mPopupDescription = Html.fromHtml(res.getString(R.string.popup_initiating_usb));

			open();
		} else if (mException != null) {
			// an empty status hides this view
			if (mException.getStatus().equals("")) {
				mTextStatus.setText("");
				close();
			}

			else {
				mTextStatus.setText(Html.fromHtml(mException.getStatus()));
				mPopupTitle = Html.fromHtml(mException.getTitle());
				mPopupDescription = Html.fromHtml(mException.getDescription());

				open();
			}
		}

	}

	/**
	 * Re-evaluates after a resize so close uses the new height for the hidden offset.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateView();
	}

	/**
	 * Callbacks and broadcasts update through this post, which defers updateView to the shared
	 * Handler's thread instead of the caller's.
	 */
	public void postUpdateView() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				updateView();
			}
		});
	}

	@Override
	public void onRunError(Exception ex) {
		mHasUsbError = true;
		postUpdateView();
	}

	@Override
	public void onNewDataSet() {
		if (mHasUsbError) {
			mHasUsbError = false;
			postUpdateView();
		}
	}

	/**
	 * The banner gets the exact parent width and at most the parent height. super.onMeasure then
	 * sizes this group from the specs, not from the banner's height.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Select parent's size for TOP View
		int height = MeasureSpec.getSize(heightMeasureSpec);
		{
			int width = MeasureSpec.getSize(widthMeasureSpec);

			int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
			mTextStatus.measure(childWidthSpec, childHeightSpec);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * A banner tap dismisses the previous dialog, then acts on the first matching case:
	 * incompatible device, attached device without permission, Bluetooth disabled, location not
	 * ready on Marshmallow and later, no paired BLE device, or else a dialog showing the current
	 * description. Any other click shows a fixed waveform dialog that is not kept in mDialog, so
	 * close does not dismiss it.
	 */
	@Override
	public void onClick(View v) {
		Context context = getContext();
		Resources res = context.getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		if (v.getId() == mTextStatus.getId()) {
			if (mDialog != null) {
				mDialog.dismiss();
			}

			if (!mIsCompatible) {
				builder.setMessage(mPopupDescription);
				builder.setNeutralButton(res.getString(R.string.dismiss), null);

				mDialog = builder.create();
				mDialog.setOnDismissListener(this);
				mDialog.show();
			}
			// Device attached but access not yet permitted
			else if (mService != null && mService.hasDevice() && !mService.hasPermission()) {
				mService.requestDevicePermission();
			} else if (SystemFeatureHelper.hasBLEFeature(getContext()) && mService != null && mService.getConnection() != null && !mService.getConnection().isEnabled()) {
				Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				context.startActivity(intent);
			} else if (BuildVersionHelper.hasMarshmallow() && !(LocationServicesActivity.isLocationPermissionGranted(getContext()) && LocationServicesActivity.isLocationEnabled(getContext()))) {
				Intent intent = new Intent(context, LocationServicesActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(intent);
			} else if (SystemFeatureHelper.hasBLEFeature(getContext()) && mService != null && mService.getConnection() != null && mService.getConnection().isEnabled() && !mService.getConnection().hasPairedDevice()) {
				Intent intent = new Intent(context, BLEPairingActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(intent);
			} else {

				builder.setMessage(mPopupDescription);
				builder.setNeutralButton(res.getString(R.string.dismiss), null);

				mDialog = builder.create();
				mDialog.setOnDismissListener(this);
				mDialog.show();
			}
		} else {
			builder.setTitle(Html.fromHtml(res.getString(R.string.popup_waveform_title))).setMessage(Html.fromHtml(res.getString(R.string.popup_waveform_desc)));
			builder.setNeutralButton(res.getString(R.string.dismiss), null);
			builder.create().show();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// A dismissed earlier dialog leaves the reference to a newer one.
		if (dialog == mDialog) {
			mDialog = null;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The banner spans the full width at the top with its measured height. The slides change
		// its translation, not these bounds, so a relayout keeps it open or hidden.
		mTextStatus.layout(0, 0, r - l, mTextStatus.getMeasuredHeight());
	}

	/**
	 * Bluetooth on and off, device paired and location provider changes only trigger a fresh
	 * update, since updateView reads those states directly. The hardware-error action also sets a
	 * flag that stays until reset.
	 */
	private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(context.getResources().getString(R.string.action_bluetooth_on)) || action.equals(context.getResources().getString(R.string.action_bluetooth_off))
					|| action.equals(context.getResources().getString(R.string.action_ble_device_paired))) {
				postUpdateView();
			} else if (action.equals(context.getResources().getString(R.string.action_usb_hardware_error))) {
				mHardwareError = true;
				postUpdateView();
			} else if (action.equals(android.location.LocationManager.PROVIDERS_CHANGED_ACTION)) {
				postUpdateView();
			}
		}
	};

	/**
	 * Any permission-granted broadcast triggers an update, so the location prompt can disappear
	 * without other events.
	 */
	private final BroadcastReceiver mLocationPermissionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			postUpdateView();
		}
	};

	/**
	 * Forwards to setIsDeviceConnected, which ignores repeats of the current value.
	 */
	@Override
	public void onIsDeviceConnected(boolean isConnected) {
		setIsDeviceConnected(isConnected);
	}

	/**
	 * A changed connection clears all error state; the next update starts again from the
	 * connecting message when a service is set.
	 */
	@Override
	public void onConnectionChanged() {
		reset();
	}

}
