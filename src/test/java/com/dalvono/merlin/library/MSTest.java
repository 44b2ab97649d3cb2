/*
 * Feeds a recorded board stream (ms_sample.bin) to MS in 64-byte chunks and checks the values,
 * times and status texts it hands its listeners, and that MSBoard, fed the same chunks, hands the
 * same values. Each test takes the sample bytes, cuts out or alters packets, and passes the result
 * to feed, which registers the collectors and then pushes the bytes. The ms field, the collectors
 * and statuses are fresh for each test, since JUnit builds a new instance per test method.
 */
package com.dalvono.merlin.library;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.dalvono.harrier.library.classes.ExceptionBuilder;
import com.dalvono.harrier.library.classes.IProtocol;
import com.dalvono.harrier.library.classes.MS;
import com.dalvono.merlin.library.opengl.Parameter;
import com.dalvono.merlin.library.sensor.MSBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** MS's reading of the board's packets (sample: ms_sample.bin, ten sets), and MSBoard's reading of the same. */
@RunWith(RobolectricTestRunner.class)
public class MSTest {

    /**
     * One set is 63 packets of 14 bytes (sequences 0 to 62), so the offsets below read set * SET +
     * packet * 14 + byte; the ten-set sample is 8820 bytes.
     */
    private static final int SET = 63 * 14;

    private final Context context = RuntimeEnvironment.getApplication();
    private final MS ms = new MS(context);
    private final Values spO2 = new Values();
    private final Values pulseRate = new Values();
    private final Values pi = new Values();
    private final List<String> statuses = new ArrayList<>();

    @Test
    public void msBoardGivesItsListenersTheSameValuesAsMS() throws Exception {
        MSBoard board = new MSBoard(context, (UsbManager) context.getSystemService(Context.USB_SERVICE));
        Values boardSpO2 = new Values(), boardPulseRate = new Values(), boardPi = new Values();
        board.addSpO2Listener(boardSpO2);
        board.addPulseRateListener(boardPulseRate);
        board.addPerfusionIndexListener(boardPi);
        byte[] sample = sample();
        // 64 is not a multiple of 14, so packets are split across onNewData calls, as they are in
        // feed.
        for (int i = 0; i < sample.length; i += 64) {
            board.onNewData(Arrays.copyOfRange(sample, i, Math.min(i + 64, sample.length)));
        }
        feed(sample);

        // Sets 5 and 6 of the sample give 0 for both SpO2 and pulse rate.
        assertEquals(Arrays.asList(97f, 98f, 97f, 98f, 98f, 0f, 0f, 97f, 96f, 96f), spO2.values);
        assertEquals(Arrays.asList(72f, 73f, 74f, 75f, 76f, 0f, 0f, 77f, 76f, 75f), pulseRate.values);
        assertEquals(spO2.values, boardSpO2.values);
        assertEquals(pulseRate.values, boardPulseRate.values);
        assertEquals(pi.values, boardPi.values);
    }

    @Test
    public void sequenceGapDropsTheSetUntilTheNextSequenceZero() throws Exception {
        byte[] sample = sample();
        // The copy leaves out set 0's packet 5 (bytes 70 to 83), so set 0 yields no value and the
        // first pulse rate, 73, is set 1's.
        byte[] gap = new byte[sample.length - 14];
        System.arraycopy(sample, 0, gap, 0, 5 * 14);
        System.arraycopy(sample, 6 * 14, gap, 5 * 14, gap.length - 5 * 14);

        feed(gap);

        assertEquals(9, spO2.values.size());
        assertEquals(73f, pulseRate.values.get(0), 0);
    }

    @Test
    public void timeRunsOnAcrossAWrapWhoseLastPacketWasLost() throws Exception {
        // Set 4 loses its sequence 62, so set 5 is dropped too; sets 0-3 and 6-9 give values.
        byte[] sample = sample();
        byte[] lost = new byte[sample.length - 14];
        // 4 * SET + 62 * 14 = 4396 bytes reach through set 4's packet 61; the second copy resumes
        // at set 5, skipping 14 bytes.
        System.arraycopy(sample, 0, lost, 0, 4 * SET + 62 * 14);
        System.arraycopy(sample, 5 * SET, lost, 4 * SET + 62 * 14, 5 * SET);
        MSBoard board = new MSBoard(context, (UsbManager) context.getSystemService(Context.USB_SERVICE));
        Values boardSpO2 = new Values();
        board.addSpO2Listener(boardSpO2);
        for (int i = 0; i < lost.length; i += 64) {
            board.onNewData(Arrays.copyOfRange(lost, i, Math.min(i + 64, lost.length)));
        }
        feed(lost);

        // Each set spans 1008 ms (63 packets of 16 ms); the step from set 3 to set 6 is three
        // sets, 3024 ms, so time counts the dropped sets.
        List<Long> steps = Arrays.asList(1008L, 1008L, 1008L, 3024L, 1008L, 1008L, 1008L);
        assertEquals(steps, spO2.steps());
        assertEquals(steps, boardSpO2.steps());
    }

    @Test
    public void bufferCompactionKeepsPacketsSplitAcrossIt() throws Exception {
        byte[] sample = sample();
        byte[] twice = Arrays.copyOf(sample, 2 * sample.length);
        System.arraycopy(sample, 0, twice, sample.length, sample.length);

        // 17640 is twice the 8820-byte sample, so the buffer must move unread bytes while a packet
        // straddles the move; the second ten values must equal the first.
        feed(twice); // 17640 bytes through MS's 10 KB buffer

        assertEquals(20, spO2.values.size());
        assertEquals(spO2.values.subList(0, 10), spO2.values.subList(10, 20));
        assertEquals(pi.values.subList(0, 10), pi.values.subList(10, 20));
    }

    @Test
    public void exceptionTextsFollowMSPriority() throws Exception {
        byte[] s = sample();
        s[7 * 14 + 3] = 0x24;                      // set 0: sensor off patient + low perfusion
        s[SET + 7 * 14 + 2] = 0x10;                // set 1: no cable connected too
        s[SET + 7 * 14 + 3] = 0x24;
        s[2 * SET + 19 * 14 + 5] = 1;              // set 2: only SpO2 low signal IQ
        s[3 * SET + 7 * 14 + 3] = 0x20;            // set 3: board failure 7 over sensor off
        s[3 * SET + 62 * 14 + 3] = 7;

        // Only sets 0 to 3 are fed, so the four expected texts come from the four altered sets, in
        // order.
        feed(Arrays.copyOf(s, 4 * SET));

        assertEquals(Arrays.asList(context.getString(R.string.exc_sensor_off_patient),
                context.getString(R.string.exc_no_cable_connected),
                context.getString(R.string.param_exc_spo2_low_sig_iq),
                context.getString(R.string.exc_board_failure, 7)), statuses);
    }

    private void feed(byte[] stream) {
        // Parameter ids 1, 2 and 4 route SpO2, pulse rate and perfusion index to their collectors.
        ms.addParameterListeners(new java.util.HashMap<Integer, IProtocol.NewValueListener>() {{
            put(1, spO2);
            put(2, pulseRate);
            put(4, pi);
        }});
        ms.addSensorStatusListener(new IProtocol.SensorStatusListener() {
            public void setData(ExceptionBuilder exceptionBuilder) {
                // Each status the builder reports is kept in order of arrival, for
                // exceptionTextsFollowMSPriority.
                statuses.add(exceptionBuilder.getStatus());
            }
            public void onNewDataSet() { }
            public void onRunError(Exception e) { }
            public void reset() { }
        });
        for (int i = 0; i < stream.length; i += 64) {
            ms.onNewData(Arrays.copyOfRange(stream, i, Math.min(i + 64, stream.length)));
        }
    }

    private static byte[] sample() throws Exception {
        // The path is relative to the working directory, so tests must run from the module root.
        return Files.readAllBytes(new File("src/test/resources/ms_sample.bin").toPath());
    }

    /** The values a reader hands one parameter's listener. */
    static class Values implements IProtocol.NewValueListener, MSBoard.NewValueListener {
        /**
         * Values and times are appended together, so index i of each belongs to the same call.
         */
        final List<Float> values = Collections.synchronizedList(new ArrayList<Float>());
        final List<Long> times = Collections.synchronizedList(new ArrayList<Long>());

        public void newValue(long time, Parameter parameter) {
            values.add(parameter.value);
            times.add(time);
        }

        /** The time from each value to the next. */
        List<Long> steps() {
            // With n times this gives n - 1 steps; none for zero or one value.
            List<Long> steps = new ArrayList<>();
            for (int i = 1; i < times.size(); i++) {
                steps.add(times.get(i) - times.get(i - 1));
            }
            return steps;
        }

        public void reset() { }
    }
}
