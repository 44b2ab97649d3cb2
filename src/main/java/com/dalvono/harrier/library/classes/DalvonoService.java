/*
 * Runs a foreground Android service that owns one sensor connection and one protocol object, and
 * reports their state to in-process clients that bind through LocalBinder. createResources posts
 * the ongoing notification, picks a USB or Bluetooth LE connection and a matching broadcast filter
 * from the "pref_sensor_mode" preference, and launches MerlinActivity. Broadcasts handled by
 * mConnectionReceiver then mark the device connected or disconnected and create or remove the
 * protocol, and each change is passed on to DeviceListener and ProtocolListener sets. A change to
 * the mode preference tears everything down and rebuilds it. Activity lifecycle callbacks restart
 * the connection in the foreground and schedule a delayed teardown in the background.
 */
package com.dalvono.harrier.library.classes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.dalvono.merlin.library.R;
import com.dalvono.merlin.library.activities.MerlinActivity;
import com.dalvono.merlin.library.opengl.HeartBeat;
import com.dalvono.merlin.library.trend.TrendProvider;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class DalvonoService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, ActivityLifeCycleHandler.ActivityCallbackListener {

    public static final String TAG = DalvonoService.class.getSimpleName();

    /**
     * The same id names the channel built in createNotificationChannel and the channel passed to
     * the notification builder, so the two must stay equal or the notification has no channel on
     * API 26 and later.
     */
    private final static String CHANNEL_ID = "Dalvono Personal health Channel ID";
    protected static final int NOTIFICATION_ID = 1;

    /**
     * Default for a missing "pid" extra, so a protocol broadcast without a pid is ignored.
     */
    protected static final int INVALID_PID = -1;

    /**
     * Milliseconds the sensor must stay off the finger, while the app is in the background, before
     * the connection is stopped; the timer re-checks the sensor every CONNECTION_KILL_CHECK_RATE
     * milliseconds.
     */
    protected static final int CONNECTION_KILL_DELAY = 10000;
    protected static final int CONNECTION_KILL_CHECK_RATE = 1000;

    public static final String KEY_PAIRED_DEVICE = "pref_paired_device";
    /**
     * Not final: createResources loads it from a string resource, so it is null until the service
     * has been created once, and both intent filters read it.
     */
    public static String ACTION_POWER_OFF;

    /**
     * A new listener gets the current state at once from addDeviceListener, then every later call
     * to setIsDeviceConnected.
     */
    public interface DeviceListener {
        void onIsDeviceConnected(boolean connected);
    }

    /**
     * onProtocolCreated is fired from setProtocolListeners and onProtocolRemoved from
     * removeProtocol, to every listener registered at that moment.
     */
    public interface ProtocolListener {
        void onProtocolCreated();
        void onProtocolRemoved();
    }

    /**
     * Only one listener is held, and setting a new one replaces the old; it is called after a mode
     * change has rebuilt the connection.
     */
    public interface ConnectionChangeListener {
        void onConnectionChanged();
    }

    //=================================================================================================
    // Member Variables
    //=================================================================================================
    public IProtocol mIProtocol;

    /**
     * Kept as sets, so registering the same listener twice has no effect; a listener stays
     * referenced until it is removed.
     */
    protected HashSet<DeviceListener> mDeviceListeners = new HashSet<>();
    protected HashSet<ProtocolListener> mProtocolListeners = new HashSet<>();
    protected ConnectionChangeListener mConnectionChangeListener;
    protected HeartBeat mHeartBeat;

    protected boolean mIsDeviceConnected = false;
    /**
     * Set by the activity lifecycle callbacks and read by the delayed Bluetooth LE reconnect,
     * which is skipped while the app is in the background.
     */
    protected boolean mIsApplicationInBackground = false;

    /**
     * Non-null only while a background teardown check is scheduled; it is cancelled and reset to
     * null on return to the foreground, on teardown and on release.
     */
    protected Timer mDisconnectTimer;
    /**
     * Built with no Looper argument, so it posts to the thread that created the service, which for
     * a service is the main thread; timer-thread work hands teardown to it.
     */
    protected Handler mHandler = new Handler();

    public IConnection mConnection;

    protected final LocalBinder mBinder = new LocalBinder();
    //=================================================================================================
    public class LocalBinder extends Binder {
        public DalvonoService getService() {
            return DalvonoService.this;
        }
    }

    /**
     * Ignores null and duplicates, and reports the current connection state right away so the new
     * listener need not wait for the next change.
     */
    public void addDeviceListener(DeviceListener listener) {
        if (null != listener && !mDeviceListeners.contains(listener)) {
            mDeviceListeners.add(listener);
            listener.onIsDeviceConnected(mIsDeviceConnected);
        }
    }

    public void removeDeviceListener(DeviceListener listener) {
        if (mDeviceListeners.contains(listener)) {
            mDeviceListeners.remove(listener);
        }
    }

    /**
     * Unlike addDeviceListener, there is no immediate callback, so a listener added after a
     * protocol already exists hears nothing until the next creation or removal.
     */
    public void addProtocolListener(ProtocolListener listener) {
        if (null != listener && !mProtocolListeners.contains(listener)) {
            mProtocolListeners.add(listener);
        }
    }

    public void removeProtocolListener(ProtocolListener listener) {
        if (mProtocolListeners.contains(listener)) {
            mProtocolListeners.remove(listener);
        }
    }

    public void setConnectionStateChangeListener(ConnectionChangeListener listener) {
        mConnectionChangeListener = listener;
    }

    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void onCreate() {
        // Resources are set up before super.onCreate, so the notification and connection exist as
        // soon as the service does.
        createResources();
        super.onCreate();
    }

    /**
     * Example: mode "wireless" with a BluetoothLEConnection that has no device rewrites the
     * preference to "wired"; the commit fires onSharedPreferenceChanged, which swaps in a
     * USBConnection. Any other mode value starts the existing connection if it is not already
     * running. START_STICKY asks the system to recreate the service after it is killed.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Fall back to wired mode when no wireless device is available.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (preferences.getString("pref_sensor_mode", "wired").equals("wireless")) {
            if (mConnection != null && !mConnection.hasDevice()) {
                SharedPreferences.Editor preferenceEditor = preferences.edit();
                preferenceEditor.putString("pref_sensor_mode", "wired");
                preferenceEditor.commit();
            }
        } else if (mConnection != null && !mConnection.isRunningOrPending()) {
            mConnection.start();
        }

        return START_STICKY;
    }

    public void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    public void createResources() {

        // Must be read before USBIntentFilter or BLEIntentFilter is built below, since both add
        // this action.
        ACTION_POWER_OFF = getResources().getString(R.string.action_power_off);

        mHeartBeat = new HeartBeat(getApplicationContext(), 1, 3, 0);
        mHeartBeat.loadResourceAsBackground();
        // The HeartBeat is also a preference listener; releaseResources unregisters it before
        // releasing it.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(mHeartBeat);

        // The 'pendingIntent' opens MerlinActivity when the notification is tapped.
        Intent notifyIntent = new Intent(this, MerlinActivity.class);
        // FLAG_CANCEL_CURRENT replaces any existing PendingIntent with the same target rather than
        // reusing it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // The channel has to exist before a notification that names it is posted.
        createNotificationChannel();
        // Define the Notification's expanded message and Intent.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.dalvono_logo)
                .setContentTitle(getResources().getString(R.string.notification_title))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .build();

        // FLAG_ONGOING_EVENT keeps the user from dismissing the notification while the service
        // runs.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        startForeground(NOTIFICATION_ID, notification);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // Seeds the paired device with 0 only when the key is absent, so a stored value survives
        // restarts.
        if (!sharedPreferences.contains(KEY_PAIRED_DEVICE)) {
            SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
            preferenceEditor.putLong(KEY_PAIRED_DEVICE, 0);
            preferenceEditor.commit();
        }

        // With no mode stored, or a value other than "wired" or "wireless", no receiver is
        // registered and mConnection stays null until the preference is set.
        if (sharedPreferences.contains("pref_sensor_mode")) {
            if (sharedPreferences.getString("pref_sensor_mode", "wired").equals("wired")) {
                registerReceiver(mConnectionReceiver, USBIntentFilter());
                mConnection = new USBConnection(this);
            } else if (sharedPreferences.getString("pref_sensor_mode", "wired").equals("wireless")) {
                registerReceiver(mConnectionReceiver, BLEIntentFilter());
                mConnection = new BluetoothLEConnection(this);
            }
        }

        startMerlin();

        ActivityLifeCycleHandler.addActivityCallbackListener(this);
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.notification_channel_name);
            String description = getString(R.string.notification_channel_des);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Runs in reverse of createResources. The lifecycle listener goes first so no new timer
     * starts, then the timer and every pending handler post are cancelled so neither a delayed
     * teardown nor a reconnect runs after release. The protocol and connection are stopped and
     * closed, listeners hear "disconnected" and "protocol removed", and only then are the objects
     * dropped.
     */
    public void releaseResources() {
        ActivityLifeCycleHandler.removeActivityCallbackListener(this);

        if (mDisconnectTimer != null) {
            mDisconnectTimer.cancel();
            mDisconnectTimer.purge();
            mDisconnectTimer = null;
        }

        mHandler.removeCallbacksAndMessages(null);
        stop();
        close();

        setIsDeviceConnected(false);
        removeProtocol();
        removeConnection();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The receiver was registered only when a mode key was present at creation, and it is
        // nulled so it is not unregistered twice.
        if (preferences.contains("pref_sensor_mode")) {
            if (mConnectionReceiver != null) {
                unregisterReceiver(mConnectionReceiver);
                mConnectionReceiver = null;
            }
        }

        preferences.unregisterOnSharedPreferenceChangeListener(this);
        preferences.unregisterOnSharedPreferenceChangeListener(mHeartBeat);
        if (mHeartBeat != null) {
            mHeartBeat.release();
        }
        mHeartBeat = null;

        // true also removes the ongoing notification posted in createResources.
        stopForeground(true);
    }

    /**
     * The power-off and delete-history actions are shared with BLEIntentFilter; the other three
     * are USB-specific.
     */
    public IntentFilter USBIntentFilter() {
        Resources res = getResources();
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(ACTION_POWER_OFF);
        intentFilter.addAction(res.getString(R.string.action_delete_device_history));
        intentFilter.addAction(res.getString(R.string.action_usb_attached));
        intentFilter.addAction(res.getString(R.string.action_usb_detached));
        intentFilter.addAction(res.getString(R.string.action_usb_protocol));

        return intentFilter;
    }

    public IntentFilter BLEIntentFilter() {
        Resources res = getResources();
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(ACTION_POWER_OFF);
        intentFilter.addAction(res.getString(R.string.action_delete_device_history));
        intentFilter.addAction(res.getString(R.string.action_bluetooth_le_connected));
        intentFilter.addAction(res.getString(R.string.action_bluetooth_le_disconnected));
        intentFilter.addAction(res.getString(R.string.action_available_parameters));

        return intentFilter;
    }

    public void startMerlin() {
        Intent launchMerlinIntent = new Intent(getBaseContext(), MerlinActivity.class);
        // NEW_TASK is required to start an activity from a service context; SINGLE_TOP reuses the
        // activity if it is already on top.
        launchMerlinIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchMerlinIntent);
    }

    /**
     * Detaches the connection from the protocol before deinitializing it, but keeps both objects;
     * close and removeConnection release the connection.
     */
    public void stop() {
        if (mIProtocol != null) {
            mIProtocol.setConnection(null);
            mIProtocol.deinitialize();
        }
        if (mConnection != null) {
            mConnection.stop();
        }
    }

    public void close() {
        if (mConnection != null) {
            mConnection.close();
        }
    }

    protected BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Resources res = context.getResources();
            // Full teardown on detach, but mConnection is kept, so a later attach and protocol
            // broadcast reuse it.
            if (action.equals(res.getString(R.string.action_usb_detached))) {

                stop();
                close();
                setIsDeviceConnected(false);
                removeProtocol();

            } else if (action.equals(res.getString(R.string.action_usb_attached))) {

                // Attach only marks the device connected; the protocol is built when the separate
                // protocol broadcast delivers a pid.
                setIsDeviceConnected(true);

            } else if (action.equals(res.getString(R.string.action_usb_protocol))) {

                int pid = intent.getIntExtra("pid", INVALID_PID);
                if (pid != INVALID_PID) {
                    // An existing protocol is kept even when the new pid differs. With an unknown
                    // pid and no protocol, mIProtocol stays null and the connection is started
                    // with null.
                    if (!hasProtocol()) {
                        createProtocol(pid);
                    }
                    if (mConnection != null) {
                        mConnection.start(mIProtocol);
                    }
                }

            } else if (action.equals(res.getString(R.string.action_bluetooth_le_connected))) {

                setIsDeviceConnected(true);
                // Unlike the USB path, setProtocolListeners is not called here; the
                // available-parameters broadcast wires the new protocol in once its parameters
                // exist.
                if (!hasProtocol()) {
                    createBluetoothProtocol();
                    if (mConnection != null) {
                        mConnection.start(mIProtocol);
                    }
                }

            } else if (action.equals(res.getString(R.string.action_bluetooth_le_disconnected))) {

                setIsDeviceConnected(false);
                stop();
                removeProtocol();
                // Wait briefly before attempting to reconnect.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mConnection != null && !mIsApplicationInBackground) {
                            mConnection.start();
                        }
                    }
                }, 100);

            } else if (getResources().getString(R.string.action_delete_device_history).equals(action)) {

                // History is cleared only for a Bluetooth LE connection that currently has a
                // device and a protocol.
                if (mConnection != null && mConnection instanceof BluetoothLEConnection && mConnection.hasDevice()) {
                    if (mIProtocol != null) {
                        mIProtocol.clearDeviceHistory();
                    }
                }

            } else if (action.equals(res.getString(R.string.action_available_parameters))) {

                if (mIProtocol != null) {
                    setProtocolListeners();
                }

            } else if (ACTION_POWER_OFF.equals(action)) {

                // The protocol is deinitialized but not removed, so protocol listeners are not
                // told; the connection is dropped to null, so hasDevice returns false and no later
                // start call reaches it.
                if (mIProtocol != null) {
                    mIProtocol.deinitialize();
                }

                if (mConnection != null) {
                    mConnection.unregisterIntentFilter();
                    mConnection.stop();
                    mConnection = null;
                }
            }
        }
    };

    /**
     * Example: pid 4112 creates an MS and wires its listeners; an unmatched pid leaves mIProtocol
     * as it was, which callers guarded by hasProtocol leave null.
     */
    public void createProtocol(int pid) {
        switch(pid) {
            case 4096:
            case 4112:
                mIProtocol = new MS(this);
                break;
            case 4609:
                mIProtocol = new MX(this);
                break;
            default:
                break;
        }
        if (mIProtocol != null) {
            setProtocolListeners();
        }
    }

    public void createBluetoothProtocol() {
        mIProtocol = new Talon(this);
    }

    /**
     * Requires a non-null mIProtocol. Connects the HeartBeat, gives the current trend session the
     * protocol's parameter list, subscribes that session to the protocol, and then tells every
     * protocol listener.
     */
    public void setProtocolListeners() {
        mIProtocol.setHeartBeatListener(mHeartBeat);
        TrendProvider.getInstance().getCurrentSession().setProtocolParameters(mIProtocol.getParameterList());
        mIProtocol.setCurrentSessionListener(TrendProvider.getInstance().getCurrentSession());
        for (ProtocolListener listener : mProtocolListeners) {
            listener.onProtocolCreated();
        }
    }

    public boolean hasProtocol() {
        return mIProtocol != null;
    }

    public IProtocol getProtocol() {
        if (mIProtocol != null) {
            return mIProtocol;
        }
        return null;
    }

    /**
     * Unhooks the trend session and clears its parameters before notifying listeners, then drops
     * the protocol; with no protocol it does nothing and notifies no one.
     */
    public void removeProtocol() {
        if (mIProtocol != null) {
            mIProtocol.setCurrentSessionListener(null);
            TrendProvider.getInstance().getCurrentSession().setProtocolParameters(null);
            for (ProtocolListener listener : mProtocolListeners) {
                listener.onProtocolRemoved();
            }
            mIProtocol = null;
        }
    }

    public IConnection getConnection() {
        if (mConnection != null) {
            return mConnection;
        }
        return null;
    }

    /**
     * Only unregisters the connection's own filter and drops the reference; callers stop and close
     * it first.
     */
    public void removeConnection() {
        if (mConnection != null) {
            mConnection.unregisterIntentFilter();
            mConnection = null;
        }
    }

    /**
     * Notifies every listener on each call, even when the value has not changed.
     */
    public void setIsDeviceConnected(boolean connected) {
        mIsDeviceConnected = connected;
        for (DeviceListener listener : mDeviceListeners) {
            listener.onIsDeviceConnected(connected);
        }
    }

    /**
     * With no connection, hasDevice and hasPermission report false and requestDevicePermission
     * does nothing.
     */
    public boolean hasDevice() {
        if (mConnection != null) {
            return mConnection.hasDevice();
        }
        return false;
    }

    public boolean hasPermission() {
        if (mConnection != null) {
            return mConnection.deviceHasPermission();
        }
        return false;
    }

    public void requestDevicePermission() {
        if (mConnection != null) {
            mConnection.requestDevicePermission();
        }
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
       if ("pref_sensor_mode".equals(key)) {
            stop();
            close();

            setIsDeviceConnected(false);
            removeProtocol();
            removeConnection();

            // No receiver is registered while no mode was stored at onCreate.
            try {
                unregisterReceiver(mConnectionReceiver);
            } catch (IllegalArgumentException e) {
            }

            // The new connection is only created here, not started; onStartCommand or a return to
            // the foreground starts it.
            if (sharedPreferences.getString("pref_sensor_mode", "wired").equals("wired")) {
                registerReceiver(mConnectionReceiver, USBIntentFilter());
                mConnection = new USBConnection(this);
            } else if (sharedPreferences.getString("pref_sensor_mode", "wired").equals("wireless")) {
                registerReceiver(mConnectionReceiver, BLEIntentFilter());
                mConnection = new BluetoothLEConnection(this);
            }

            if (mConnectionChangeListener != null) {
                mConnectionChangeListener.onConnectionChanged();
            }
        }
    }

    @Override
    public void onActivityStart(boolean foregroundTransition) {
        // Cancels any pending background teardown and any queued reconnect, then starts the
        // connection directly if it is neither running nor pending.
        if (foregroundTransition) {
            mIsApplicationInBackground = false;
            if (mConnection != null && mConnection instanceof BluetoothLEConnection) {
                ((BluetoothLEConnection)mConnection).setAppInBackground(false);
            }
            if (mDisconnectTimer != null) {
                mDisconnectTimer.cancel();
                mDisconnectTimer.purge();
                mDisconnectTimer = null;
            }

            mHandler.removeCallbacksAndMessages(null);

            if (mConnection != null && !mConnection.isRunningOrPending()) {
                mConnection.start();
            }
        }
    }

    @Override
    public void onActivityStop(boolean backgroundTransition) {
        if (backgroundTransition) {
            mIsApplicationInBackground = true;
            if (mConnection != null && mConnection instanceof BluetoothLEConnection) {
                ((BluetoothLEConnection)mConnection).setAppInBackground(true);
            }
            // Example: the sensor leaves the finger at t=0, so each 1000 ms tick posts a teardown
            // 10000 ms later; the first, at t=10 s, tears down and clears the rest. If the finger
            // returns at t=5 s, that tick removes every pending post instead. The tick runs on the
            // Timer thread; the teardown runs on the main thread through mHandler.
            if (mIsDeviceConnected) {
                mDisconnectTimer = new Timer();

                mDisconnectTimer.schedule(new TimerTask() {
                    public synchronized void run() {
                        // A local copy, since the main thread may remove the protocol meanwhile.
                        IProtocol protocol = mIProtocol;
                        if (protocol == null || protocol.isSensorOnFinger()) {
                            mHandler.removeCallbacksAndMessages(null);
                        } else {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mIProtocol != null) {
                                        mIProtocol.setConnection(null);
                                        mIProtocol.deinitialize();
                                    }
                                    if (mConnection != null) {
                                        mConnection.stop();
                                    }

                                    // The protocol is removed, but the connection object is kept,
                                    // so onActivityStart can restart it.
                                    removeProtocol();

                                    if (mDisconnectTimer != null) {
                                        // cancel() here resolves to the enclosing TimerTask, which
                                        // stops this task before the whole Timer is cancelled.
                                        cancel();
                                        mDisconnectTimer.cancel();
                                        mDisconnectTimer.purge();
                                        mDisconnectTimer = null;
                                    }
                                    mHandler.removeCallbacksAndMessages(null);
                                }
                            }, CONNECTION_KILL_DELAY);
                        }
                    }
                }, 0, CONNECTION_KILL_CHECK_RATE);
            }
        }
    }
}
