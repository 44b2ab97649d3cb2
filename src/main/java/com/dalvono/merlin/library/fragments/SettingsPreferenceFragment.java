/*
 * Shows and edits two settings: the sensor mode, stored as the string "wired" or "wireless" under
 * pref_sensor_mode, and the paired wireless device, stored as a long id under pref_paired_device,
 * where 0 means none. The click handlers only write these values. The registered change listener
 * then updates the summaries, enables or disables the paired-device entry and closes a stale mode
 * dialog, so the screen follows writes from any source. onCreate binds to DalvonoService, and once
 * bound the fragment receives connection reports that decide whether the mode chooser opens and
 * which open dialog to close. onDestroy undoes both the listener registration and the binding.
 */
package com.dalvono.merlin.library.fragments;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.dalvono.harrier.library.classes.DalvonoService;
import com.dalvono.harrier.library.classes.SystemFeatureHelper;
import com.dalvono.merlin.library.R;
import com.dalvono.merlin.library.activities.BLEPairingActivity;
import com.dalvono.merlin.library.activities.LocationServicesActivity;
import com.dalvono.merlin.library.preference.SimplePreference;
import com.dalvono.merlin.library.utility.BuildVersionHelper;

/**
 * Settings screen for the sensor mode (wired or wireless) and the paired wireless device. It
 * follows preference changes and the device connection state reported by DalvonoService.
 */
public class SettingsPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, DalvonoService.DeviceListener
{
	/**
	 * Shown while a device is connected to say the mode can't switch; kept so onIsDeviceConnected
	 * can close it once the device disconnects.
	 */
	private AlertDialog mModeSwitchAlert;
	/**
	 * The single-choice mode dialog, kept so that a device connecting or an outside change to the
	 * mode can close it.
	 */
	private AlertDialog mSensorModeDialog;
	private String[] mSensorModeListArray;
	
	/**
	 * Index into mSensorModeListArray, 0 for wired and 1 for wireless, and -1 until a stored mode
	 * is read; it also sets the preselected row of the mode dialog.
	 */
	private int mCurrentMode = -1;
	
	public static final String KEY_CURRENT_MODE_ON = "pref_current_mode_on";
	public static final String KEY_PAIRED_DEVICE_ON = "pref_paired_device_on";
	
	private DalvonoService mService;
	
	private SimplePreference mSensorModePreference;
	private SimplePreference mPairedDevicePreference;
	
	/**
	 * Becomes true only after onServiceConnected has registered this fragment as a device
	 * listener; until then clicks on the mode entry do nothing.
	 */
	private boolean mBound;
	/**
	 * Last connection state reported by the service; false until the first report arrives.
	 */
	private boolean mIsDeviceConnected;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.settings_preference);
		mSensorModeListArray = getResources().getStringArray(R.array.sensorModeListArray);
		
		mSensorModePreference = (SimplePreference)findPreference(KEY_CURRENT_MODE_ON);
		mPairedDevicePreference = (SimplePreference)findPreference(KEY_PAIRED_DEVICE_ON);
		// Starts disabled and is enabled only when the stored mode is wireless.
		mPairedDevicePreference.setEnabled(false);
		
		// If a device has neither the USB Host feature nor the BLE feature, the sensor mode can't be changed.
		if(!SystemFeatureHelper.hasUSBHostFeature(getActivity()) && !SystemFeatureHelper.hasBLEFeature(getActivity()))
		{
			mSensorModePreference.setEnabled(false);
		}
		
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Registered here and unregistered in onDestroy, so later writes to these keys from any
		// source update this screen.
		sharedPref.registerOnSharedPreferenceChangeListener(this);
		
		// Setup paired devices here
		long deviceId = sharedPref.getLong("pref_paired_device", 0);
	
		// 0 is the no-device value; a stored id of 42 shows as the module name string followed by
		// " 42".
		if(deviceId == 0)
			mPairedDevicePreference.setSummary(R.string.pref_paired_device_summary);
		else
			mPairedDevicePreference.setSummary(getResources().getString(R.string.talon_module_info_name) + " " + deviceId);
			
		// Set up a OnPreferenceClick listener for a wireless (un)pair device
		mPairedDevicePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// BLE support is checked first, so without it the entry only explains why,
				// whatever device is stored.
				if(!SystemFeatureHelper.hasBLEFeature(getActivity()))
				{
					// show dialog indicating BLE isn't supported
					AlertDialog bleNotSupportedAlert = new AlertDialog.Builder(getActivity())
						.setTitle(R.string.popup_ble_not_supported_title)
						.setMessage(R.string.popup_ble_not_supported_desc)
						.setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dis, int which) { }
						}).create();
					
					bleNotSupportedAlert.show();
				}
				else if(sharedPref.getLong("pref_paired_device", 0) != 0)
				{
					// show forget device dialog
					AlertDialog forgetDeviceAlert = new AlertDialog.Builder(getActivity())
						.setMessage(R.string.forget_device)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dis, int which)
							{
								// commit writes synchronously and fires onSharedPreferenceChanged,
								// which resets the summary to the unpaired text.
								SharedPreferences.Editor editor = sharedPref.edit();
								editor.putLong("pref_paired_device", 0);
						        editor.commit();
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dis, int which) { }
						}).create();
					
					forgetDeviceAlert.show();
				}
				else
				{
					// With no device stored, pairing needs Bluetooth on and, on Marshmallow and
					// later, location permission and location services; each click opens only the
					// first missing step, so reaching BLEPairingActivity may take several clicks.
					BluetoothAdapter bluetoothAdapter = ((BluetoothManager)getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

					if(bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
					{
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivity(enableBtIntent);
					}
					else if(BuildVersionHelper.hasMarshmallow() && (!LocationServicesActivity.isLocationPermissionGranted(getActivity())
							|| !LocationServicesActivity.isLocationEnabled(getActivity())))
					{
						Intent locationServicesIntent = new Intent(getActivity(), LocationServicesActivity.class);
						// SINGLE_TOP reuses the activity if it is already on top instead of
						// stacking another copy.
						locationServicesIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(locationServicesIntent);
					}
					else
					{
						Intent intent = new Intent(getActivity(), BLEPairingActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
				}
				
				return true;
			}
		});
		
		// See if key exists in the map and if it does, get the corresponding name of the current mode
		if(sharedPref.contains("pref_sensor_mode"))
		{
			// The key exists here, so the "wired" default is never used; a stored "wireless" also
			// enables the paired-device entry, and without the key the summary and mCurrentMode
			// keep their initial values.
			if(sharedPref.getString("pref_sensor_mode", "wired").equals("wired"))
				mCurrentMode = 0;
			else if(sharedPref.getString("pref_sensor_mode", "wired").equals("wireless"))
			{
				mCurrentMode = 1;
				mPairedDevicePreference.setEnabled(true);
			}
			
			mSensorModePreference.setSummary(mSensorModeListArray[mCurrentMode]);
		}
		
		mSensorModePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Clicks are ignored until the service is bound, since the connection state comes
				// from it.
				if(mBound)
				{
					// Switching while a device is connected is refused; this alert is closed by
					// onIsDeviceConnected when the device disconnects.
					if(mIsDeviceConnected)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
							.setMessage(R.string.popup_disconnect_to_switch)
							.setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									mModeSwitchAlert = null;
								}
							});
						
						mModeSwitchAlert = builder.create();
						mModeSwitchAlert.show();
					}
					else
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
							.setTitle(R.string.choose_sensor_mode)
							.setSingleChoiceItems(R.array.sensorModeListArray, mCurrentMode, new DialogInterface.OnClickListener()
							{
								// Tapping a row only moves the check; the choice is read when OK
								// is pressed.
								@Override
								public void onClick(DialogInterface dialog, int which) { }
							})
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// Reads the checked row from the dialog's own list, for
									// example 1 when wireless is selected.
									int checkedItem = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
									
									// Only a real change is written; the commit triggers
									// onSharedPreferenceChanged, which updates the summary and the
									// paired-device entry.
									if(mCurrentMode != checkedItem)
									{
										mCurrentMode = checkedItem;
										
										if(mCurrentMode == 0)
										{
											// set shared pref name
											SharedPreferences.Editor editor = sharedPref.edit();
											editor.putString("pref_sensor_mode", "wired");
											editor.commit();
										}
										else if(mCurrentMode == 1)
										{
											// set shared pref name
											SharedPreferences.Editor editor = sharedPref.edit();
											editor.putString("pref_sensor_mode", "wireless");
											editor.commit();
										}
									}
								}
							})
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									mSensorModeDialog = null;
								}
							});
						
						mSensorModeDialog = builder.create();
						mSensorModeDialog.show();
					}
				}
				
				return true;
			}
		});

		// Bind service
		Intent intent = new Intent(getActivity(), DalvonoService.class);
		// BIND_AUTO_CREATE creates the service if needed; listener registration waits for
		// onServiceConnected.
		getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onDestroy()
	{
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
		
		// Listener removal needs mService, which is null unless bound.
		if(mBound)
		{
			removeServiceListeners();
		    mService = null;
		}
		getActivity().unbindService(mConnection);
		
		super.onDestroy();
	}
	
	/**
	 * Stores the flag read by the mode click handler and closes whichever dialog the new state
	 * makes stale: the chooser when a device connects, the refusal alert when it disconnects.
	 */
	@Override
	public void onIsDeviceConnected(boolean isConnected)
	{
		mIsDeviceConnected = isConnected;
		
		if(isConnected)
		{
			// Dismiss dialog if there is one
			if(mSensorModeDialog != null && mSensorModeDialog.isShowing())
			{
				mSensorModeDialog.dismiss();
				mSensorModeDialog = null;
			}
		}
		else
		{
			// Dismiss dialog if there is one
			if(mModeSwitchAlert != null && mModeSwitchAlert.isShowing())
			{
				mModeSwitchAlert.dismiss();
				mModeSwitchAlert = null;
			}
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Update wired/wireless preferences here
		if("pref_sensor_mode".equals(key))
		{
			// Dismiss dialog if there is one
			if(mSensorModeDialog != null && mSensorModeDialog.isShowing())
			{
				mSensorModeDialog.dismiss();
				mSensorModeDialog = null;
			}
			
			// Get the corresponding name of the current mode
			if(sharedPreferences.getString("pref_sensor_mode", "wired").equals("wired"))
			{
				mCurrentMode = 0;
				mPairedDevicePreference.setEnabled(false);
			}
			else if(sharedPreferences.getString("pref_sensor_mode", "wired").equals("wireless"))
			{
				mCurrentMode = 1;
				mPairedDevicePreference.setEnabled(true);
			}
			
			mSensorModePreference.setSummary(mSensorModeListArray[mCurrentMode]);
		}
		else if("pref_paired_device".equals(key))
		{
			// Same rule as in onCreate: 0 shows the unpaired summary, any other id shows the
			// module name and the id.
			long deviceId = sharedPreferences.getLong("pref_paired_device", 0);
			
			if(deviceId == 0)
				mPairedDevicePreference.setSummary(R.string.pref_paired_device_summary);
			else
				mPairedDevicePreference.setSummary(getResources().getString(R.string.talon_module_info_name) + " " + deviceId);
		}
	}
	
	/*
	 * Utility methods
	 */
	
	private void addServiceListeners()
	{
		// Needs mService to be set; it is called only from onServiceConnected.
		mService.addDeviceListener(this);
	}

	private void removeServiceListeners()
	{
		mService.removeDeviceListener(this);
	}
	
	/**
	 * Ties binding to listener registration: connecting sets mService, registers the listener and
	 * only then sets mBound.
	 */
	private ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service)
		{
			// This cast holds only for a binder returned by DalvonoService in this process.
			DalvonoService.LocalBinder binder = (DalvonoService.LocalBinder)service;
			mService = binder.getService();
			addServiceListeners();

			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			mService = null;
			// Leaves the listener registered. With mBound false, onDestroy skips the removal but
			// still unbinds.
			mBound = false;
		}
	};
}
