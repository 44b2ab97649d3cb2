/*
 * Connects to a supported USB serial board through the usb-serial library and relays its data and
 * errors to a registered listener. The constructor loads supported product IDs from an XML
 * resource, registers a receiver for attach, detach, permission and restart intents, then tries to
 * start at once. Once the chosen device has permission, start() broadcasts its product ID;
 * start(IProtocol) then opens the driver, waits BOARD_CONFIG_DELAY, asks the protocol to
 * initialize and on success runs a SerialInputOutputManager whose callbacks reach the listener.
 * Failures close the driver and retry start() after RETRY_DELAY, with mHandler's queue and
 * mPendingConfig shared by every path.
 */
package com.dalvono.harrier.library.classes;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.dalvono.merlin.library.R;
import com.dalvono.merlin.library.activities.MerlinActivity;
import com.dalvono.merlin.library.activities.ServiceActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class USBConnection implements IConnection, SerialInputOutputManager.Listener {

    public final static String TAG = USBConnection.class.getSimpleName();

    private Context mContext;

    private static final int SAMPLING_INTERVAL = 16; // 60Hz
    /**
     * Both delays are in milliseconds and are posted on mHandler; RETRY_DELAY spaces out retries,
     * BOARD_CONFIG_DELAY separates opening the port from protocol initialization.
     */
    private static final long RETRY_DELAY = 4000;
    private static final long BOARD_CONFIG_DELAY = 2000;

    /**
     * These action strings are static but are filled from resources in each constructor call, so
     * they stay null until an instance is built; the receiver compares against them.
     */
    public static String ACTION_RESTART_USB;
    public static String USB_ATTACHED;
    public static String USB_DETACHED;
    public static String USB_PROTOCOL;
    public static String ACTION_USB_PERMISSION;

    private IConnection.NewDataListener mListener;

    /**
     * Created without a Looper argument, so it uses the constructing thread's looper; the delayed
     * configuration and retry runnables run on that thread.
     */
    public Handler mHandler = new Handler();

    // Use this flag to track, uart initialization, configuration and board discovery
    public boolean mPendingConfig = false;

    /**
     * Static, so each new instance replaces it; FLAG_CANCEL_CURRENT cancels the earlier
     * PendingIntent.
     */
    private static PendingIntent mPermissionIntent = null;

    private UsbManager mUsbManager;
    private UsbDevice mUsbDevice;

    private UsbSerialDriver mDriver = null;
    /**
     * Vendor ID to supported product IDs; filled only by loadSupportedUsbDevices, which adds at
     * most one key.
     */
    private final LinkedHashMap<Integer, int[]> mSupportedUsbDevices = new LinkedHashMap<>();
    private SerialInputOutputManager mSerialIoManager;
    /**
     * A single thread, so a second submitted serial loop waits until the first one returns.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public USBConnection(Context context) {

        mContext = context;

        USB_ATTACHED = mContext.getResources().getString(R.string.action_usb_attached);
        USB_DETACHED = mContext.getResources().getString(R.string.action_usb_detached);
        USB_PROTOCOL = mContext.getResources().getString(R.string.action_usb_protocol);
        ACTION_RESTART_USB = mContext.getResources().getString(R.string.action_restart_usb);
        ACTION_USB_PERMISSION = mContext.getResources().getString(R.string.action_usb_permission);

        // Must be loaded before startIfSupported below, since isSupportedUsbDevice reads the map
        // and an empty map matches no device.
        XmlResourceParser parser = context.getResources().getXml(R.xml.device_filter);
        loadSupportedUsbDevices(parser);
        parser.close();

        // The permission dialog's answer comes back as an ACTION_USB_PERMISSION broadcast to
        // mUsbReceiver.
        mPermissionIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_CANCEL_CURRENT);

        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        final IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_RESTART_USB);
        filter.addAction(ACTION_USB_PERMISSION);
        // From API 33 an export flag must be given when registering at runtime; not exported
        // limits delivery to system and own-app broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mUsbReceiver, filter);
        }

        // Runs last so the device map, UsbManager and receiver are all in place.
        startIfSupported();
    }

    public void setNewDataListener(IConnection.NewDataListener listener) {
        mListener = listener;
    }

    /**
     * Returns the failure instead of throwing; null means success or that no driver was acquired,
     * so callers must check mDriver separately.
     */
    public IOException open() {

        IOException exception = null;

        if (mDriver != null) {

            try {

                mDriver.open();
                // 9600 baud, 8 data bits, 1 stop bit, no parity
                mDriver.setParameters(9600, 8, 1, 0);

            } catch (IOException e) {

                e.printStackTrace();

                // A failed open is followed by close so the port is not left half-open; a close
                // failure is only printed and the original exception is returned.
                try {

                    mDriver.close();

                } catch (IOException e1) {

                    e1.printStackTrace();

                }

                // NOTE: we return an exception because opening the connection is not initiated in the run method. Therefore, if there is an error it must be handled by the executing method.
                exception = e;

            }

        }

        return exception;

    }

    /**
     * mDriver is nulled only if power-off and close both succeed, but mUsbDevice is always
     * cleared, so the next start() must rediscover a device through hasUsbDevice.
     */
    public void close() {

        if (mDriver != null) {

            try {

                mDriver.providePower(false);
                mDriver.close();
                mDriver = null;

            } catch (IOException e) {

                Log.e(TAG, "Unable to close driver", e);

            }

        }

        mUsbDevice = null;

    }

    /**
     * With a permitted device and no pending configuration it broadcasts USB_PROTOCOL with the
     * product ID; without permission it only logs; with no device but a supported one attached it
     * goes through startIfSupported, which picks that device and calls back into here.
     */
    public synchronized void start() {

        if (mUsbDevice != null) {

            if (!mUsbManager.hasPermission(mUsbDevice)) {
                Log.d(TAG, "USB device does not have permission.");// see requestPermission
            } else {
                if (!mPendingConfig) {
                    broadcastUpdate(USB_PROTOCOL, mUsbDevice.getProductId());
                }
            }

        } else if (hasUsbDevice()) {
            startIfSupported();
        }

    }

    /**
     * Assumes mUsbDevice was set by discovery, attach or permission handling; a device with no
     * interfaces is reported as a hardware error and not retried.
     */
    public void start(final IProtocol protocol) {

        if (mUsbDevice.getInterfaceCount() == 0) {
            broadcastUpdate(mContext.getResources().getString(R.string.action_usb_hardware_error));
            return;
        }

        // Acquire and close once before acquiring the driver for use
        mDriver = UsbSerialProber.acquire(mUsbManager, mUsbDevice);
        // The first acquired driver is closed and discarded, and a close error is only printed;
        // the second acquire gives the driver that is used.
        if (mDriver != null) {
            try {
                mDriver.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        mDriver = UsbSerialProber.acquire(mUsbManager, mUsbDevice);

        if ((mDriver != null) && (protocol != null)) {

            IOException exception = open();
            if (exception == null) {

                // The protocol is reset before being bound to this connection, so initialize()
                // starts from a clean state.
                protocol.deinitialize();
                protocol.setConnection(this);

                // Drops any pending retry or earlier configuration runnable so only the one posted
                // below can fire.
                mHandler.removeCallbacksAndMessages(null);

                // Configure the board after a delay
                mPendingConfig = true;
                // While this waits, mPendingConfig keeps start() from rebroadcasting and
                // startIfSupported from rescanning.
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        // Configure the board
                        if (protocol.initialize()) {

                            // Start the serial loop
                            mSerialIoManager = new SerialInputOutputManager(mDriver, getConnection());
                            // The manager reads on the executor thread and calls onNewData and
                            // onRunError here from that thread.
                            mExecutor.submit(mSerialIoManager);

                        } else {

                            try {
                                mDriver.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // Detaching before reporting keeps the protocol from writing through
                            // the closed driver.
                            protocol.setConnection(null);
                            protocol.onRunError(new IOException("Unable to configure board"));

                            postRetryingStart();

                        }

                        // On success isRunningOrPending stays true through the running serial loop
                        // once this flag drops.
                        mPendingConfig = false;

                    }

                }, BOARD_CONFIG_DELAY);

            } else {

                protocol.onRunError(exception);

                postRetryingStart();

            }

        } else {
            // Reached when no driver matched the device or no protocol was given; nothing is
            // retried here.
            Log.d(TAG, "failed, mProtocol= " + ((protocol == null) ? "NULL" : protocol));
        }

    }

    /**
     * Cancels pending configuration and retries and ends the serial loop, but leaves the driver
     * open; close() releases it.
     */
    public void stop() {

        mHandler.removeCallbacksAndMessages(null);
        mPendingConfig = false;

        if (mSerialIoManager != null) {
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }

    }

    /**
     * True only when the driver reports every byte written; for example length 5 with 3 written
     * gives false, as do an exception or no driver.
     */
    public boolean write(byte[] bytes, int length) {

        int written = 0;
        boolean acknowledged = false;

        if (mDriver != null) {

            try {
                written = mDriver.write(bytes, length);
            } catch (IOException e) {
                Log.e(TAG, "Unable to send command.", e);
                return false;
            }

            if (written == length) {
                acknowledged = true;
            }

        }

        return acknowledged;

    }

    /**
     * Only the baud rate changes; data bits, stop bits and parity stay 8, 1 and none as in open().
     */
    public void setBaudRate(int baudRate) {

        if (mDriver != null) {

            try {
                mDriver.setParameters(baudRate, 8, 1, 0);

                if (MerlinActivity.DEBUG) {
                    Log.d(TAG, "required rate= " + baudRate);
                }

            } catch (IOException e) {

                Log.e(TAG, "Unabled to set baudRate for driver", e);
                e.printStackTrace();

            }

        } else {

            Log.e(TAG, "mDriver is null");

        }

    }

    /**
     * These callbacks forward unchanged to the listener on the caller's thread and are dropped
     * when no listener is set.
     */
    public void onNewData(byte[] data) {

        if (mListener != null) {
            mListener.onNewData(data);
        }

    }

    public void onRunError(Exception e) {

        if (mListener != null) {
            mListener.onRunError(e);
        }

    }

    public void onTimeOut(Exception e) {

        if (mListener != null) {
            mListener.onTimeOut(e);
        }

    }

    public int getSamplingInterval() {
        return SAMPLING_INTERVAL;
    }
    /**
     * Always 0 for this connection type.
     */
    public long getSerialNumber() {
        return 0;
    }

    /**
     * True during the BOARD_CONFIG_DELAY window and while the serial loop runs.
     */
    public boolean isRunningOrPending() {
        return mPendingConfig || (mSerialIoManager != null && mSerialIoManager.isRunning());
    }

    /**
     * Pairs with the registration in the constructor; unregistering a receiver twice makes Android
     * throw IllegalArgumentException.
     */
    public void unregisterIntentFilter() {
        mContext.unregisterReceiver(mUsbReceiver);
    }

    /**
     * Takes the first supported device in the device list's order; if none matches, mUsbDevice
     * keeps its earlier value and start() still runs.
     */
    public void startIfSupported() {

        if (!isRunningOrPending()) {

            for (UsbDevice usbDevice : mUsbManager.getDeviceList().values()) {
                if (isSupportedUsbDevice(usbDevice)) {
                    mUsbDevice = usbDevice;
                    broadcastUpdate(USB_ATTACHED);
                    break;
                }
            }

            start();

        }

    }

    /**
     * Clears every pending runnable, including a configuration wait, so only this retry remains;
     * the later start() either rebroadcasts the product ID or rediscovers a device.
     */
    public void postRetryingStart() {

        mHandler.removeCallbacksAndMessages(null);
        mPendingConfig = false;

        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                start();
            }

        }, RETRY_DELAY);

    }

    private void loadSupportedUsbDevices(XmlResourceParser parser) {

        ArrayList<Integer> pids = new ArrayList<>();

        try {

            for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {

                if (eventType == XmlPullParser.START_TAG) {

                    if ("usb-device".equals(parser.getName())) {// since we populate mSupportedUsbDevices by PID, we have to be careful if we support multiple VIDs
                        // Reads the tag's first attribute as an integer with 0 as default, so tags
                        // without a numeric first attribute are skipped.
                        int pid = parser.getAttributeIntValue(0, 0);
                        if (pid != 0) {
                            pids.add(pid);
                        }
                    }

                }

            }

        } catch (XmlPullParserException e) {

            e.printStackTrace();

        } catch (IOException e) {

            e.printStackTrace();

        }

        // With no IDs found the map stays empty and no device counts as supported.
        if (pids.size() > 0) {
            int[] productIds = new int[pids.size()];
            for (int i = 0; i < pids.size(); i++) {
                productIds[i] = pids.get(i);
            }
            // all listed product IDs belong to vendor ID 10502
            mSupportedUsbDevices.put(10502, productIds);
        }

    }

    /**
     * Looks up the device's vendor, then scans that vendor's product IDs linearly; a null device,
     * an unknown vendor or an unlisted product all give false.
     */
    private boolean isSupportedUsbDevice(UsbDevice usbDevice) {

        if (usbDevice == null) {
            return false;
        } else {

            int[] productIds = mSupportedUsbDevices.get(usbDevice.getVendorId());
            if (productIds != null) {
                int pid = usbDevice.getProductId();
                for (int supportedPID : productIds) {
                    if (pid == supportedPID) {
                        return true;
                    }
                }
            }

            return false;

        }

    }

    /**
     * Falls back to the first supported attached device; the user's answer arrives later as an
     * ACTION_USB_PERMISSION broadcast.
     */
    public synchronized void requestUsbPermission() {

        if (mUsbDevice == null) {
            mUsbDevice = supportedUsbDevice();
        }

        if (mUsbDevice != null) {
            mUsbManager.requestPermission(mUsbDevice, mPermissionIntent);
            return;
        }

    }

    private UsbDevice supportedUsbDevice() {

        for (UsbDevice usbDevice : mUsbManager.getDeviceList().values()) {
            if (isSupportedUsbDevice(usbDevice)) {
                return usbDevice;
            }
        }

        return null;

    }

    public boolean hasUsbDevice() {

        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (isSupportedUsbDevice(device)) {
                return true;
            }
        }

        return false;

    }

    /**
     * Only the first supported device in the list is checked, even if others are attached.
     */
    public boolean hasPermission() {

        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (isSupportedUsbDevice(device)) {
                return mUsbManager.hasPermission(device);
            }
        }

        return false;

    }

    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // A supported device's removal stops the serial loop and pending work but does not
            // close the driver.
            if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {

                UsbDevice detachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (isSupportedUsbDevice(detachedDevice)) {

                    stop();
                    broadcastUpdate(USB_DETACHED);

                }

            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {

                // Attachment only records the device and announces it; starting is left to
                // listeners of USB_ATTACHED.
                UsbDevice attachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (isSupportedUsbDevice(attachedDevice)) {

                    mUsbDevice = attachedDevice;
                    broadcastUpdate(USB_ATTACHED);

                }

            } else if (USBConnection.ACTION_USB_PERMISSION.equals(action)) {

                synchronized (this) {

                    // Only a granted request with a device in the intent is acted on; a denial
                    // changes nothing.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                        if (device != null) {

                            mUsbDevice = device;

                            Intent i = new Intent(context, ServiceActivity.class);
                            // NEW_TASK is needed because the receiver's context is not an
                            // activity; SINGLE_TOP reuses an instance already on top.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            context.startActivity(i);
                        }

                    }

                }

            }

            // Checked after the chain rather than as another branch of it.
            if (USBConnection.ACTION_RESTART_USB.equals(action)) {
                postRetryingStart();
            }

        }

    };

    private void broadcastUpdate(String action) {
        Intent intent = new Intent(action);
        mContext.sendBroadcast(intent);
    }

    // Includes the product ID of the device
    private void broadcastUpdate(String action, int productId) {
        Intent intent = new Intent(action);
        // Receivers read the product ID under the key "pid".
        intent.putExtra("pid", productId);
        mContext.sendBroadcast(intent);
    }

    /**
     * IConnection adapters; a paired device and being enabled are always reported as true for USB.
     */
    public boolean hasPairedDevice() { return true; }
    public boolean hasDevice() { return hasUsbDevice(); }
    public void requestDevicePermission() { requestUsbPermission(); }
    public boolean deviceHasPermission() { return hasPermission(); }
    public boolean isEnabled() { return true; }

    /**
     * Lets the anonymous Runnable in start(IProtocol) pass this connection, since this there would
     * be the Runnable.
     */
    private USBConnection getConnection() { return this; }
}
