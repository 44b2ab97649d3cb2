/*
 * Shows live waveform, sensor status and parameter values from the protocol that DalvonoService
 * holds. The service is bound in onCreateView and unbound in onDestroyView, so the binding lasts
 * as long as the view. On connection the fragment takes the protocol and hands the service to the
 * status view. It then registers itself for protocol changes and the status view for device
 * changes, sizes the waveform and layout, and wires the three views into the protocol.
 * onProtocolCreated and onProtocolRemoved redo or undo that wiring when the service swaps
 * protocols. Activity callbacks detach the views when the app's last activity stops and reattach
 * them when the first one starts.
 */
package com.dalvono.merlin.library.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvono.harrier.library.classes.ActivityLifeCycleHandler;
import com.dalvono.harrier.library.classes.BluetoothLEConnection;
import com.dalvono.harrier.library.classes.IProtocol;
import com.dalvono.harrier.library.classes.DalvonoService;
import com.dalvono.merlin.library.R;
import com.dalvono.merlin.library.utility.BuildVersionHelper;
import com.dalvono.merlin.library.view.ParameterLayout;
import com.dalvono.merlin.library.view.SensorStatusView;
import com.dalvono.merlin.library.view.WaveformView;

public class HomeFragment extends Fragment implements DalvonoService.ProtocolListener, ActivityLifeCycleHandler.ActivityCallbackListener {

    /**
     * Fallback passed to updateSamplingRate when no service reference is available.
     */
    private static final int  DEFAULT_SAMPLING_INTERVAL = 16;
    private WaveformView mWaveformGLView;
    private SensorStatusView mSensorStatusView;
    private IProtocol mIProtocol;
    private ParameterLayout mParameterLayout;
    private DalvonoService mService;
    /**
     * Set only at the end of onServiceConnected; the activity callbacks check it before touching
     * listeners.
     */
    private boolean mBound = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home, container, false);
        mWaveformGLView = (WaveformView) view.findViewById(R.id.waveform);
        mSensorStatusView = (SensorStatusView) view.findViewById(R.id.sensorStatus);
        mParameterLayout = (ParameterLayout) view.findViewById(R.id.paramLayout);

        Intent intent = new Intent(getActivity(), DalvonoService.class);
        // The views are looked up first because onServiceConnected uses all three of them.
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // This static registration is removed again in onDestroyView.
        ActivityLifeCycleHandler.addActivityCallbackListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {

        // The listeners are removed before the views are nulled, because the removal helpers pass
        // those views and call mParameterLayout.
        removeProtocolListeners();
        removeServiceListeners();

        getActivity().unbindService(mConnection);
        mService = null;

        ActivityLifeCycleHandler.removeActivityCallbackListener(this);

        mParameterLayout = null;

        mWaveformGLView.clearSurface();
        mWaveformGLView = null;

        mSensorStatusView.removeService();
        mSensorStatusView = null;

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(BuildVersionHelper.hasMarshmallow()) {
            // Update the sensor status view once the activity is on focus
            mSensorStatusView.postUpdateView();

            // Restart the Bluetooth LE connection when the fragment resumes
            if (mService != null && mService.getConnection() != null && mService.getConnection() instanceof BluetoothLEConnection) {
               // After the fragment resumes, a Bluetooth LE connection is restarted through the
               // service's current connection.
               mService.getConnection().start();
            }
        }
    }

    /**
     * When the service is connected, take the IProtocol from the Dalvono service
     * and start listening to it.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            DalvonoService.LocalBinder localBinder = (DalvonoService.LocalBinder) binder;
            mService = localBinder.getService();
            mIProtocol = mService.getProtocol();
            // The status view gets the service before it is registered as a device listener.
            // updateHomeUI builds the layout from the protocol before addProtocolListeners
            // attaches the views.
            mSensorStatusView.setService(mService);
            addServiceListeners();
            updateHomeUI();
            addProtocolListeners();
            // Set last, so onActivityStart cannot attach listeners before the protocol has been
            // taken.
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Listeners are not removed here; onDestroyView only removes service listeners while
            // mService is non-null.
            mIProtocol = null;
            mService = null;
            mBound = false;
        }
    };

    private void addServiceListeners(){
        if (mService != null) {
            mService.addProtocolListener(this);
            mService.addDeviceListener(mSensorStatusView);
        }
    }

    private void removeServiceListeners(){
        if (mService != null) {
            mService.removeProtocolListener(this);
            mService.removeDeviceListener(mSensorStatusView);
        }
    }

    private void addProtocolListeners(){
        if(mIProtocol != null) {
            mIProtocol.setWaveListener(mWaveformGLView);
            mIProtocol.addSensorStatusListener(mSensorStatusView);
            mParameterLayout.addListeners(mIProtocol);
        }
    }

    private void removeProtocolListeners(){
        if(mIProtocol != null) {
            // The wave listener is a single slot, so passing null detaches the waveform view.
            mIProtocol.setWaveListener(null);
            mIProtocol.removeSensorStatusListener(mSensorStatusView);
            mParameterLayout.removeListeners(mIProtocol);
        }
    }

    /**
     * Update the view when protocol is connected.
     */
    private void updateHomeUI() {
        if(mIProtocol != null) {
            if (mService == null) {
                mWaveformGLView.updateSamplingRate(DEFAULT_SAMPLING_INTERVAL);
            } else {
                // The sampling interval comes from the service's current connection, so this
                // assumes a connection exists.
                mWaveformGLView.updateSamplingRate(mService.getConnection().getSamplingInterval());
            }
            mParameterLayout.updateLayout(mIProtocol);
        }
    }

    /**
     * On protocol created callback
     */
    @Override
    public void onProtocolCreated() {
        // Callbacks that arrive after onDestroyView cleared mService are ignored.
        if(mService != null) {
            mIProtocol = mService.getProtocol();
            updateHomeUI();
            addProtocolListeners();
        }
    }

    /**
     * On protocol removed callback
     */
    @Override
    public void onProtocolRemoved() {
        removeProtocolListeners();
        // Clears the last trace so no waveform from the removed protocol stays on screen.
        mWaveformGLView.clearSurface();
        mIProtocol = null;
    }

    @Override
    public void onActivityStart(boolean firstActivity) {
        // Only the app's first start and last stop toggle protocol listeners, and only while bound.
        // Stop also resets the views so stale readings are not shown.
        if (mBound && firstActivity) {
            addProtocolListeners();
        }
    }

    @Override
    public void onActivityStop(boolean lastActivity) {
        if(mBound && lastActivity) {
            removeProtocolListeners();
            mSensorStatusView.reset();
            mWaveformGLView.resetSurface();
            mParameterLayout.reset();
        }
    }
}
