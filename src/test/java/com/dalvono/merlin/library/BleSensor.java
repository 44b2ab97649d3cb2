package com.dalvono.merlin.library;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.dalvono.merlin.library.sensor.TalonConst;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Does the host's part for a wireless sensor through Robolectric's Bluetooth shadows: it
 * advertises to the app's LE scans, accepts its GATT connection with the service that
 * BluetoothLEConnection expects, answers each written command with the next reply for it from a
 * file of frames, and once the stream is enabled notifies the rest of the file in 20-byte pieces,
 * a frame at a time at 128 ms a piece.
 * The file holds the reply frames first, then the stream from its first waveform or parameter
 * frame on. The phone has Bluetooth on, location on and the permissions granted.
 */
public class BleSensor {

    public static final long SERIAL = 12345;
    static final String REPLAY = "src/test/resources/talon_sample.bin";
    private static final UUID SERVICE = UUID.fromString("54c21000-a720-4b4f-11e4-9fe20002a5d5");
    private static final UUID OUTGOING = UUID.fromString("54c21001-a720-4b4f-11e4-9fe20002a5d5");
    private static final UUID INCOMING = UUID.fromString("54c21002-a720-4b4f-11e4-9fe20002a5d5");
    private static final UUID NOTIFICATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PIECE = 20;
    private static final long PIECE_INTERVAL = 128;
    /** Flags, the scan name, TX power, then service data with the product id and the serial. */
    private static final byte[] ADVERTISEMENT = {2, 0x01, 0x06, 6, 0x09, 'T', 'a', 'l', 'o', 'n', 2, 0x0A, 0,
            5, 0x16, 0x00, 0x20, 1, 0, 7, 0x16, 0x00, 0x30, 0x39, 0x30, 0, 0, 0};

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<byte[]> mReplies = new ArrayList<>();
    private final byte[] mStream;
    private final BluetoothAdapter mAdapter;
    private final BluetoothDevice mDevice;
    private final BluetoothGattService mService = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic mIncoming = new BluetoothGattCharacteristic(INCOMING,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private BluetoothGatt mGatt;

    public BleSensor(String replay) throws IOException {
        byte[] data = Files.readAllBytes(Paths.get(replay));
        int i = 0;
        while (data[i + 1] != TalonConst.CMD_WAVEFORMS && data[i + 1] != TalonConst.CMD_PARAMETERS) {
            mReplies.add(Arrays.copyOfRange(data, i, i + (data[i + 2] & 0xFF) + 5));
            i += (data[i + 2] & 0xFF) + 5;
        }
        mStream = Arrays.copyOfRange(data, i, data.length);

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        mAdapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(mAdapter).setEnabled(true);
        mDevice = mAdapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(mDevice).setName("Talon");

        BluetoothGattCharacteristic outgoing = new BluetoothGattCharacteristic(OUTGOING,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(final byte[] value) {
                mHandler.post(() -> answer(value));
                return super.setValue(value);
            }
        };
        mIncoming.addDescriptor(new BluetoothGattDescriptor(NOTIFICATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        mService.addCharacteristic(outgoing);
        mService.addCharacteristic(mIncoming);
        shadowOf(mDevice).setGattConnectionInterceptor(gatt -> {
            mGatt = gatt;
            shadowOf(gatt).addDiscoverableService(mService);
            mHandler.post(gatt::connect);
        });
    }

    /** Stores this sensor as the paired one, as the pairing screen does. */
    public BleSensor paired() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("pref_paired_device", SERIAL).commit();
        return this;
    }

    /** Gives each running LE scan this sensor's advertisement. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(mAdapter).getLeScanCallbacks())) {
            callback.onLeScan(mDevice, -60, ADVERTISEMENT);
        }
    }

    /** Sends the first reply of the file to this command; the last one is kept for repeats. */
    private void answer(byte[] command) {
        List<byte[]> matching = new ArrayList<>();
        for (byte[] reply : mReplies) {
            if (reply[1] == command[1] || (reply[1] == TalonConst.CMD_ACK || reply[1] == TalonConst.CMD_NACK) && reply[3] == command[1]) {
                matching.add(reply);
            }
        }
        if (matching.isEmpty()) {
            return;
        }
        if (matching.size() > 1) {
            mReplies.remove(matching.get(0));
        }
        notify(matching.get(0), 0, matching.get(0).length);
        if (command[1] == TalonConst.CMD_ENABLE_STREAM) {
            play(0);
        }
    }

    /** Notifies the stream a frame at a time, as the sensor sends it, so that no reply splits a frame. */
    private void play(final int offset) {
        if (offset + 2 < mStream.length && !shadowOf(mGatt).isClosed()) {
            final int end = Math.min(offset + (mStream[offset + 2] & 0xFF) + 5, mStream.length);
            notify(mStream, offset, end);
            mHandler.postDelayed(() -> play(end), PIECE_INTERVAL * (end - offset) / PIECE);
        }
    }

    private void notify(byte[] data, int from, int to) {
        for (int i = from; i < to; i += PIECE) {
            mIncoming.setValue(Arrays.copyOfRange(data, i, Math.min(i + PIECE, to)));
            shadowOf(mGatt).getGattCallback().onCharacteristicChanged(mGatt, mIncoming);
        }
    }
}
