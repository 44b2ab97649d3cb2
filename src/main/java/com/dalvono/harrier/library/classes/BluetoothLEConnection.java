package com.dalvono.harrier.library.classes;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.dalvono.merlin.library.R;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.UUID;

/**
 * Scans for a device whose advertised serial number equals the "pref_paired_device" preference and
 * connects to it over GATT. It then turns on notifications for the incoming characteristic and
 * passes received values to the NewDataListener. It also reacts to adapter on/off broadcasts and
 * to changes of the paired-device preference.
 */
public class BluetoothLEConnection implements IConnection, SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG = BluetoothLEConnection.class.getSimpleName();
    /**
     * These action strings are null until an instance is built, and each new instance sets them
     * again from its context's resources.
     */
    public static String BLUETOOTH_ON;
    public static String BLUETOOTH_OFF;
    public static String BLUETOOTH_LE_CONNECTED;
    public static String BLUETOOTH_LE_DISCONNECTED;
    public static String BLE_DEVICE_PAIRED;
    public final static String KEY_PREF_LAST_CONNECTED_MIGHTYSAT = "pref_last_connected_mightysat";
    public static final int CONNECTION_CLOSE_DELAY = 100;

    private static final UUID UUID_Service = UUID
            .fromString("54c21000-a720-4b4f-11e4-9fe20002a5d5");
    private static final UUID UUID_Outgoing = UUID
            .fromString("54c21001-a720-4b4f-11e4-9fe20002a5d5");
    private static final UUID UUID_Incoming = UUID
            .fromString("54c21002-a720-4b4f-11e4-9fe20002a5d5");
    private static final int SAMPLING_INTERVAL = 32;

    /**
     * Standard Client Characteristic Configuration descriptor (0x2902), written to make the device
     * send notifications.
     */
    private final UUID UUID_UPDATE_NOTIFICATION_DESCRIPTOR_CHARACTERISTIC = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Context mContext;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private HashSet<String> mLeDevicesScanned;
    private BluetoothGatt mBluetoothGatt;
    private MyLeScanCallback mLeScanCallback;
    private MyBluetoothGattCallback mGattCallback;
    private boolean mBluetoothEnabled;
    private boolean mScanning;
    private boolean mIsConnecting;
    private boolean mConnected;
    private boolean mHasPairedDevice;
    private NewDataListener mListener;
    private BluetoothGattCharacteristic mOutgoingCharacteristic;
    private boolean mIsBLESupported;
    private long mSerialNumber = 0;
    private static final int BLE_SCAN_RETRY_DELAY = 100;
    private int numScanRetries = 0;
    private static final int MAX_NUM_SCAN_RETRIES = 5;
    private int numDiscoverServicesRetries = 0;
    private static final int MAX_NUM_DISCOVER_SERVICE_RETRIES = 10;
    private static final int DISCOVER_SERVICES_RETRY_DELAY = 100;
    private boolean mAppInBackground;

    /**
     * Constructor
     */
    public BluetoothLEConnection(Context context) {
        mContext = context;

        // initialize broadcast receiver strings
        BLUETOOTH_ON = mContext.getResources().getString(R.string.action_bluetooth_on);
        BLUETOOTH_OFF = mContext.getResources().getString(R.string.action_bluetooth_off);
        BLUETOOTH_LE_CONNECTED = mContext.getResources().getString(
                R.string.action_bluetooth_le_connected);
        BLUETOOTH_LE_DISCONNECTED = mContext.getResources().getString(
                R.string.action_bluetooth_le_disconnected);
        BLE_DEVICE_PAIRED = mContext.getResources().getString(R.string.action_ble_device_paired);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver is registered even when BLE is unsupported, so unregisterIntentFilter() is
        // needed in every case.
        mContext.registerReceiver(mBLEReceiver, intentFilter);

        mIsBLESupported = SystemFeatureHelper.hasBLEFeature(context);

        // Without BLE the callbacks, adapter and scanned set stay null; start() and stop() return
        // early on the same flag.
        if (!mIsBLESupported) {
            return;
        }

        mLeScanCallback = new MyLeScanCallback();
        mGattCallback = new MyBluetoothGattCallback();
        mBluetoothManager = (BluetoothManager) mContext
                .getSystemService(Context.BLUETOOTH_SERVICE);

        if (mBluetoothManager != null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }

        mLeDevicesScanned = new HashSet<String>();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        // Throughout this class a stored serial of 0 means no paired device.
        if (sharedPrefs.getLong("pref_paired_device", 0) == 0)
            mHasPairedDevice = false;
        else
            mHasPairedDevice = true;

        // Scanning may begin before any listener has been set.
        start();
    }

    @Override
    public void setBaudRate(int baudRate) {

    }

    /**
     * Register the App
     *
     * @param listener - the {@link NewDataListener}
     */
    @Override
    public void setNewDataListener(NewDataListener listener) {
        mListener = listener;
    }

    @Override
    public void requestDevicePermission() {

    }

    @Override
    public boolean deviceHasPermission() {
        return true;
    }

    @Override
    public IOException open() {
        return null;
    }

    /**
     * Starts the ongoing search for potential devices to pair.
     */
    @Override
    synchronized public void start() {
        if (!mIsBLESupported) {
            return;
        }

        if (isBluetoothAdapterEnabled()) {
            mBluetoothEnabled = true;
        } else {

            mBluetoothEnabled = false;
            return;
        }

        if (mHasPairedDevice && !mConnected) {
            // start scanning
            // once a new device has been found,
            // scanning will stop and
            // BLE will be connected to device
            // try every 100 ms for up to 5 retries
            mLeDevicesScanned.clear();
            // Forgetting earlier addresses lets devices seen in a previous scan be parsed again.
            mScanning = mBluetoothAdapter.startLeScan(mLeScanCallback);

            if (!mScanning && numScanRetries < MAX_NUM_SCAN_RETRIES) {
                numScanRetries++;
                // Stop the devices scan
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                // new Handler() binds to the calling thread's Looper, so start() must run on a
                // thread that has one.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        start();
                    }
                }, BLE_SCAN_RETRY_DELAY);
            } else if (!mScanning) {
                numScanRetries = 0;
                stop();

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, R.string.cannot_connect_restart_bluetooth,
                                Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                numScanRetries = 0;
            }
        }
    }

    /**
     * Attaches the protocol to this connection, initializes it and starts
     * discovering the GATT services.
     */
    @Override
    public void start(IProtocol protocol) {
        protocol.setConnection(this);
        protocol.initialize();
        discoverGattServices();
    }

    /**
     * Does nothing while no GATT object exists. A refused discovery is retried every 100 ms up to
     * 10 times, so at most 11 attempts; after that the connection is stopped and a toast is shown.
     */
    private void discoverGattServices() {
        if (mBluetoothGatt != null) {
            boolean discoveryStarted = mBluetoothGatt.discoverServices();
            if (!discoveryStarted && numDiscoverServicesRetries < MAX_NUM_DISCOVER_SERVICE_RETRIES) {
                numDiscoverServicesRetries++;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        discoverGattServices();
                    }
                }, DISCOVER_SERVICES_RETRY_DELAY);
            } else if (!discoveryStarted) {
                numDiscoverServicesRetries = 0;
                stop();

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, R.string.cannot_connect_restart_bluetooth,
                                Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                numDiscoverServicesRetries = 0;
            }
        }
    }

    /**
     * Stops the search for a paired device.
     */
    @Override
    synchronized public void stop() {
        if (!mIsBLESupported) {
            return;
        }

        if (mScanning) {
            if (isBluetoothAdapterEnabled()) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            mScanning = false;
        }

        disconnect();
    }

    /**
     * Connect to the given device (ex from {@link MyLeScanCallback}
     *
     * @param device the {@link BluetoothDevice} in range.
     */
    private void connect(final BluetoothDevice device) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);

                if (mBluetoothGatt != null) {
                    refreshDeviceCache(mBluetoothGatt);
                }
            }
        });
    }

    /**
     * Disconnect if currently connected and close the connection.
     */
    private void disconnect() {
        // A disconnect request is sent only while connected, but the close is scheduled in every
        // case.
        if (mConnected) {
            if (mBluetoothGatt != null)
                mBluetoothGatt.disconnect();
        }

        close();
    }

    /**
     * Close the connection.
     */
    @Override
    synchronized public void close() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                }

                mConnected = false;
                mIsConnecting = false;
                mBluetoothGatt = null;
            }
        }, CONNECTION_CLOSE_DELAY);
    }

    /**
     * Checks to see if the Bluetooth Adapter is both available and enabled.
     *
     * @return True if available (not null) and enabled.
     */
    private boolean isBluetoothAdapterEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * Method refreshes the device cache so when services are scaned,
     * they reflect any changes in services and characteristics.
     *
     * @param gatt BluetoothGatt object to refresh
     */
    private void refreshDeviceCache(BluetoothGatt gatt) {
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                refresh.invoke(gatt);
            }
        } catch (Exception e) {
            Log.e(TAG, "An exception occured while refreshing device.");
        }
    }

    /**
     * Perform a write
     *
     * @param data   - the data to write
     * @param length - length of data to write
     * @return - true if the write was initiated
     */
    @Override
    public boolean write(byte[] data, int length) {
        boolean success = false;
        if (mOutgoingCharacteristic != null && mBluetoothGatt != null) {
            mOutgoingCharacteristic.setValue(data);

            success = mBluetoothGatt.writeCharacteristic(mOutgoingCharacteristic);
        }

        return success;
    }

    /**
     * Returns if the adapter is enabled or not.
     *
     * @return true if enabled, false if disabled
     */
    @Override
    public boolean isEnabled() {
        // A cached flag set by start() and by the adapter broadcasts, not read from the adapter.
        return mBluetoothEnabled;
    }

    /**
     * Has a connected device
     */
    @Override
    public boolean hasDevice() {
        return mConnected;
    }

    @Override
    public boolean hasPairedDevice() {
        return mHasPairedDevice;
    }

    @Override
    public boolean isRunningOrPending() {
        // mIsConnecting is true from a scan match until the first connection state change.
        return mScanning || mIsConnecting || mConnected;
    }

    @Override
    public int getSamplingInterval() {
        return SAMPLING_INTERVAL;
    }

    /**
     * Returns the paired Mightysats serial number
     */
    @Override
    public long getSerialNumber() {
        // 0 until a matching device is found, and 0 again after a disconnect.
        return mSerialNumber;
    }

    /**
     * Balances the constructor's registrations. A second call makes unregisterReceiver throw
     * IllegalArgumentException.
     */
    @Override
    public void unregisterIntentFilter() {
        // unregister preference listener
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);

        mContext.unregisterReceiver(mBLEReceiver);
    }

    /**
     * Only scanning stops and a live connection is kept. Scanning is not restarted when
     * inBackground becomes false.
     */
    public void setAppInBackground(boolean inBackground) {
        mAppInBackground = inBackground;

        if (mAppInBackground && mScanning) {
            if (isBluetoothAdapterEnabled()) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            mScanning = false;
        }
    }

    /**
     * Class for scanning for devices.
     */
    private class MyLeScanCallback implements BluetoothAdapter.LeScanCallback {

        /**
         * Method that is called when an in range {@link BluetoothDevice} is scanned.
         */
        @Override
        public synchronized void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

            // Only devices whose scan name starts with the Mightysat scan name are
            // considered, so do not bother parsing the advertisement data of others
            String scanName = device.getName();
            if (scanName == null || !scanName.startsWith(mContext.getResources().getString(R.string.mightysat_scan_name)))
                return;

            // if the device has already been scanned and will subsequently not
            // be parsed, why parse it?
            if (!mLeDevicesScanned.add(device.getAddress())) {
                return;
            }

            if (!mIsConnecting) {
                // parse the record
                ScanRecordParser parser = new ScanRecordParser(mContext, scanRecord);
                parser.parse();

                if (!parser.hasFoundSupportedDevice())
                    return;

                // connect to the devices that has a serial number that matches
                // the paired device
                if (!mConnected) {
                    SharedPreferences sharedPrefs = PreferenceManager
                            .getDefaultSharedPreferences(mContext);

                    long serialNbr = sharedPrefs.getLong("pref_paired_device", 0);

                    // Requiring a serial above 0 keeps an unparsed serial from matching the 0 of
                    // an unset preference.
                    if (parser.getSerialNumber() > 0
                            && parser.getSerialNumber() == serialNbr) {
                        // Stop scanning when we've found one we want to connect
                        if (mScanning) {
                            if (isBluetoothAdapterEnabled()) {
                                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                            }
                            mScanning = false;
                        }

                        // If we aren't currently already trying to connect,
                        // connect to the device.
                        if (!mIsConnecting) {
                            mIsConnecting = true;
                            mSerialNumber = parser.getSerialNumber();
                            connect(device);
                        }

                    }
                }
            }

        }
    }

    /**
     * Class gives callback events for Bluetooth events.
     */
    private class MyBluetoothGattCallback extends BluetoothGattCallback {

        /**
         * Runs for any descriptor and any status. Caching the outgoing characteristic here is what
         * lets write() succeed.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            BluetoothGattService service = mBluetoothGatt.getService(UUID_Service);

            // Find the characteristic for writing outgoing data
            // Cache this for access during writes
            mOutgoingCharacteristic = service.getCharacteristic(UUID_Outgoing);

            if (mListener != null)
                mListener.onDescriptorWrite();
        }

        /**
         * Call back method for when a peers state changes
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any state change ends the connecting phase, so a later scan match may start another
            // connect.
            mIsConnecting = false;

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // remember the serial number of the connected device
                // in shared prefs
                if (mSerialNumber > 0) {
                    SharedPreferences.Editor editor = PreferenceManager
                            .getDefaultSharedPreferences(mContext).edit();
                    editor.putLong(KEY_PREF_LAST_CONNECTED_MIGHTYSAT, mSerialNumber);
                    editor.commit();
                }

                mConnected = true;
                broadcastUpdate(BLUETOOTH_LE_CONNECTED);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnected = false;
                mSerialNumber = 0;
                mOutgoingCharacteristic = null;
                broadcastUpdate(BLUETOOTH_LE_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Notifications need both the local switch and the enable value written to the
            // device's configuration descriptor. The end of that write arrives in
            // onDescriptorWrite. A failed discovery is not retried here.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattCharacteristic characteristic = mBluetoothGatt.getService(UUID_Service)
                        .getCharacteristic(UUID_Incoming);
                mBluetoothGatt.setCharacteristicNotification(characteristic, true);

                BluetoothGattDescriptor descriptor = characteristic
                        .getDescriptor(UUID_UPDATE_NOTIFICATION_DESCRIPTOR_CHARACTERISTIC);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(descriptor);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            // parse the value
            if (UUID_Incoming.equals(characteristic.getUuid()) && mListener != null) {
                mListener.onNewData(characteristic.getValue());
            }
        }

    }

    /**
     * Method called when the Bluetooth states changes. Specifically, when
     * turned 'ON' or 'OFF'.
     */
    private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // stop() also disconnects and closes the GATT object.
                        mBluetoothEnabled = false;
                        broadcastUpdate(BLUETOOTH_OFF);
                        stop();
                        break;

                    case BluetoothAdapter.STATE_ON:
                        mBluetoothEnabled = true;
                        broadcastUpdate(BLUETOOTH_ON);
                        // While the app is in the background, the adapter turning on does not
                        // restart scanning.
                        if (!mAppInBackground) {
                            start();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Multicasts an intent based on the action provided.
     *
     * @param action the intent's action to broadcast. Will be the same as the
     *               action received.
     */
    private void broadcastUpdate(final String action) {
        // Sent with the action only, with no extras and no target package.
        final Intent intent = new Intent(action);
        mContext.sendBroadcast(intent);
    }

    /**
     * Method is called when a shared preference changes.
     *
     * @param sharedPreferences the stored shared preferences
     * @param key               the specific key that has changed
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Zero clears the pairing and stops everything; any other value starts scanning. start()
        // does nothing while connected, so switching to another serial keeps the current link. The
        // broadcast is sent in both cases.
        if ("pref_paired_device".equals(key)) {
            if (sharedPreferences.getLong("pref_paired_device", 0) == 0) {
                mHasPairedDevice = false;
                stop();
            } else {
                mHasPairedDevice = true;
                start();
            }

            broadcastUpdate(BLE_DEVICE_PAIRED);
        }
    }
}
