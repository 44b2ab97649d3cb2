/*
 * Common base for device protocols that keeps listener registrations, the connection and sensor
 * state in protected fields. setConnection makes this object the connection's data listener.
 * deinitialize clears the finger flag and resets each registered listener. The sensor-status and
 * per-parameter listener sets are copy-on-write, so iterating them while listeners are added or
 * removed does not fail.
 */
package com.dalvono.merlin.library.protocol;

import android.content.Context;

import com.dalvono.harrier.library.classes.IConnection;
import com.dalvono.harrier.library.classes.IProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.Map;

public abstract class BaseProtocol implements IProtocol {

	protected final Context mContext;

	protected short mSWVersion;

	protected NewWaveValueListener mWaveListener = null;
	protected HeartBeatListener mHeartBeatListener = null;
	protected NewValuesListener mCurrentSessionListener = null;
	/**
	 * Keys are parameter types. Only keys already present here accept listeners, and
	 * getParameterList reports exactly these keys.
	 */
	protected HashMap<Integer, CopyOnWriteArraySet<NewValueListener>> mParameterListeners = new HashMap<Integer, CopyOnWriteArraySet<NewValueListener>>();
	protected CopyOnWriteArraySet<SensorStatusListener> mSensorStatusListeners = new CopyOnWriteArraySet<SensorStatusListener>();

	protected IConnection mConnection = null;
	protected boolean mIsSensorOnFinger = false;

	public BaseProtocol(Context context) {
		mContext = context;
	}

	@Override
	public void addParameterListeners(Map<Integer, NewValueListener> listeners) {
		for (Integer key : listeners.keySet()) {
			// Listeners for keys absent from this map, and null listeners, are silently skipped; a
			// listener already in a key's set is not added twice.
			if (mParameterListeners.containsKey(key) && listeners.get(key) != null && !mParameterListeners.get(key).contains(listeners.get(key))) {
				mParameterListeners.get(key).add(listeners.get(key));
			}
		}
	}

	@Override
	public void removeParameterListeners(Map<Integer, NewValueListener> listeners) {
		for (Integer key : listeners.keySet()) {
			if (mParameterListeners.containsKey(key) && mParameterListeners.get(key).contains(listeners.get(key))) {
				mParameterListeners.get(key).remove(listeners.get(key));
			}
		}
	}

	@Override
	public void setCurrentSessionListener(NewValuesListener listener) {
		mCurrentSessionListener = listener;
	}

	@Override
	public void setHeartBeatListener(HeartBeatListener listener) {
		mHeartBeatListener = listener;
	}

	@Override
	public void setWaveListener(NewWaveValueListener listener) {
		mWaveListener = listener;
	}

	@Override
	public void addSensorStatusListener(SensorStatusListener listener) {
		if (listener != null && !mSensorStatusListeners.contains(listener))
			mSensorStatusListeners.add(listener);
	}

	@Override
	public void removeSensorStatusListener(SensorStatusListener listener) {
		if (mSensorStatusListeners.contains(listener))
			mSensorStatusListeners.remove(listener);
	}

	@Override
	public void setConnection(IConnection conn) {
		// Detaching the old connection first keeps it from delivering data to this protocol after
		// the swap; passing null only detaches.
		if (mConnection != null) {
			mConnection.setNewDataListener(null);
		}

		mConnection = conn;

		if (mConnection != null) {
			mConnection.setNewDataListener(this);
		}
	}

	@Override
	public synchronized void deinitialize() {
		mIsSensorOnFinger = false;
		if (mWaveListener != null)
			mWaveListener.reset();
		for (Integer key : mParameterListeners.keySet()) {
			for (NewValueListener listener : mParameterListeners.get(key)) {
				listener.reset();
			}
		}
		if (mCurrentSessionListener != null)
			mCurrentSessionListener.reset();
		for (SensorStatusListener listener : mSensorStatusListeners) {
			listener.reset();
		}
	}

	@Override
	public String dspVersion() {
		if (mSWVersion == 0)
			return null;
		return "" + ((mSWVersion >> 12) & 0xF) + "." + ((mSWVersion >> 8) & 0xF) + "." + ((mSWVersion >> 4) & 0xF) + "." + ((mSWVersion >> 0) & 0xF);
	}

	@Override
	public ArrayList<Integer> getParameterList() {
		ArrayList<Integer> ret = new ArrayList<Integer>();
		// The order follows HashMap iteration and is unspecified.
		for (Integer type : mParameterListeners.keySet()) {
			ret.add(type);
		}
		return ret;
	}

	@Override
	public boolean isSensorOnFinger() {
		return mIsSensorOnFinger;
	}

	@Override
	public void onRunError(Exception e) {
		for (SensorStatusListener listener : mSensorStatusListeners) {
			listener.onRunError(e);
		}
	}

}
