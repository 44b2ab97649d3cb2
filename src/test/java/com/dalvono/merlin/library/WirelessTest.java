/*
 * Exercises the wireless path under Robolectric, with BleSensor replaying the sample sensor. It
 * covers pairing from a scan result through settings, streaming to Home and storing the session,
 * the location prompt after the link drops, reading session summaries, clearing the device's
 * history, and ScanRecordParser on raw scan records. Most tests start from connect(), which
 * switches Host to wireless mode, marks the sensor paired, launches MerlinActivity, then has the
 * sensor advertise and lets the scheduler run for the given time. Results are read from views,
 * SharedPreferences, toasts and the DatabaseHelper singleton, often through private fields via
 * ReflectionHelpers. tearDown resets Host's shared state between tests.
 */
package com.dalvono.merlin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dalvono.harrier.library.classes.DalvonoService;
import com.dalvono.harrier.library.classes.ScanRecordParser;
import com.dalvono.merlin.library.activities.BLEPairingActivity;
import com.dalvono.merlin.library.activities.MerlinActivity;
import com.dalvono.merlin.library.database.DatabaseHelper;
import com.dalvono.merlin.library.fragments.SettingsPreferenceFragment;
import com.dalvono.merlin.library.view.ParameterView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Scanner;

/** The user's wireless path, with the sample sensor played by BleSensor. */
@RunWith(RobolectricTestRunner.class)
public class WirelessTest {

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    /** Launches in wireless mode with the sensor paired, lets it connect and stream for a while. */
    private static MerlinActivity connect(long millis) throws Exception {
        Host.setMode("wireless");
        // paired() is called before launch, so the activity starts with the sensor already paired;
        // advertising starts only after the activity is up.
        BleSensor sensor = new BleSensor(BleSensor.REPLAY).paired();
        MerlinActivity activity = new Host().launch();
        sensor.advertise();
        Host.idle(millis);
        return activity;
    }

    @Test
    public void pairsFromScanResult() throws Exception {
        Host.setMode("wireless");
        BleSensor sensor = new BleSensor(BleSensor.REPLAY);
        MerlinActivity activity = new Host().launch();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        Host.idle(0);
        // Drains every activity started so far, so the getNextStartedActivity call below returns
        // the intent that the preference click starts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        // The settings screen's preference fragment sits in R.id.preferences, and
        // KEY_PAIRED_DEVICE_ON names the preference that opens pairing.
        Preference paired = ((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.preferences))
                .findPreference(SettingsPreferenceFragment.KEY_PAIRED_DEVICE_ON);
        // Calls the click listener directly rather than clicking through a list row.
        paired.getOnPreferenceClickListener().onPreferenceClick(paired);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BLEPairingActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the pairing activity from the captured intent and runs it through setup before
        // the sensor advertises.
        BLEPairingActivity pairing = Robolectric.buildActivity(BLEPairingActivity.class, intent).setup().get();
        sensor.advertise();
        // The first list entry is "Talon " followed by the serial parsed from the advertisement.
        assertEquals("Talon " + BleSensor.SERIAL, pairing.getListAdapter().getItem(0));
        shadowOf(pairing.getListView()).performItemClick(0);

        // The chosen serial is stored as a long under "pref_paired_device"; 0 is the value read
        // when nothing is stored.
        assertEquals(BleSensor.SERIAL, PreferenceManager.getDefaultSharedPreferences(activity).getLong("pref_paired_device", 0));
        assertEquals(activity.getString(R.string.device_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(pairing.isFinishing());
    }

    @Test
    public void streamsToHomeAndStoresTheSessionWithTheParameterAddedOnTheWay() throws Exception {
        // The sensor adds RRp to its frames after the session has begun; Home shows it from the
        // next frame on.
        MerlinActivity activity = connect(2000);
        ParameterView rrp = activity.findViewById(R.id.home_respiration_rate);
        // Polls at most 50 times 100 ms, which is 5 s, until RRp is nonzero, since RRp appears
        // only after the sensor adds it to its frames.
        for (int i = 0; i < 50 && rrp.getValue() == 0; i++) {
            Host.idle(100);
        }
        assertEquals(96f, ((ParameterView) activity.findViewById(R.id.home_spo2)).getValue(), 0);
        assertEquals(75f, ((ParameterView) activity.findViewById(R.id.home_pulse_rate)).getValue(), 0);
        // PI is a float, 2.2, so it is compared within 0.001.
        assertEquals(2.2f, ((ParameterView) activity.findViewById(R.id.home_perfusion_index)).getValue(), 0.001);
        assertEquals(13f, ((ParameterView) activity.findViewById(R.id.home_pleth_variability_index)).getValue(), 0);
        assertEquals(15f, rrp.getValue(), 0);

        // The sensor-off frame at the end stores the session under its own start.
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // Eight more seconds of replay reach the end of the sample.
        Host.idle(8000);
        // Asks for trends over the whole range from 0 to Long.MAX_VALUE; the first row is the
        // stored session.
        Cursor c = DatabaseHelper.getInstance(null).getTrendBetween(0, Long.MAX_VALUE);
        c.moveToFirst();
        // The mask 1|2|4|8|16 = 31 has five bits set, as many as the five parameter columns in the
        // CSV header, RRp included even though it joined late.
        assertEquals(1 | 2 | 4 | 8 | 16, c.getInt(DatabaseHelper.INDEX_PARAM_TYPE_MASK));
        // A Scanner with delimiter "\A" reads the whole CSV as one token, which is then split into
        // lines.
        String[] csv = new Scanner(DatabaseHelper.getInstance(null).generateCSV()).useDelimiter("\\A").next().split("\n");
        assertEquals("Session,Index,Timestamp,Date,Time,SpO2 %,PR bpm,PI,PVI,RRp rpm,", csv[0]);
        // The first data row is session 1, index 1, with the session's stored begin timestamp. It
        // ends with SpO2 97, PR 72, PI 2.35, PVI 12 and "--" for RRp, which the first frames
        // lacked.
        assertTrue(csv[1].startsWith("1,1," + c.getLong(DatabaseHelper.INDEX_TS_BEGIN) + ",") && csv[1].endsWith(",97,72,2.35,12,--,"));
        // The private mFileSessionParameters of the RRp history plot holds one entry, for the
        // single stored session.
        java.util.Map<?, ?> plotted = ReflectionHelpers.getField(ReflectionHelpers.getField(activity.findViewById(R.id.history_trend_rrp), "mPlot"), "mFileSessionParameters");
        assertEquals(1, plotted.size());
    }

    @Test
    public void locationTurnedOffShowsItsPromptOnceTheSensorIsLost() throws Exception {
        // The stream hides the status bar; the user turns location off, then the sensor goes out
        // of reach and its link drops.
        MerlinActivity activity = connect(2000);
        View status = ((ViewGroup) activity.findViewById(R.id.sensorStatus)).getChildAt(0);
        // A negative Y means the status text has slid above its container while streaming.
        assertTrue(status.getY() < 0);
        // Sets LOCATION_MODE to off, then sends PROVIDERS_CHANGED_ACTION as the platform does when
        // location providers change.
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        activity.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        Host.idle(1000);
        // Reaches the service behind the status bar and its GATT object, then fires a disconnect
        // through the shadow's registered callback, as a dropped link would.
        DalvonoService service = ReflectionHelpers.getField(activity.findViewById(R.id.sensorStatus), "mService");
        BluetoothGatt gatt = ReflectionHelpers.getField(service.getConnection(), "mBluetoothGatt");
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        Host.idle(1000);

        assertEquals(activity.getString(R.string.enable_device_location_settings), WiredTest.status(activity));
        // At Y 0 the status text is fully in view again.
        assertEquals(0f, status.getY(), 0);
    }

    @Test
    public void listsSessionSummariesFromTheDevice() throws Exception {
        MerlinActivity activity = connect(2000);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        Host.idle(100);
        shadowOf(activity).clickMenuItem(R.id.menu_session_summary);
        Host.idle(500);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.session_summary).getVisibility());
        // The device's summaries fill two groups in the expandable list.
        assertEquals(2, ((ExpandableListView) activity.findViewById(R.id.sessionSummaryList)).getExpandableListAdapter().getGroupCount());
        // Record 5 is corrupted on the device and skipped.
        assertEquals(4, DatabaseHelper.getInstance(null).getMostRecentSessionSummaryId(BleSensor.SERIAL));
    }

    @Test
    public void clearsRemoteHistory() throws Exception {
        MerlinActivity activity = connect(2000);
        shadowOf(activity).clickMenuItem(R.id.menu_history_settings);
        Host.idle(100);

        // find() walks the preferences view tree for the row whose text is the clear-history
        // title, and that row is clicked.
        find(activity.findViewById(R.id.preferences), activity.getString(R.string.pref_clear_remote_history)).performClick();
        Host.idle(2000);
        // The toast confirms that the device's history was deleted.
        assertEquals(activity.getString(R.string.mightysat_history_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanParserSkipsFieldsItDoesNotMatch() {
        ScanRecordParser parser = new ScanRecordParser(RuntimeEnvironment.getApplication(), new byte[]{
                4, (byte) 0xFF, 0x59, 0x00, 0x01, 5, 0x16, 0x0F, 0x18, 0x30, 0x00,
                5, 0x16, 0x00, 0x20, 1, 0, 7, 0x16, 0x00, 0x30, 0x39, 0x30, 0, 0, 0});
        parser.parse();
        // The parser still finds a supported device and reads BleSensor.SERIAL, the same serial
        // the pairing test stores.
        assertTrue(parser.hasFoundSupportedDevice());
        assertEquals(BleSensor.SERIAL, parser.getSerialNumber());
    }

    @Test
    public void scanParserReadsBytesFrom0x80() {
        // The name "Talon é" in UTF-8, then the maker's data with its address byte 0x8A,
        // product 1 and the serial.
        ScanRecordParser parser = new ScanRecordParser(RuntimeEnvironment.getApplication(), new byte[]{
                9, 0x09, 'T', 'a', 'l', 'o', 'n', ' ', (byte) 0xC3, (byte) 0xA9,
                10, (byte) 0xFF, 0x43, 0x02, (byte) 0x8A, 1, 1, 0x39, 0x30, 0, 0});
        parser.parse();
        assertTrue(parser.hasFoundSupportedDevice());
        assertEquals(BleSensor.SERIAL, parser.getSerialNumber());
    }

    /**
     * Depth-first search: returns the view itself when it is a TextView with exactly this text,
     * otherwise the first match among its children in order, or null when nothing matches. For a
     * view that is not a ViewGroup the loop ends at once.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
