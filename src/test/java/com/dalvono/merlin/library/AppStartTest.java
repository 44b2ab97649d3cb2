/*
 * Robolectric tests of how the main screen starts. They cover paging to History and opening and
 * closing each preference screen from the menu. They follow the first start through choosing a
 * mode, its tutorial and the fresh main screen. They also check that wired mode starts the
 * service, so it outlives the screen, while wireless mode only binds it. Host launches and leaves
 * screens and sets the stored mode, and it is reset after every test.
 */
package com.dalvono.merlin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.dalvono.merlin.library.activities.MerlinActivity;
import com.dalvono.merlin.library.activities.TutorialActivity;
import com.dalvono.merlin.library.fragments.AboutPreferenceFragment;
import com.dalvono.merlin.library.fragments.HistoryPreferenceFragment;
import com.dalvono.merlin.library.fragments.ModuleInfoPreferenceFragment;
import com.dalvono.merlin.library.fragments.SettingsPreferenceFragment;
import com.dalvono.merlin.library.view.ParameterLayout;
import com.dalvono.merlin.library.view.SensorStatusView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() throws Exception {
        // As an @After method this runs after failing tests too, so one test's stored mode and
        // screens do not reach the next.
        Host.reset();
    }

    @Test
    public void startsToHomeThenPagesToHistoryAndOpensEachPreferenceScreen() {
        Host.setMode("wired");
        MerlinActivity activity = new Host().launch();

        assertTrue(activity.findViewById(R.id.paramLayout) instanceof ParameterLayout);
        assertTrue(activity.findViewById(R.id.sensorStatus) instanceof SensorStatusView);
        View preferences = activity.findViewById(R.id.preferences);
        // No preference screen is on the back stack yet, so only the pager shows.
        assertEquals(View.GONE, preferences.getVisibility());

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // Lets the pager create and lay out the History page before its view is checked.
        Host.idle(1000);
        assertTrue(activity.findViewById(R.id.history_layout).isShown());

        // Parallel arrays: the menu item at index i must open the fragment class at the same
        // index.
        int[] items = {R.id.menu_settings, R.id.menu_history_settings, R.id.menu_module_info, R.id.menu_about};
        Class<?>[] screens = {SettingsPreferenceFragment.class, HistoryPreferenceFragment.class,
                ModuleInfoPreferenceFragment.class, AboutPreferenceFragment.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            // Fragment commits run later, so without this the container would still show the
            // previous state.
            activity.getFragmentManager().executePendingTransactions();
            Fragment shown = activity.getFragmentManager().findFragmentById(R.id.preferences);
            assertEquals(screens[i], shown.getClass());
            assertEquals(View.VISIBLE, preferences.getVisibility());

            // Pops the single entry, which hides the container again before the next item is
            // tried.
            activity.onBackPressed();
            activity.getFragmentManager().executePendingTransactions();
            assertEquals(View.GONE, preferences.getVisibility());
        }
    }

    @Test
    public void firstStartChoosesModeShowsItsTutorialThenReachesMain() {
        Host host = new Host();
        host.launch();
        // A rotation keeps the one Settings screen.
        MerlinActivity activity = host.activity.recreate().get();
        // Exactly one entry: the restored back stack holds Settings, and the recreated activity
        // does not add it again.
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.preferences);
        assertTrue(settings instanceof SettingsPreferenceFragment);

        Preference mode = settings.findPreference(SettingsPreferenceFragment.KEY_CURRENT_MODE_ON);
        mode.getOnPreferenceClickListener().onPreferenceClick(mode);
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Checking position 1 chooses "wireless", as the tutorial type asserted below shows.
        chooser.getListView().setItemChecked(1, true);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the preference write and the change listener that launches the tutorial run.
        Host.idle(0);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("wireless", intent.getStringExtra(TutorialActivity.TUTORIAL_TYPE));
        // The first-start screen finishes as soon as it hands over to the tutorial.
        assertTrue(activity.isFinishing());

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        ((Button) tutorial.findViewById(R.id.skipTutorial)).performClick();
        intent = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(MerlinActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(tutorial.isFinishing());

        // The mode is now stored, so this main screen starts without Settings and shows the pager.
        MerlinActivity main = Robolectric.buildActivity(MerlinActivity.class, intent).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.preferences).getVisibility());
        assertTrue(main.findViewById(R.id.paramLayout).isShown());
    }

    @Test
    public void wiredModeStartsTheServiceSoItOutlivesTheScreenWirelessModeOnlyBindsIt() {
        Host.setMode("wireless");
        Host host = new Host();
        MerlinActivity activity = host.launch();
        ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        // The bound service runs with its notification; a start would fall back to wired while
        // no sensor is connected.
        assertEquals(1, notifications.size());
        // The mode was not changed by the launch, so the missing start comes from the wireless
        // path.
        assertEquals("wireless", PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_sensor_mode", null));
        host.leave();
        // Once the screen is gone, the service was only bound, so its notification goes with it.
        assertEquals(0, notifications.size());

        Host.setMode("wired");
        host = new Host();
        host.launch();
        host.leave();
        // The started service keeps running after the screen is gone, so its notification stays.
        assertEquals(1, notifications.size());
    }
}
