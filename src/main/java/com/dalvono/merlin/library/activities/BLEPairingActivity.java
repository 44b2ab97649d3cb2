/*
 * Lists nearby Bluetooth LE sensors found during a timed scan, and saves the one the user taps as
 * the paired device. Each scan result passes through a name-prefix filter and a set of seen
 * addresses. Its scan record is then parsed for a serial number, and the entry is added to the
 * adapter's list on the UI thread. onStart begins the scan, and a delayed handler task stops it
 * after SCAN_PERIOD and shows the refresh button. onStop cancels that task, stops scanning and
 * finishes. Between onResume and onPause a receiver closes the screen on the bluetooth-off or
 * USB-attached actions.
 */
package com.dalvono.merlin.library.activities;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalvono.harrier.library.classes.ScanRecordParser;
import com.dalvono.merlin.library.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BLEPairingActivity extends ListActivity {

    /**
     * Delay, in milliseconds, before the posted task ends a scan.
     */
    private static final long SCAN_PERIOD = 30000; // 30 seconds

    private BluetoothAdapter mBluetoothAdapter;
    private ArrayAdapter<String> mLeDeviceListAdapter;
    private ArrayList<String> mLeDeviceList;
    private ProgressBar mProgressCircle;
    /**
     * Addresses already seen in the current scan. add returns false for a repeat, so each device
     * is parsed and listed at most once until refresh clears the set.
     */
    private HashSet<String> mLeDevicesScanned;
    /**
     * Marks a scan as running. The timeout task and the explicit stop both check it, so stopLeScan
     * is issued only while a scan is marked active.
     */
    private boolean mScanning = false;
    private Handler mHandler = new Handler();
    private ImageButton mRefreshScan;

    // Device scan callback
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public synchronized void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            final String name = device.getName();
            // Unnamed or non-matching devices return before their address is recorded, so they are
            // checked again on every later report.
            if ((name == null) || !name.startsWith(getResources().getString(R.string.mightysat_scan_name))) {
                return;
            }

            if (mLeDevicesScanned.add(device.getAddress())) {
                Log.d("TAG", String.format("Device found with name = %s, address = %s", device.getName(), device.getAddress()));

                final ScanRecordParser scanRecordParser = new ScanRecordParser(BLEPairingActivity.this, scanRecord);
                scanRecordParser.parse();
                if(scanRecordParser.hasFoundSupportedDevice()) {
                    final long srnum = scanRecordParser.getSerialNumber();

                    // Only positive serial numbers are listed; a zero or negative result is
                    // dropped, but its address stays in the set.
                    if(srnum > 0) {
                        add(srnum);
                    }
                }
            }
        }
    };

    private final BroadcastReceiver mBLEPairingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(getResources().getString(R.string.action_bluetooth_off))
                    || action.equals(getResources().getString(R.string.action_usb_attached))) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_blepairing);

        mProgressCircle = (ProgressBar) findViewById(R.id.scanning_progress);
        mRefreshScan = (ImageButton) findViewById(R.id.refresh_scan);
        mRefreshScan.setVisibility(View.GONE);

        mRefreshScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the seen addresses lets devices found in the last scan be parsed and
                // listed again.
                mLeDevicesScanned.clear();
                mLeDeviceList.clear();
                mLeDeviceListAdapter.notifyDataSetChanged();
                mProgressCircle.setVisibility(View.VISIBLE);
                mRefreshScan.setVisibility(View.GONE);
                // Starts a fresh scan with its own timeout task.
                scanLeDevice(true);
            }
        });

        Button okButton = (Button) findViewById(R.id.dismiss_scanning);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // These collections exist before onStart starts any scan, so the callback and the refresh
        // button never see them unset.
        mLeDevicesScanned = new HashSet<>();
        mLeDeviceList = new ArrayList<>();
        mLeDeviceListAdapter = new ArrayAdapter<>(this, R.layout.listitem_device,R.id.device_name, mLeDeviceList);
        setListAdapter(mLeDeviceListAdapter);

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if(bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Closes the screen when there is no adapter or Bluetooth is off. scanLeDevice still
        // checks the adapter before every start or stop call.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getResources().getString(R.string.action_bluetooth_off));
        intentFilter.addAction(getResources().getString(R.string.action_usb_attached));
        // Registered here and unregistered in onPause, so the receiver is live only while the
        // screen is in the foreground.
        registerReceiver(mBLEPairingReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mBLEPairingReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();

        scanLeDevice(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the pending timeout task so it cannot run and change views after the screen stops.
        mHandler.removeCallbacksAndMessages(null);

        scanLeDevice(false);
        // Leaving the screen always closes it, so the next visit begins a new scan.
        finish();
    }

    /**
     * With true, it posts the timeout task and then starts scanning. With false, it stops only if
     * a scan is marked running.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mScanning) {
                        mScanning = false;
                        if(isBluetoothAdapterEnabled()) {
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        }
                        mProgressCircle.setVisibility(View.GONE);
                        mRefreshScan.setVisibility(View.VISIBLE);
                    }
                }
            }, SCAN_PERIOD);
            // Set even when the adapter is off, so the timeout task still hides the progress
            // circle and shows refresh.
            mScanning = true;
            if(isBluetoothAdapterEnabled()) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        } else {
            if(mScanning) {
                mScanning = false;
                if(isBluetoothAdapterEnabled()) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }
        }
    }

    private boolean isBluetoothAdapterEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Items read as the module name, a space and the serial number, as built in add.
        final String device = mLeDeviceListAdapter.getItem(position);
        if (device == null) {
            return;
        }

        // Clearing the flag first means the pending timeout task will find nothing to stop and
        // will leave the views alone.
        mScanning = false;
        if(isBluetoothAdapterEnabled()) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }

        // match ONLY the number. look for one or more occurrence of a number '\\d+'
        Pattern p = Pattern.compile("-?\\d+");
        Matcher m = p.matcher(device);

        // Every run of digits, with an optional leading hyphen, is stored in turn under the same
        // key, so the last match wins. For "Sensor2 12345", 2 is saved and then 12345; a toast is
        // shown for each match.
        while (m.find()) {
            final SharedPreferences.Editor mSettings =
                    PreferenceManager.getDefaultSharedPreferences(this).edit();
            
            mSettings.putLong("pref_paired_device", Long.parseLong(m.group()));
            // commit writes synchronously, so the value is stored before finish closes the screen.
            mSettings.commit();

            Toast.makeText(this, R.string.device_saved, Toast.LENGTH_SHORT).show();
        }

        finish();
    }

    // Add MightySat sensor
    private void add(final long srnumber) {
        // The list and its adapter are changed only on the UI thread, so the scan callback posts
        // the change there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addDevice(getResources().getString(R.string.talon_module_info_name) + " " + srnumber);
            }
        });
    }

    private void addDevice(String device) {
        // mLeDeviceList is the adapter's backing list, so notifying the adapter redraws the new
        // row.
        mLeDeviceList.add(device);
        mLeDeviceListAdapter.notifyDataSetChanged();
    }
}
