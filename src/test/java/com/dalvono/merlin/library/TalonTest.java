package com.dalvono.merlin.library;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.SparseArray;

import com.dalvono.harrier.library.classes.ExceptionBuilder;
import com.dalvono.harrier.library.classes.IProtocol;
import com.dalvono.harrier.library.classes.Talon;
import com.dalvono.merlin.library.opengl.Parameter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Talon's rules, fed with frames of the sample file (at their offsets in it). */
@RunWith(RobolectricTestRunner.class)
public class TalonTest {

    private static final int DEVICE_INFO = 0, T3 = 554, T6 = 1022, T7 = 1178, T8 = 1334, BAD_T9 = 1490, T9 = 1529, T10 = 1655;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Talon mTalon = new Talon(mApp);
    private final SparseArray<List<Float>> mValues = new SparseArray<>();
    private final List<String> mStatus = new ArrayList<>();

    private byte[] sample(int from, int to) throws Exception {
        return Arrays.copyOfRange(Files.readAllBytes(Paths.get(BleSensor.REPLAY)), from, to);
    }

    /** Sends a frame of the sample; the device info first lets the listeners in. */
    private void feed(int offset) throws Exception {
        byte[] head = sample(offset, offset + 3);
        mTalon.onNewData(sample(offset, offset + (head[2] & 0xFF) + 5));
    }

    private void listen() throws Exception {
        feed(DEVICE_INFO);
        Map<Integer, IProtocol.NewValueListener> listeners = new HashMap<>();
        for (final int param : new int[]{1, 2, 4, 8, 16}) {
            mValues.put(param, new ArrayList<Float>());
            listeners.put(param, new IProtocol.NewValueListener() {
                public void newValue(long time, Parameter parameter) {
                    mValues.get(param).add(parameter.value);
                }

                public void reset() {
                }
            });
        }
        mTalon.addParameterListeners(listeners);
        mTalon.addSensorStatusListener(new IProtocol.SensorStatusListener() {
            public void setData(ExceptionBuilder exceptionBuilder) {
                mStatus.add(exceptionBuilder.getStatus());
            }

            public void onNewDataSet() {
            }

            public void onRunError(Exception e) {
            }

            public void reset() {
            }
        });
    }

    @Test
    public void dropsAFrameWithBadCrcAndReassemblesSplitOnes() throws Exception {
        listen();
        byte[] stream = sample(BAD_T9, T10);
        for (int i = 0; i < stream.length; i += 20) {
            mTalon.onNewData(Arrays.copyOfRange(stream, i, Math.min(i + 20, stream.length)));
        }
        // Only the good copy of t=9 arrives, whole.
        assertEquals(Arrays.asList(95f), mValues.get(1));
        assertEquals(1, mStatus.size());
    }

    @Test
    public void mapsMaskOrderToParameterIds() throws Exception {
        // The device info leaves RRp out; the first frame that holds it makes it known.
        feed(T3);
        listen();
        feed(T3);
        // The frame sends SpO2, PR, PVI, PI, RRp; ids are SpO2 1, PR 2, PI 4, PVI 8, RRp 16.
        assertEquals(97f, mValues.get(1).get(0), 0);
        assertEquals(73f, mValues.get(2).get(0), 0);
        assertEquals(2.31f, mValues.get(4).get(0), 0.001);
        assertEquals(12f, mValues.get(8).get(0), 0);
        assertEquals(14f, mValues.get(16).get(0), 0);
    }

    @Test
    public void showsTheExceptionOfHighestPriority() throws Exception {
        listen();
        for (int frame : new int[]{T6, T7, T8, T9, T10}) {
            feed(frame);
        }
        // Low SpO2 IQ; interference over low PR confidence; low perfusion over low PI confidence;
        // none; off patient.
        assertEquals(Arrays.asList(mApp.getString(R.string.param_exc_spo2_low_sig_iq),
                mApp.getString(R.string.exc_interference_detected), mApp.getString(R.string.exc_low_perfusion), "",
                mApp.getString(R.string.exc_sensor_off_patient)), mStatus);
    }
}
