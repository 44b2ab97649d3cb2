/*
 * Declares a device protocol that receives raw bytes, timeouts, errors and descriptor-write events
 * from an IConnection, since it extends that interface's data listener, and passes its results to
 * the listener interfaces nested here. BluetoothLEConnection.start(IProtocol) calls setConnection
 * and then initialize before it begins GATT service discovery, so initialize can rely on the
 * connection already being set.
 */
package com.dalvono.harrier.library.classes;

import android.util.SparseArray;

import com.dalvono.merlin.library.opengl.Parameter;
import com.dalvono.merlin.library.trend.ParameterSummary;

import java.util.ArrayList;
import java.util.Map;

public interface IProtocol extends IConnection.NewDataListener {
    void deinitialize();

    void removeParameterListeners(Map<Integer, NewValueListener> parameterList);

    void setCurrentSessionListener(NewValuesListener newValuesListener);

    void setWaveListener(NewWaveValueListener newWaveValueListener);

    ArrayList<Integer> getParameterList();

    void addParameterListeners(Map<Integer, NewValueListener> parameterList);

    void setTrendSessionSummaryListener(TrendSessionSummaryListener trendSessionSummaryListener);

    void setHeartBeatListener(HeartBeatListener heartBeatListener);

    void getSessionSummaryRecord(int sessionId);

    void addSensorStatusListener(SensorStatusListener listener);

    void removeSensorStatusListener(SensorStatusListener listener);

    boolean isSensorOnFinger();

    void clearDeviceHistory();

    String moduleInfoName();

    String dspVersion();

    String sensorName();

    void setConnection(IConnection connection);

    /**
     * The boolean result is ignored by BluetoothLEConnection.start(IProtocol), which starts
     * service discovery whether this returns true or false.
     */
    boolean initialize();

    void getDeviceInfo();

    public interface SensorStatusListener {

        void setData(ExceptionBuilder exceptionBuilder);

        void onNewDataSet();

        void onRunError(Exception e);

        void reset();
    }

    public interface HeartBeatListener {
        void beat();

        void setSpO2Value(int value);
    }

    public interface NewValueListener {
        void newValue(long time, Parameter parameter);

        void reset();
    }

    public interface NewValuesListener {
        void newValues(long time, SparseArray<Parameter> values);

        void reset();
    }

    public interface NewWaveValueListener {
        /**
         * The y value comes before x, so implementers must keep that argument order.
         */
        void newValue(long time, float y, float x);

        void reset();
    }

    public interface TrendSessionSummaryListener {
        void newTrendSessionSummary(int sessionId, int duration, ArrayList<ParameterSummary> parameterSummaries);

        void onClearAllTrend();

        void onGetDeviceInfo(int cmd);
    }

}
