package com.dalvono.merlin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.dalvono.harrier.library.classes.IProtocol;
import com.dalvono.merlin.library.activities.MerlinActivity;
import com.dalvono.merlin.library.database.DatabaseHelper;
import com.dalvono.merlin.library.opengl.Parameter;
import com.dalvono.merlin.library.trend.AbstractParameter;
import com.dalvono.merlin.library.trend.TrendProvider;
import com.dalvono.merlin.library.view.TrendView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private final long now = System.currentTimeMillis() / 1000;
    private final Host host = new Host();
    private MerlinActivity activity;
    private IProtocol.NewValuesListener session;

    @After
    public void tearDown() {
        Host.reset();
    }

    private void start() {
        Host.setMode("wired");
        activity = host.launch();
        session = host.wiredSession();
    }

    /** One value set as the wired protocol hands it on: SpO2, PR and PI. */
    private static SparseArray<Parameter> set(float spo2, short exception) {
        SparseArray<Parameter> set = new SparseArray<>();
        set.put(1, new Parameter(spo2, 0, exception));
        set.put(2, new Parameter(60, 0, exception));
        set.put(4, new Parameter(1.5f, 0, exception));
        return set;
    }

    /** Values every 2 s from `from` (seconds), then the board is removed. */
    private void record(long from, int slots) {
        for (int i = 0; i < slots; i++) {
            session.newValues((from + 2 * i) * 1000, set(97, (short) 0));
        }
        Host.detach();
    }

    private static Cursor rows() {
        return DatabaseHelper.getInstance(null).getTrendBetween(0, Long.MAX_VALUE);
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
    public void removingTheBoardStoresTheSessionRowAndFiles() {
        start();
        record(now - 100, 30);

        Cursor c = rows();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(now - 100, c.getLong(DatabaseHelper.INDEX_TS_BEGIN));
        assertEquals(now - 42, c.getLong(DatabaseHelper.INDEX_TS_END));
        assertEquals(1 | 2 | 4, c.getInt(DatabaseHelper.INDEX_PARAM_TYPE_MASK));
        for (int param : new int[] {1, 2, 4}) {
            // A 4-byte count, then 10 bytes per record.
            assertEquals(4 + 30 * 10, DatabaseHelper.getInstance(null).getFileName(now - 100, param).length());
        }
        assertEquals(0, TrendProvider.getInstance().getCurrentSession().getLength());
    }

    @Test
    public void historyShowsTheSessionAndADragStopsAtItsStartThenLiveReturns() {
        start();
        record(now - 700, 300);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        Host.idle(1000);

        // The SpO2 scale fits the stored 97s instead of the full 0..100.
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

        // A new live session draws as it grows.
        session = host.wiredSession();
        for (long ts = now - 4; ts <= now; ts += 2) {
            session.newValues(ts * 1000, set(97, (short) 0));
        }
        Host.idle(2000);
        assertEquals(AbstractParameter.DM_LINE, ((TrendView) spo2).getCurrentParameter().getDrawingMode());
    }

    @Test
    public void capacitySetInSettingsTrimsOlderSessions() {
        start();
        SeekBar capacity = find(historySettings().getView(), SeekBar.class, null);
        capacity.setProgress(0);
        assertEquals(1, android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getInt("pref_data_capacity", 0));

        // Two 40-minute sessions: 1 hour keeps the new one only.
        session.newValues((now - 9000) * 1000, set(97, (short) 0));
        record(now - 9000 + 2400, 1);
        session = host.wiredSession();
        session.newValues((now - 5000) * 1000, set(97, (short) 0));
        record(now - 5000 + 2400, 1);

        Cursor c = rows();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(now - 5000, c.getLong(DatabaseHelper.INDEX_TS_BEGIN));
        assertFalse(DatabaseHelper.getInstance(null).getFileName(now - 9000, 1).exists());
    }

    @Test
    public void emailHistoryToastsWithNoDataElseAttachesTheCsvOfStoredAndLiveData() throws Exception {
        start();
        PreferenceFragment settings = historySettings();
        android.preference.Preference email = settings.findPreference("pref_email_history");
        email.getOnPreferenceClickListener().onPreferenceClick(email);
        assertEquals(activity.getString(R.string.csv_no_data), ShadowToast.getTextOfLatestToast());

        record(now - 100, 2);
        session = host.wiredSession();
        session.newValues((now - 10) * 1000, set(98, (short) 0));
        email.getOnPreferenceClickListener().onPreferenceClick(email);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dalvono.merlin.library.fileprovider", uri.getAuthority());
        String csv = new Scanner(new File(activity.getFilesDir(), uri.getLastPathSegment())).useDelimiter("\\A").next();
        String[] lines = csv.split("\n");
        String heading = "Session,Index,Timestamp,Date,Time,SpO2 %,PR bpm,PI,";
        assertEquals(heading, lines[0]);
        assertTrue(lines[1].startsWith("1,1," + (now - 100) + ","));
        assertTrue(lines[1].endsWith(",97,60,1.5,"));
        assertTrue(lines[2].startsWith("1,2," + (now - 98) + ","));
        // The live session follows the stored ones, with the next id.
        assertEquals(heading, lines[5]);
        assertTrue(lines[6].startsWith("2,1," + (now - 10) + ","));
        assertTrue(lines[6].endsWith(",98,60,1.5,"));
    }

    @Test
    public void clearLocalHistoryEmptiesRowsFilesAndUsage() {
        start();
        record(now - 200, 61);
        java.util.Map<?, ?> plotted = ReflectionHelpers.getField(ReflectionHelpers.getField(activity.findViewById(R.id.history_trend_spo2), "mPlot"), "mFileSessionParameters");
        assertEquals(1, plotted.size());
        PreferenceFragment settings = historySettings();
        Host.idle(0);
        assertEquals("2 minutes 0 seconds", settings.findPreference("pref_data_usage").getSummary().toString());

        find(settings.getView(), Button.class, activity.getString(R.string.pref_clear_local_history)).performClick();
        Host.idle(0);

        assertEquals(0, rows().getCount());
        assertEquals(0, activity.getFilesDir().listFiles().length);
        assertEquals(0, plotted.size());
        assertEquals("0 seconds", settings.findPreference("pref_data_usage").getSummary().toString());
    }

    @Test
    public void gapsArePaddedWithInvalidRecordsThatTheCsvShowsAsDashes() throws Exception {
        start();
        session.newValues((now - 100) * 1000, set(97, (short) 0));
        // A late set fills the missed 2-second slots with invalid records.
        session.newValues((now - 93) * 1000, set(96, (short) 0));
        session.newValues((now - 92) * 1000, set(95, (short) 0));
        session.newValues((now - 90) * 1000, set(94, (short) 4));
        Host.detach();

        assertEquals(4 + 6 * 10, DatabaseHelper.getInstance(null).getFileName(now - 100, 1).length());
        String[] lines = new Scanner(DatabaseHelper.getInstance(null).generateCSV()).useDelimiter("\\A").next().split("\n");
        assertTrue(lines[1].endsWith(",97,60,1.5,"));
        assertTrue(lines[2].endsWith(",--,--,--,"));
        assertTrue(lines[3].endsWith(",--,--,--,"));
        assertTrue(lines[4].endsWith(",96,60,1.5,"));
        assertTrue(lines[5].endsWith(",95,60,1.5,"));
        // An invalid value from the sensor is a dash too.
        assertTrue(lines[6].endsWith(",--,--,--,"));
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
