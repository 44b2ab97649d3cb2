/*
 * Drives the wired monitoring path end to end under Robolectric. Each test launches MerlinActivity
 * through Host and attaches a USB device by product id, and the serial read loop replays the
 * sample file as if it came from the board. setUp must run before any launch, because it points
 * the replay at the sample and switches Host to wired mode; tearDown ends the stream and resets
 * Host's static state. stream() is the shared sequence of tapping the status text, granting
 * permission and waiting for Home to show the sample's last values. The static status, number and
 * tapStatus helpers are also used by WirelessTest.
 */
package com.dalvono.merlin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvono.merlin.library.activities.MerlinActivity;
import com.dalvono.merlin.library.view.WaveformView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.util.Arrays;

/** Wired monitoring with the MS board (pid 4096/4112), from plugging in to Home's values. */
@RunWith(RobolectricTestRunner.class)
public class WiredTest {

    static final String SAMPLE = "src/test/resources/ms_sample.bin";
    /**
     * Bytes per set in the sample file; the sensor-off test cuts the file at 6 * SET = 5292 bytes,
     * which ends right after set 5.
     */
    static final int SET = 63 * 14;

    private Host host = new Host();
    private MerlinActivity activity;

    @Before
    public void setUp() {
        // Set again for every test because the sensor-off test points this JVM-wide property at a
        // truncated copy, and that value would otherwise carry over.
        System.setProperty("usbserial.replay", SAMPLE);
        System.setProperty("usbserial.chunkDelayMs", "2");   // the sample in 0.3 s, not the line's 9 s
        Host.setMode("wired");
    }

    @After
    public void tearDown() throws Exception {
        host.endStream();
        Host.reset();
    }

    @Test
    public void attachGrantAndStreamShowValuesOnHome() throws Exception {
        activity = host.launch();
        UsbDevice device = Host.attach(4112);
        // Before permission is granted, the status text reports that it is missing.
        assertEquals(activity.getString(R.string.usb_has_no_permission), status());

        stream(device);

        assertEquals("96", number(R.id.home_spo2));
        assertEquals("2.1", number(R.id.home_perfusion_index));
        // Reads the private mSeenMin of the pleth trace inside WaveformView; a value below zero
        // shows that replayed samples below zero reached the trace.
        assertTrue((float) ReflectionHelpers.getField(ReflectionHelpers.getField(activity.findViewById(R.id.waveform), "mPleth"), "mSeenMin") < 0);
        // Once values are streaming, the status text is empty.
        assertEquals("", status());
    }

    @Test
    public void sensorOffPatientBitShowsItsStatusAndPopup() throws Exception {
        // The sample up to its first sensor-off set (set 5).
        File file = File.createTempFile("sample", ".bin");
        file.deleteOnExit();
        // Arrays.copyOf keeps only the first 6 * SET bytes, which are sets 0 through 5, so the
        // stream stops on the sensor-off set and no later set replaces its status.
        Files.write(file.toPath(), Arrays.copyOf(Files.readAllBytes(new File(SAMPLE).toPath()), 6 * SET));
        System.setProperty("usbserial.replay", file.getPath());
        activity = host.launch();

        UsbDevice device = Host.attach(4096);
        // As in stream(), the first tap asks for USB permission.
        tapStatus();
        host.grant(device);
        Host.idle(2000);
        assertTrue(Host.await(() -> activity.getString(R.string.exc_sensor_off_patient).equals(status())));

        // While the sensor is off the patient, SpO2 shows "--".
        assertEquals("--", number(R.id.home_spo2));
        // A second tap on the status text, which now shows the exception, opens a dialog with the
        // matching popup text.
        tapStatus();
        assertEquals(activity.getString(R.string.popup_exc_sensor_off_patient),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void heartbeatPlaysToneOfCurrentSpO2OnlyWithSoundOn() throws Exception {
        activity = host.launch();
        UsbDevice device = Host.attach(4096);
        stream(device);
        SoundPool heartBeat = ReflectionHelpers.getField(host.service.get(), "mHeartBeat");
        // A playback of R.raw.pb096 matches the streamed SpO2 of 96.
        assertFalse(shadowOf(heartBeat).getResourcePlaybacks(R.raw.pb096).isEmpty());

        // commit() writes synchronously, so the setting is in place before the second stream
        // begins.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_sound_on", false).commit();
        // Clearing the recorded playbacks leaves only those of the second stream to check.
        shadowOf(heartBeat).clearPlayed();
        Host.detach(device);
        stream(Host.attach(4096));
        assertTrue(shadowOf(heartBeat).getResourcePlaybacks(R.raw.pb096).isEmpty());
    }

    @Test
    public void detachResetsToNotConnected() throws Exception {
        activity = host.launch();
        UsbDevice device = Host.attach(4096);
        stream(device);

        Host.detach(device);

        // After detach, the status returns to not connected and SpO2 returns to "--".
        assertEquals(activity.getString(R.string.usb_not_connected), status());
        assertEquals("--", number(R.id.home_spo2));
    }

    @Test
    public void waveformDrawsABarForEachBeatOfAFastPulse() throws Exception {
        activity = host.launch();
        WaveformView waveform = activity.findViewById(R.id.waveform);
        // 12 s of a 288 bpm pulse at the board's 16 ms, a beat on every 13th sample: the last 10 s
        // (625 slots) hold 48 beats, the last 5.6 s (351 slots) 27.
        for (int i = 0; i < 750; i++) {
            // The timestamp is i * 16 ms and the value is 0.5 on a beat, 0 otherwise; for example,
            // the last beat is i = 741 at 11856 ms.
            waveform.newValue(i * 16, 0, i % 13 == 0 ? 0.5f : 0);
        }
        Object sigIq = ReflectionHelpers.getField(waveform, "mSigIq");
        // Each buffer holds four floats per bar, so position() / 4 counts bars: the 48 beats of
        // the landscape window plus one.
        assertEquals(1 + 48, ((FloatBuffer) ReflectionHelpers.getField(sigIq, "mPointsLandscape")).position() / 4);
        assertEquals(1 + 27, ((FloatBuffer) ReflectionHelpers.getField(sigIq, "mPointsPortrait")).position() / 4);
    }

    /** Asks for and gets permission, lets the board be configured, and waits for the last set. */
    private void stream(UsbDevice device) throws Exception {
        tapStatus();
        host.grant(device);
        Host.idle(2000);
        // Polls through Host.await until both fields show the sample's final values, SpO2 96 and
        // pulse rate 75.
        assertTrue(Host.await(() -> "96".equals(number(R.id.home_spo2)) && "75".equals(number(R.id.home_pulse_rate))));
    }

    private void tapStatus() {
        tapStatus(activity);
    }

    private String status() {
        return status(activity);
    }

    private String number(int id) {
        return number(activity, id);
    }

    /**
     * The first child of sensorStatus is the status text. Clicking it either asks for USB
     * permission or, when it shows an exception, opens that exception's popup.
     */
    static void tapStatus(MerlinActivity activity) {
        ((ViewGroup) activity.findViewById(R.id.sensorStatus)).getChildAt(0).performClick();
        Host.idle(0);
    }

    static String status(MerlinActivity activity) {
        return ((TextView) ((ViewGroup) activity.findViewById(R.id.sensorStatus)).getChildAt(0)).getText().toString();
    }

    /** The number a ParameterView shows. */
    static String number(MerlinActivity activity, int id) {
        // Reads ParameterView's private mTextValue and then its mText by reflection, which gives
        // the shown string, "--" when there is no value.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity.findViewById(id), "mTextValue"), "mText");
    }
}
