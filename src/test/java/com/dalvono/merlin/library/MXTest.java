package com.dalvono.merlin.library;

import static com.dalvono.merlin.library.WiredTest.number;
import static com.dalvono.merlin.library.WiredTest.status;
import static com.dalvono.merlin.library.WiredTest.tapStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.util.SparseArray;

import com.dalvono.harrier.jni.adapter.MXAdapter;
import com.dalvono.harrier.library.classes.IProtocol;
import com.dalvono.harrier.library.classes.MX;
import com.dalvono.merlin.library.activities.MerlinActivity;
import com.dalvono.merlin.library.opengl.Parameter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

/** Wired monitoring with the MX board (pid 4609) through the native library's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MXTest {

    static final String SAMPLE = "src/test/resources/mx_sample.bin";

    private final Host host = new Host();
    private final Events events = new Events();
    private MerlinActivity activity;
    private UsbDevice device;

    @Before
    public void setUp() {
        System.setProperty("usbserial.replay", SAMPLE);
        Host.setMode("wired");
    }

    @After
    public void tearDown() throws Exception {
        host.endStream();
        Host.reset();
    }

    @Test
    public void streamShowsSpO2AndPulseRateOnHome() throws Exception {
        start();
        Host.idle(2000);
        assertTrue(Host.await(() -> "97".equals(number(activity, R.id.home_spo2)) && "78".equals(number(activity, R.id.home_pulse_rate))));
    }

    @Test
    public void waveformScaledByEncodingDividerAndBeatsGoOnAfterABadFrame() throws Exception {
        // The sample's first waveform frame (data and quality records of 29 bytes at 143 and 172)
        // with a sixth data value but five quality values, then the sample.
        byte[] sample = Files.readAllBytes(new File(SAMPLE).toPath());
        byte[] stream = new byte[62 + sample.length];
        System.arraycopy(sample, 143, stream, 0, 29);
        stream[8] = 6;
        System.arraycopy(sample, 172, stream, 33, 29);
        System.arraycopy(sample, 0, stream, 62, sample.length);
        replay(stream);
        start();
        host.service.get().getProtocol().setWaveListener(events);
        host.service.get().getProtocol().setHeartBeatListener(events);
        Host.idle(2000);

        // MX drops the bad frame; all 500 samples and 12 beats of the sample's frames follow.
        assertTrue(Host.await(() -> events.size() == 500 && events.beats == 12));
        // The sample's first samples, sent in tenths (INT16_10): 630, 730, 830, 920, 1010.
        assertEquals("[63.0, 73.0, 83.0, 92.0, 101.0]", events.subList(0, 5).toString());
    }

    @Test
    public void negativeWaveformSamplesKeepTheirSign() throws Exception {
        // The sample's first waveform frame with its first two samples as the 16-bit words of
        // -200 and -500 tenths (INT16_10), then the sample.
        byte[] sample = Files.readAllBytes(new File(SAMPLE).toPath());
        byte[] stream = new byte[58 + sample.length];
        System.arraycopy(sample, 143, stream, 0, 58);
        System.arraycopy(new byte[] {0x38, (byte) 0xFF, 0, 0, 0x0C, (byte) 0xFE, 0, 0}, 0, stream, 9, 8);
        System.arraycopy(sample, 0, stream, 58, sample.length);
        replay(stream);
        start();
        host.service.get().getProtocol().setWaveListener(events);
        Host.idle(2000);

        assertTrue(Host.await(() -> events.size() >= 5));
        assertEquals("[-20.0, -50.0, 83.0, 92.0, 101.0]", events.subList(0, 5).toString());
    }

    @Test
    public void sensorOffPatientShowsItsStatusAndStopsSessionValues() throws Exception {
        // The sample up to its first system-exception record with the sensor-off-patient bit.
        replay(Arrays.copyOf(Files.readAllBytes(new File(SAMPLE).toPath()), 2775 + 13));
        start();
        host.service.get().getProtocol().setCurrentSessionListener(events);
        Host.idle(2000);

        assertTrue(Host.await(() -> activity.getString(R.string.exc_sensor_off_patient).equals(status(activity))));
        assertTrue(events.contains("values"));
        assertEquals("reset", events.get(events.size() - 1));
    }

    @Test
    public void deinitializeReleasesTheHandleAndDropsLaterData() throws Exception {
        start();
        Host.idle(2000);
        assertTrue(Host.await(() -> "78".equals(number(activity, R.id.home_pulse_rate))));
        MX mx = (MX) host.service.get().getProtocol();
        long handle = mx.getMMXBIPtr();

        Host.detach(device);
        mx.addParameterListeners(Collections.<Integer, IProtocol.NewValueListener>singletonMap(1, events));
        mx.onNewData(Files.readAllBytes(new File(SAMPLE).toPath()));

        assertEquals(0, mx.getMMXBIPtr());
        assertNull(new MXAdapter(mx).mmxbiReadMX(handle, new byte[0]));
        assertTrue(events.isEmpty());
    }

    /** Has the board's port replay the given stream. */
    private static void replay(byte[] stream) throws Exception {
        File file = File.createTempFile("sample", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), stream);
        System.setProperty("usbserial.replay", file.getPath());
    }

    /** Plugs in the board, asks for and gets permission; the board is configured 2 s later. */
    private void start() {
        activity = host.launch();
        device = Host.attach(4609);
        tapStatus(activity);
        host.grant(device);
    }

    /** What MX hands a listener: wave samples, session values and resets, parameter values; beats are counted. */
    static class Events extends Vector<String> implements IProtocol.NewWaveValueListener,
            IProtocol.NewValuesListener, IProtocol.NewValueListener, IProtocol.HeartBeatListener {

        volatile int beats;

        public void beat() {
            beats++;
        }

        public void setSpO2Value(int value) {
        }

        public void newValue(long time, float y, float x) {
            add(String.valueOf(y));
        }

        public void newValues(long time, SparseArray<Parameter> values) {
            add("values");
        }

        public void newValue(long time, Parameter parameter) {
            add(String.valueOf(parameter.value));
        }

        public void reset() {
            add("reset");
        }
    }
}
