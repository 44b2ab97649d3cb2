package com.dalvono.merlin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.SystemClock;
import android.util.SparseArray;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.dalvono.merlin.library.activities.MerlinActivity;
import com.dalvono.merlin.library.database.DatabaseHelper;
import com.dalvono.merlin.library.opengl.Parameter;
import com.dalvono.merlin.library.trend.AbstractParameter;
import com.dalvono.merlin.library.trend.CurrentParameter;
import com.dalvono.merlin.library.trend.CurrentSession;
import com.dalvono.merlin.library.trend.TrendProvider;
import com.dalvono.merlin.library.view.TrendView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

/**
 * Trend history of wired sessions: an MS board is plugged in and granted, its port replays sets of
 * the sample (each set is 63 packets, 1.008 s of MS time, the first four only warm up), and it is
 * unplugged.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /** A set that MS drops, its packet 30 lost, while its time goes on. */
    private static final int LOST = -1;
    /**
     * Chunk delays: fast where the session's times may run ahead of the clock, or twice the board's
     * own pace (64 bytes of 14-byte packets 16 ms apart take 73 ms) where History must show the
     * session: History leaves out sessions that start further ahead of the clock than its live
     * window reaches (11 s here), and at this pace a short session stays well within that.
     */
    private static final long FAST = 2;
    private static final long SHOWN = 36;

    private final Host host = new Host();
    private MerlinActivity activity;

    @After
    public void tearDown() throws Exception {
        host.endStream();
        Host.reset();
    }

    private void start() {
        Host.setMode("wired");
        activity = host.launch();
    }

    /** The sample's sets in the given order. */
    static byte[] sets(int... sets) throws IOException {
        byte[] sample = Files.readAllBytes(new File(WiredTest.SAMPLE).toPath());
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (int set : sets) {
            if (set == LOST) {
                stream.write(sample, 0, 30 * 14);
                stream.write(sample, 31 * 14, WiredTest.SET - 31 * 14);
            } else {
                stream.write(sample, set * WiredTest.SET, WiredTest.SET);
            }
        }
        return stream.toByteArray();
    }

    /**
     * Plugs in an MS board whose port replays the stream, 64 bytes per chunkDelayMs, taps the
     * status and grants the permission as the user does, and lets the board be configured.
     */
    private UsbDevice plugIn(long chunkDelayMs, byte[] stream) throws IOException {
        Host.replay(stream);
        System.setProperty("usbserial.chunkDelayMs", String.valueOf(chunkDelayMs));
        UsbDevice device = Host.attach(4096);
        WiredTest.tapStatus(activity);
        host.grant(device);
        Host.idle(2000);
        return device;
    }

    private static CurrentSession session() {
        return TrendProvider.getInstance().getCurrentSession();
    }

    private static Cursor rows() {
        return DatabaseHelper.getInstance(null).getTrendBetween(0, Long.MAX_VALUE);
    }

    private static long stored() {
        return DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(null).getReadableDatabase(), DatabaseHelper.TREND_TABLE_NAME);
    }

    private PreferenceFragment historySettings() {
        shadowOf(activity).clickMenuItem(R.id.menu_history_settings);
        Host.idle(0);
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.preferences);
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((Button) view).getText().toString()))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void unpluggingTheBoardStoresTheSessionRowAndFiles() throws Exception {
        start();
        long plugged = System.currentTimeMillis() / 1000;
        // Three sets after the warm-up, 1.008 s apart, give two records 2 s apart.
        UsbDevice device = plugIn(FAST, sets(0, 1, 2, 3, 4, 7, 8));
        assertTrue(Host.await(() -> session().getLength() == 2));
        Host.detach(device);

        Cursor c = rows();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        long begin = c.getLong(DatabaseHelper.INDEX_TS_BEGIN);
        assertTrue(begin >= plugged + 5);
        assertEquals(begin + 2, c.getLong(DatabaseHelper.INDEX_TS_END));
        assertEquals(1 | 2 | 4, c.getInt(DatabaseHelper.INDEX_PARAM_TYPE_MASK));
        for (int param : new int[] {1, 2, 4}) {
            // A 4-byte count, then 10 bytes per record.
            assertEquals(4 + 2 * 10, DatabaseHelper.getInstance(null).getFile(begin, param).length());
        }
        assertEquals(0, session().getLength());
    }

    @Test
    public void aParameterFileThatTheFullDiskCutsShortIsLeftOutOfTheSessionRow() throws Exception {
        start();
        UsbDevice device = plugIn(FAST, sets(0, 1, 2, 3, 4, 7, 8));
        assertTrue(Host.await(() -> session().getLength() == 2));
        // The disk is full for the SpO2 file: its writes fail when they are flushed.
        Files.createSymbolicLink(DatabaseHelper.getInstance(null).getFile(session().getTsBegin(), 1).toPath(), Paths.get("/dev/full"));
        Host.detach(device);

        Cursor c = rows();
        c.moveToFirst();
        assertEquals(2 | 4, c.getInt(DatabaseHelper.INDEX_PARAM_TYPE_MASK));
    }

    @Test
    public void historyShowsTheSessionADragStopsAtTheOldestStoredThenLiveReturnsAndANewSessionDraws() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // History stored before the test: a release stops at stored data only when it is older
        // than the 10-minute window.
        DatabaseHelper.getInstance(null).insertSession(now - 700, now - 640, 1 | 2 | 4);
        start();
        // A session of one record, which the sensor-off set ends, then a new session.
        plugIn(SHOWN, sets(0, 1, 2, 3, 4, 5, 7));
        assertTrue(Host.await(() -> stored() == 2));
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        Host.idle(1000);

        // The SpO2 scale fits the stored 98 instead of the full 0..100.
        View spo2 = activity.findViewById(R.id.history_trend_spo2);
        assertTrue((float) ReflectionHelpers.getField(ReflectionHelpers.getField(spo2, "mScale"), "mMin") > 80);
        View live = activity.findViewById(R.id.history_live_button);
        assertEquals(View.GONE, live.getVisibility());

        // A drag to the right goes back in time, and on release stops with the window starting
        // at the oldest stored data.
        View layout = activity.findViewById(R.id.history_layout);
        View timeLine = activity.findViewById(R.id.history_time_line);
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 80, 150, 0));
        for (int x = 100; x <= 240; x += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * x, MotionEvent.ACTION_MOVE, x, 150, 0));
        }
        long dragged = ReflectionHelpers.getField(timeLine, "mTimeEnd");
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 2400, MotionEvent.ACTION_UP, 240, 150, 0));
        Host.idle(1000);
        long window = ReflectionHelpers.getField(timeLine, "mWindow");
        long end = ReflectionHelpers.getField(timeLine, "mTimeEnd");
        assertTrue(dragged < now - 200);
        assertTrue(end - window < now - 700 && end - window > now - 800);
        assertEquals(View.VISIBLE, live.getVisibility());

        live.performClick();
        Host.idle(0);
        assertEquals(View.GONE, live.getVisibility());
        assertTrue((long) ReflectionHelpers.getField(timeLine, "mTimeEnd") >= now);

        // The new session draws as it grows.
        assertTrue(Host.await(() -> ((TrendView) spo2).getCurrentParameter().getDrawingMode() == AbstractParameter.DM_LINE));
    }

    @Test
    public void aSecondMainScreenOpenedFromTheNotificationAndClosedLeavesTheTimeLineLive() throws Exception {
        // With another of the app's screens on top, the notification opens a second main screen;
        // Back closes it again.
        start();
        View timeLine = activity.findViewById(R.id.history_time_line);
        Intent notified = shadowOf(shadowOf(host.service.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        ActivityController<MerlinActivity> second = Robolectric.buildActivity(MerlinActivity.class, notified).setup();
        second.get().onBackPressed();
        second.pause().stop().destroy();
        Host.idle(0);

        long end = ReflectionHelpers.getField(timeLine, "mTimeEnd");
        Thread.sleep(1100);
        Host.idle(2000);
        assertTrue((long) ReflectionHelpers.getField(timeLine, "mTimeEnd") > end);
    }

    @Test
    public void capacitySetInSettingsTrimsOlderSessions() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // History stored before: 61 minutes.
        DatabaseHelper db = DatabaseHelper.getInstance(null);
        db.insertSession(now - 9000, now - 9000 + 3660, 1);
        assertTrue(db.getFile(now - 9000, 1).createNewFile());
        start();
        SeekBar capacity = find(historySettings().getView(), SeekBar.class, null);
        capacity.setProgress(0);
        assertEquals(1, android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getInt("pref_data_capacity", 0));

        // 1 hour keeps the new session only.
        UsbDevice device = plugIn(FAST, sets(0, 1, 2, 3, 4));
        assertTrue(Host.await(() -> session().getTsBegin() != 0));
        Host.detach(device);

        Cursor c = rows();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertTrue(c.getLong(DatabaseHelper.INDEX_TS_BEGIN) > now);
        assertFalse(db.getFile(now - 9000, 1).exists());
    }

    @Test
    public void emailHistoryToastsWithNoDataElseAttachesTheCsvOfStoredAndLiveData() throws Exception {
        start();
        PreferenceFragment settings = historySettings();
        android.preference.Preference email = settings.findPreference("pref_email_history");
        email.getOnPreferenceClickListener().onPreferenceClick(email);
        assertEquals(activity.getString(R.string.csv_no_data), ShadowToast.getTextOfLatestToast());

        // The sample: a session of one record, which its sensor-off sets end, then a live one.
        plugIn(FAST, sets(0, 1, 2, 3, 4, 5, 6, 7, 8, 9));
        assertTrue(Host.await(() -> stored() == 1 && session().getLength() == 2));
        email.getOnPreferenceClickListener().onPreferenceClick(email);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dalvono.merlin.library.fileprovider", uri.getAuthority());
        String csv = new Scanner(new File(activity.getFilesDir(), uri.getLastPathSegment())).useDelimiter("\\A").next();
        String[] lines = csv.split("\n");
        String heading = "Session,Index,Timestamp,Date,Time,SpO2 %,PR bpm,PI,";
        assertEquals(heading, lines[0]);
        Cursor c = rows();
        c.moveToFirst();
        assertTrue(lines[1].startsWith("1,1," + c.getLong(DatabaseHelper.INDEX_TS_BEGIN) + ","));
        assertTrue(lines[1].endsWith(",98,76,2.15,"));
        // The live session follows the stored ones, with the next id.
        assertEquals(heading, lines[4]);
        assertTrue(lines[5].startsWith("2,1," + session().getTsBegin() + ","));
        assertTrue(lines[5].endsWith(",97,77,1.98,"));
    }

    @Test
    public void clearLocalHistoryEmptiesRowsFilesAndUsage() throws Exception {
        start();
        UsbDevice device = plugIn(SHOWN, sets(0, 1, 2, 3, 4, 7, 8));
        assertTrue(Host.await(() -> session().getLength() == 2));
        Host.detach(device);
        java.util.Map<?, ?> plotted = ReflectionHelpers.getField(ReflectionHelpers.getField(activity.findViewById(R.id.history_trend_spo2), "mPlot"), "mFileSessionParameters");
        assertEquals(1, plotted.size());
        PreferenceFragment settings = historySettings();
        Host.idle(0);
        assertEquals("2 seconds", settings.findPreference("pref_data_usage").getSummary().toString());

        find(settings.getView(), Button.class, activity.getString(R.string.pref_clear_local_history)).performClick();
        Host.idle(0);

        assertEquals(0, stored());
        assertEquals(0, activity.getFilesDir().listFiles().length);
        assertEquals(0, plotted.size());
        assertEquals("0 seconds", settings.findPreference("pref_data_usage").getSummary().toString());
    }

    @Test
    public void gapsArePaddedWithInvalidRecordsThatTheCsvShowsAsDashes() throws Exception {
        start();
        // Five dropped sets leave the next one 6 s late: two missed 2-second slots. The last
        // set's SpO2 is invalid (its exception bit 4).
        byte[] stream = sets(0, 1, 2, 3, 4, LOST, LOST, LOST, LOST, LOST, 7, LOST, 8);
        stream[stream.length - WiredTest.SET + 0x13 * 14 + 5] = 4;
        UsbDevice device = plugIn(FAST, stream);
        assertTrue(Host.await(() -> session().getLength() == 8));
        Host.detach(device);

        Cursor c = rows();
        c.moveToFirst();
        assertEquals(4 + 5 * 10, DatabaseHelper.getInstance(null).getFile(c.getLong(DatabaseHelper.INDEX_TS_BEGIN), 1).length());
        String[] lines = new Scanner(DatabaseHelper.getInstance(null).generateCSV()).useDelimiter("\\A").next().split("\n");
        assertTrue(lines[1].endsWith(",98,76,2.15,"));
        assertTrue(lines[2].endsWith(",--,--,--,"));
        assertTrue(lines[3].endsWith(",--,--,--,"));
        assertTrue(lines[4].endsWith(",97,77,1.98,"));
        // An invalid value from the sensor is a dash too.
        assertTrue(lines[5].endsWith(",--,76,2.05,"));
    }

    @Test
    public void aBucketOfZeroValuesIsDrawnWithAValidMaximum() {
        start();
        // Ten valid PR values of 0 arrive 2 s apart; a 10 s interval draws them as two buckets.
        SparseArray<Parameter> set = new SparseArray<>();
        set.put(2, new Parameter(0, 0, (short) 0));
        for (long ts = 1000; ts < 1020; ts += 2) {
            session().newValues(ts * 1000, set);
        }
        CurrentParameter pr = session().getParameter(2);
        pr.updateTimeLine(1000, 1020, 10);

        assertEquals(AbstractParameter.DM_RANGE, pr.getDrawingMode());
        // The first bucket's min and max vertices, 4 floats each: y 0 and a valid tag.
        FloatBuffer vertices = pr.getBuffer();
        assertEquals(AbstractParameter.MIN_W, vertices.get(3), 0f);
        assertEquals(0f, vertices.get(5), 0f);
        assertEquals(AbstractParameter.MAX_W, vertices.get(7), 0f);
    }

    @Test
    public void trimTrendRemovesOldestSessionsUntilUnderTheLength() {
        start();
        DatabaseHelper db = DatabaseHelper.getInstance(null);
        db.insertSession(300, 340, 1);
        db.insertSession(100, 160, 1);
        db.insertSession(200, 250, 1);

        // 150 s stored: dropping the oldest (60 s) leaves 90, under 100.
        db.trimTrend(100);
        assertEquals(90, db.getLength());
        assertEquals(200, db.getOldestTs());

        // Reaching the length exactly is not enough: 90 - 50 = 40 is not under 40.
        db.trimTrend(40);
        assertEquals(0, db.getLength());
    }
}
