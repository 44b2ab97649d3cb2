/*
 * Shows the module's connection status, manufacturer, name, DSP version and serial number as
 * preference summaries. Callbacks from the device, protocol and sensor status listeners update
 * three flags (connected, error, data set) and post updateView, which derives every summary from
 * those flags and the current protocol and service. The service is bound in onStart and unbound in
 * onStop. When bound, the fragment registers as device and protocol listener and attaches to the
 * current protocol's sensor status. onProtocolCreated and onProtocolRemoved reattach or detach as
 * the service replaces the protocol.
 */
package com.dalvono.merlin.library.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceFragment;

import com.dalvono.harrier.library.classes.ExceptionBuilder;
import com.dalvono.harrier.library.classes.IProtocol;
import com.dalvono.harrier.library.classes.DalvonoService;
import com.dalvono.merlin.library.R;

/**
 * {@link PreferenceFragment} that displays the module version, status and serial number.
 */

public class ModuleInfoPreferenceFragment extends PreferenceFragment
        implements IProtocol.SensorStatusListener, DalvonoService.DeviceListener, DalvonoService.ProtocolListener  {

    public static final String STATUS_KEY = "pref_module_status";
    public static final String MANUFACTURER_KEY = "pref_module_manufacturer";
    public static final String NAME_KEY = "pref_module_name";
    public static final String DSP_KEY = "pref_module_dsp";
    public static final String SERIAL_NO_KEY = "pref_serial_no";
    private boolean mBound = false;
    private boolean mHasDataSet = false;
    private IProtocol mIProtocol;
    /**
     * Static and built with the no-argument constructor, so it is tied to the Looper of the thread
     * that loads the class and is shared by every instance.
     */
    private static Handler mHandler = new Handler();
    private boolean mHasError = false;
    /**
     * Kept across onStop, unlike mHasError and mHasDataSet, so a restart shows the last known
     * connection state.
     */
    private boolean mIsDeviceConnected = false;
    private DalvonoService mService;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.module_info_preference);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Posted before binding, so the summaries show the current flags at once; module details
        // read "not available" until a data set arrives.
        postUpdatedView();
        // Bind to DalvonoService
        Intent intent = new Intent(getActivity(), DalvonoService.class);
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            DalvonoService.LocalBinder localBinder = (DalvonoService.LocalBinder) binder;
            mService = localBinder.getService();
            addServiceListeners();
            // Service listeners come first; addProtocolListeners then reads the service's current
            // protocol.
            addProtocolListeners();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIProtocol = null;
            mService = null;
            mBound = false;
        }
    };

    @Override
    public void onStop() {
        if(mBound) {
            removeProtocolListeners();
            removeServiceListeners();
            mService = null;
            mBound = false;
        }
        getActivity().unbindService(mConnection);

        // Both flags are cleared so the next start shows no stale error or module details.
        mHasError = false;
        mHasDataSet = false;
        super.onStop();
    }

    @Override
    public void reset() {}

    @Override
    public void onRunError(Exception exception) {
        mHasError = true;
        postUpdatedView();
    }

    @Override
    public void setData(ExceptionBuilder exceptionBuilder) {}

    @Override
    public void onIsDeviceConnected(boolean isDeviceConnected) {
        mIsDeviceConnected = isDeviceConnected;
        // Connecting or disconnecting clears both flags, so details stay "not available" until
        // onNewDataSet runs.
        mHasError = false;
        mHasDataSet = false;
        postUpdatedView();
    }

    @Override
    public void onNewDataSet() {
        mHasDataSet = true;
        postUpdatedView();
    }

    public void postUpdatedView() {
        // updateView runs on the handler's thread after the callback returns, not inside it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateView();
            }
        });
    }

    private void updateView() {
        // Disconnected takes priority over error, which takes priority over connected; for
        // example, connected with an error shows usb_error, while disconnected with an error shows
        // module_disconnected.
        if (!mIsDeviceConnected) {
            findPreference(STATUS_KEY).setSummary(R.string.module_disconnected);
        }
        else if (mHasError) {
            findPreference(STATUS_KEY).setSummary(R.string.usb_error);
        } else {
            findPreference(STATUS_KEY).setSummary(R.string.module_connected);
        }
        if (mHasDataSet) {
            findPreference(MANUFACTURER_KEY).setSummary(R.string.dalvono);
            // With a data set but no protocol, only the manufacturer is updated; the other
            // summaries keep their previous text.
            if(mIProtocol != null) {
                findPreference(NAME_KEY).setSummary(mIProtocol.moduleInfoName());
                if (mIProtocol.dspVersion() != null) {
                    findPreference(DSP_KEY).setSummary(mIProtocol.dspVersion());
                }else {
                    findPreference(DSP_KEY).setSummary(R.string.not_available);
                }

                // A serial number of 0 counts as unavailable, as does a missing service or
                // connection; for example, 0 shows not_available, while 12345 shows "12345".
                if(mService != null && mService.getConnection() != null && mService.getConnection().getSerialNumber() != 0) {
                    findPreference(SERIAL_NO_KEY).setSummary(String.valueOf(mService.getConnection().getSerialNumber()));
                } else {
                    findPreference(SERIAL_NO_KEY).setSummary(R.string.not_available);
                }
            }
        } else {
            findPreference(NAME_KEY).setSummary(R.string.not_available);
            findPreference(MANUFACTURER_KEY).setSummary(R.string.not_available);
            findPreference(DSP_KEY).setSummary(R.string.not_available);
            findPreference(SERIAL_NO_KEY).setSummary(R.string.not_available);
        }
    }

    private void addServiceListeners(){
        mService.addDeviceListener(this);
        mService.addProtocolListener(this);
    }

    private void removeServiceListeners(){
        mService.removeDeviceListener(this);
        mService.removeProtocolListener(this);
    }

    private void addProtocolListeners(){
        // The protocol is fetched again on each call; if the service has none, mIProtocol becomes
        // null and nothing is attached.
        mIProtocol = mService.getProtocol();
        if(mIProtocol != null) {
            mIProtocol.addSensorStatusListener(this);
        }
    }

    private void removeProtocolListeners(){
        if (mIProtocol != null) {
            mIProtocol.removeSensorStatusListener(this);
            // Cleared so that updateView stops reading a protocol this fragment no longer listens
            // to.
            mIProtocol = null;
        }
    }

    @Override
    public void onProtocolCreated() {
        addProtocolListeners();
    }

    @Override
    public void onProtocolRemoved() {
        removeProtocolListeners();
    }
}
