/*
 * Drives the app's menu screens under Robolectric: each test stores a sensor mode through Host,
 * launches MerlinActivity, opens a PreferenceFragment from the options menu with open, and taps
 * rows with click. Any activity a tap starts is followed by taking its Intent with nextStarted and
 * building that activity. The helpers share the application's default SharedPreferences and
 * Robolectric's queue of started activities, which open clears so that later nextStarted calls
 * only see starts caused by the test's own taps. Dialogs are reached through ShadowAlertDialog's
 * latest dialog, and Host.idle lets posted work run before each assertion.
 */
package com.dalvono.merlin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.media.AudioManager;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvono.merlin.library.activities.HtmlActivity;
import com.dalvono.merlin.library.activities.LocationServicesActivity;
import com.dalvono.merlin.library.activities.MerlinActivity;
import com.dalvono.merlin.library.activities.TutorialActivity;
import com.dalvono.merlin.library.activities.UserManualActivity;
import com.dalvono.merlin.library.opengl.HeartBeat;
import com.dalvono.merlin.library.preference.SimplePreference;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The screens opened from the main screen's menu and the ones they start. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The Robolectric application for the running test; the shadows and started-activity queue the
     * helpers read all come from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same default store the screens read and write, so tests check pref_sensor_mode and
     * pref_paired_device here directly.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * JUnit runs this after every test, failed ones included, so a failing assertion does not skip
     * Host.reset.
     */
    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void aboutEntriesOpenManualAndHtmlPages() {
        Host.setMode("wired");
        PreferenceFragment about = open(new Host().launch(), R.id.menu_about);

        click(about, "pref_user_manual");
        UserManualActivity manual = Robolectric.buildActivity(UserManualActivity.class, nextStarted()).setup().get();
        // The manual view's private mText is read by reflection; the expected text pairs the wired
        // mode's PDF name with its first page.
        assertEquals("wired_user_manual_en.pdf \u2014 page 1", ReflectionHelpers.getField(manual.findViewById(R.id.user_manual_view), "mText"));

        // Each page row starts HtmlActivity; its text must be linkable and its first URLSpan must
        // end in the page's own name, e.g. "/about" for pref_about.
        for (String page : new String[]{"about", "support"}) {
            click(about, "pref_" + page);
            TextView text = Robolectric.buildActivity(HtmlActivity.class, nextStarted()).setup().get().findViewById(R.id.htmlText);
            assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
            assertTrue(((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)[0].getURL().endsWith("/" + page));
        }
    }

    @Test
    public void tutorialEntryIsDisabledUntilAModeIsStored() {
        // No Host.setMode call comes first, so no mode is stored when the about screen opens.
        PreferenceFragment about = open(new Host().launch(), R.id.menu_about);
        assertFalse(about.findPreference("pref_sensor_module_tutorial").isEnabled());
    }

    @Test
    public void tutorialShowsTheModesPagesWithIndicatorsAndSkips() {
        Host.setMode("wired");
        click(open(new Host().launch(), R.id.menu_about), "pref_sensor_module_tutorial");
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, nextStarted()).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.tutorialPager);
        LinearLayout dots = tutorial.findViewById(R.id.circleIndicators);

        // One index drives the page shown, its expected title and which of the first three dots
        // should be selected.
        int[] titles = {R.string.wired_tutorial_1_title, R.string.wired_tutorial_2_title, R.string.common_tutorial_title};
        for (int page = 0; page < titles.length; page++) {
            pager.setCurrentItem(page);
            // Lets the pager's scroll and page-change callbacks run first; titles gathers every
            // child page the pager holds, so contains is used rather than a fixed position.
            Host.idle(1000);
            assertTrue(titles(pager).contains(app.getString(titles[page])));
            for (int i = 0; i < titles.length; i++) {
                // Exactly one of the three dots is selected, e.g. on page 1 dot 1 is selected and
                // dots 0 and 2 are not.
                assertEquals(i == page, dots.getChildAt(i).isSelected());
            }
        }

        // Skipping a tutorial opened from the menu only finishes it; the null nextStarted shows
        // nothing else is started after it.
        tutorial.findViewById(R.id.skipTutorial).performClick();
        assertTrue(tutorial.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void startupTutorialSwipedPastItsEndGoesOnToTheMainScreen() {
        // No mode is stored before launch; the first activity queued after it is built as the
        // tutorial.
        new Host().launch();
        Host.setMode("wireless");
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, nextStarted()).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.tutorialPager);
        // Jumps without animation to page 2; the two touch events then drag leftwards from x 300
        // to x 100 within 10 ms, past the last page.
        pager.setCurrentItem(2, false);
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 100, 0));

        // Unlike skipping from the menu, swiping past the end starts MerlinActivity and finishes
        // the tutorial.
        assertEquals(MerlinActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void tutorialClosesWhenTheSensorModeChanges() {
        Host.setMode("wired");
        // Started directly, with the tutorial type extra matching the stored mode.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class,
                new Intent(app, TutorialActivity.class).putExtra(TutorialActivity.TUTORIAL_TYPE, "wired")).setup().get();
        // Changing the stored mode while the tutorial is open is enough to finish it, with no tap
        // or idle needed.
        Host.setMode("wireless");
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void moduleInfoShowsTheRunningModuleUntilItIsDetached() throws Exception {
        // The board's port sends one set of the sample, DSP version 1.2.3.4 in its packet 10.
        byte[] set = HistoryTest.sets(0);
        // 10 * 14 + 2 and 10 * 14 + 3 are offsets 142 and 143 of the set.
        set[10 * 14 + 2] = 0x12;
        set[10 * 14 + 3] = 0x34;
        // The patched set is handed to Host.replay before launch and attach.
        Host.replay(set);
        Host.setMode("wired");
        Host host = new Host();
        MerlinActivity activity = host.launch();
        // Product id 4096, the same one Start uses by default.
        UsbDevice device = Host.attach(4096);
        // Tapping the status view and then granting the device follows the same wired path as
        // Start, so the module is running before the info screen opens.
        WiredTest.tapStatus(activity);
        host.grant(device);
        PreferenceFragment info = open(activity, R.id.menu_module_info);
        Host.idle(2000);
        // Host.await polls until the DSP row shows the patched version, since it arrives after the
        // idle; the other rows are checked once it has.
        assertTrue(Host.await(() -> "1.2.3.4".equals(info.findPreference("pref_module_dsp").getSummary().toString())));
        // Even while connected, the serial row reads not_available.
        assertSummaries(info, R.string.module_connected, "Dalvono", "Merlin", "1.2.3.4", app.getString(R.string.not_available));

        Host.detach(device);
        // Clears the system property Start also sets to name the port's replay file, so later
        // tests in the same JVM do not see it.
        System.clearProperty("usbserial.replay");
        String none = app.getString(R.string.not_available);
        // After detach every row falls back to not_available and the status to disconnected.
        assertSummaries(info, R.string.module_disconnected, none, none, none, none);
    }

    @Test
    public void preferenceScreensLeftBeforeTheServiceConnectsReleaseTheirBinding() {
        Host.setMode("wired");
        Host host = new Host();
        MerlinActivity activity = host.launch();
        // As on a device, unbinding brings no onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Module info and history settings bind while started: the user leaves the app, comes
        // back and leaves again before the service reconnects.
        for (int menuItem : new int[] {R.id.menu_module_info, R.id.menu_history_settings}) {
            // Each pass stops the activity, restarts it, and stops it again before the service
            // connects; after the second stop the screen's connection must be unbound, and the
            // final resume and idle let the next pass start from a running activity.
            PreferenceFragment screen = open(activity, menuItem);
            host.activity.pause().stop();
            // Lets posted work run between the first stop and the restart.
            Host.idle(0);
            host.activity.restart().resume();
            host.activity.pause().stop();
            assertFalse(bound(screen));
            host.activity.restart().resume();
            Host.idle(0);
        }
        // Settings binds while it exists: Back closes it before the service connects.
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        // Menu taps commit fragments asynchronously; executing pending transactions makes the
        // settings fragment findable here, and below makes Back's removal take effect before the
        // check.
        activity.getFragmentManager().executePendingTransactions();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.preferences);
        activity.onBackPressed();
        activity.getFragmentManager().executePendingTransactions();
        assertFalse(bound(settings));
    }

    @Test
    public void modeChooserSwitchesToWireless() {
        Host.setMode("wired");
        PreferenceFragment settings = open(new Host().launch(), R.id.menu_settings);
        // Opens the mode chooser dialog, since the mode is wired and no device is connected.
        click(settings, "pref_current_mode_on");
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Index 1 in the chooser list corresponds to index 1 of sensorModeListArray, which the
        // summary is then checked against.
        chooser.getListView().setItemChecked(1, true);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(0);

        assertEquals("wireless", prefs.getString("pref_sensor_mode", null));
        assertEquals(app.getResources().getStringArray(R.array.sensorModeListArray)[1], settings.findPreference("pref_current_mode_on").getSummary().toString());
        // The paired-device row is enabled once the mode is wireless.
        assertTrue(settings.findPreference("pref_paired_device_on").isEnabled());
    }

    @Test
    public void settingsRowsTakeAMissingSummaryOrTitle() {
        Host.setMode("wired");
        PreferenceFragment settings = open(new Host().launch(), R.id.menu_settings);
        // A row declared with a title and no summary, as the inflater builds it, and one with neither.
        SimplePreference titled = new SimplePreference(settings.getActivity(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.title, "<b>Alarms</b>").build());
        // The title attribute carries HTML markup; the expectation below is its plain text with
        // the tags gone.
        settings.getPreferenceScreen().addPreference(titled);
        // A row with no attributes at all is added as well; adding it must not throw.
        settings.getPreferenceScreen().addPreference(new SimplePreference(settings.getActivity()));

        assertEquals("Alarms", titled.getTitle().toString());
        assertNull(titled.getSummary());
        // Clearing an existing summary leaves it null rather than putting a default back.
        settings.findPreference("pref_current_mode_on").setSummary(null);
        assertNull(settings.findPreference("pref_current_mode_on").getSummary());
    }

    @Test
    public void modeChooserIsRefusedWhileADeviceIsConnected() {
        Host.setMode("wired");
        Host host = new Host();
        PreferenceFragment settings = open(host.launch(), R.id.menu_settings);
        // Marking a device connected on the service Host holds makes the mode row refuse the
        // switch.
        host.service.get().setIsDeviceConnected(true);
        click(settings, "pref_current_mode_on");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.popup_disconnect_to_switch), shadowOf(alert).getMessage().toString());

        // Clearing the flag dismisses the refusal dialog, and the stored mode stays wired.
        host.service.get().setIsDeviceConnected(false);
        assertFalse(alert.isShowing());
        assertEquals("wired", prefs.getString("pref_sensor_mode", null));
    }

    @Test
    public void pairedRowForgetsThePairedSensor() {
        Host.setMode("wired");
        MerlinActivity activity = new Host().launch();
        Host.setMode("wireless");
        // The pairing is stored as a long under pref_paired_device after the mode turns wireless.
        prefs.edit().putLong("pref_paired_device", 1234).commit();
        PreferenceFragment settings = open(activity, R.id.menu_settings);
        // The summary is built from the stored id 1234.
        assertEquals("Talon 1234", settings.findPreference("pref_paired_device_on").getSummary().toString());

        click(settings, "pref_paired_device_on");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        // Forgetting stores 0 rather than removing the key; a removed key would read as the -1
        // default.
        assertEquals(0, prefs.getLong("pref_paired_device", -1));
        assertEquals(app.getString(R.string.pref_paired_device_summary), settings.findPreference("pref_paired_device_on").getSummary().toString());
    }

    @Test
    public void soundSwitchTurnsTheHeartbeatOffAndOn() {
        Host.setMode("wired");
        Host host = new Host();
        PreferenceFragment settings = open(host.launch(), R.id.menu_settings);
        // The service's private mHeartBeat is read by reflection, its sounds are loaded, and the
        // music stream is set to volume 7 so that a beat has a nonzero volume.
        HeartBeat heartBeat = ReflectionHelpers.getField(host.service.get(), "mHeartBeat");
        heartBeat.loadResources();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);

        // The first tap turns sound off and the second turns it back on; each beat is checked
        // through the shadow's record of played resources.
        click(settings, "pref_sound_on");
        heartBeat.beat();
        assertFalse(shadowOf(heartBeat).wasResourcePlayed(R.raw.pb000));
        click(settings, "pref_sound_on");
        heartBeat.beat();
        assertTrue(shadowOf(heartBeat).wasResourcePlayed(R.raw.pb000));
    }

    @Test
    public void locationGrantIsReported() {
        LocationServicesActivity location = openLocationServices();
        final List<String> received = new ArrayList<>();
        // Listens on the local broadcast manager, not the global one, for the grant action.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter(LocationServicesActivity.LOCATION_PERMISSION_GRANTED));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The test grants the permission in the shadow and then delivers the request result
        // itself.
        location.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.idle(0);
        // One grant broadcast arrives, and the screen stays open until the location-settings check
        // answers.
        assertEquals(1, received.size());
        assertFalse(location.isFinishing());
        // Host.answerPlayServicesCalls completes the client's pending settings call with
        // SETTINGS_CHANGE_UNAVAILABLE, after which the activity finishes.
        Host.answerPlayServicesCalls(ReflectionHelpers.getField(location, "mGoogleApiClient"), LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE);
        assertTrue(location.isFinishing());
    }

    @Test
    public void locationRefusalOffersTheAppSettings() {
        LocationServicesActivity location = openLocationServices();
        // A denial shows a dialog pointing to the app's permission settings instead of
        // broadcasting.
        location.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.message_goto_app_permissions), shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The started intent opens this app's own details page through a package: URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(location.isFinishing());
    }

    @Test
    public void headsetPlugShowsTheAccessoryWarningUntilUnplugged() {
        Host.setMode("wired");
        Host host = new Host();
        host.launch();
        Host.setMode("wireless");
        // For ACTION_HEADSET_PLUG a state of 1 means plugged in; the warning names the wireless
        // module.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Host.idle(0);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertTrue(shadowOf(warning).getMessage().toString().contains(app.getString(R.string.talon_module_info_name)));
        // The plug is sticky: a pause and resume shows no second warning.
        host.activity.pause().resume();
        Host.idle(0);
        // assertSame shows that resuming created no new dialog.
        assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());

        // A state of 0 means unplugged, which dismisses the same warning.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        Host.idle(0);
        assertFalse(warning.isShowing());
    }

    /** Opens the location screen as the paired-device row does while wireless, unpaired and location is off. */
    private LocationServicesActivity openLocationServices() {
        Host.setMode("wired");
        MerlinActivity activity = new Host().launch();
        Host.setMode("wireless");
        // With Bluetooth on and location off, the paired-device row starts the location screen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        click(open(activity, R.id.menu_settings), "pref_paired_device_on");
        LocationServicesActivity location = Robolectric.buildActivity(LocationServicesActivity.class, nextStarted()).setup().get();
        // The screen asks for fine location as part of its setup.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(location).getLastRequestedPermission().requestedPermissions[0]);
        // Clears queued starts so that the tests only see starts caused after this point.
        shadowOf(app).clearNextStartedActivities();
        return location;
    }

    private PreferenceFragment open(MerlinActivity activity, int menuItem) {
        // The shadow's clickMenuItem calls the activity's item handler as a real menu tap would.
        shadowOf(activity).clickMenuItem(menuItem);
        Host.idle(0);
        // Opening a screen can leave starts queued, e.g. the startup tutorial after a launch with
        // no mode, so they are cleared and nextStarted only returns later ones.
        shadowOf(app).clearNextStartedActivities();
        // Every menu screen is shown in the R.id.preferences container.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.preferences);
    }

    private static void click(PreferenceFragment fragment, String key) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        // No list is laid out, so the row is found by identity among the root adapter's flattened
        // items and tapped through the screen's onItemClick; a key with no matching row taps
        // nothing.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == screen.findPreference(key)) {
                screen.onItemClick(null, null, i, 0);
            }
        }
        // Lets the tap's posted work, such as showing a dialog or starting an activity, run before
        // the caller checks it.
        Host.idle(0);
    }

    private boolean bound(PreferenceFragment screen) {
        // True while the screen's private mConnection is still among the connections the shadow
        // application holds as bound.
        return shadowOf(app).getBoundServiceConnections().contains(ReflectionHelpers.getField(screen, "mConnection"));
    }

    private Intent nextStarted() {
        // Takes the oldest queued start off the queue; returns null when none is queued.
        return shadowOf(app).getNextStartedActivity();
    }

    private static List<String> titles(ViewPager pager) {
        List<String> titles = new ArrayList<>();
        // Only the pages the pager currently holds as children are read, in child order.
        for (int i = 0; i < pager.getChildCount(); i++) {
            titles.add(((TextView) pager.getChildAt(i).findViewById(R.id.titleTutorialText)).getText().toString());
        }
        return titles;
    }

    private void assertSummaries(PreferenceFragment info, int status, String manufacturer, String name, String dsp, String serial) {
        // status is a string resource id, while the other four expected values are literal summary
        // texts.
        assertEquals(app.getString(status), info.findPreference("pref_module_status").getSummary().toString());
        assertEquals(manufacturer, info.findPreference("pref_module_manufacturer").getSummary().toString());
        assertEquals(name, info.findPreference("pref_module_name").getSummary().toString());
        assertEquals(dsp, info.findPreference("pref_module_dsp").getSummary().toString());
        assertEquals(serial, info.findPreference("pref_serial_no").getSummary().toString());
    }
}
