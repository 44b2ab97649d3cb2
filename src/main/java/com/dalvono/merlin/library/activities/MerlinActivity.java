/*
 * Hosts a two-page pager (Home, then History) and shows preference screens in a separate
 * container, which is visible only while the framework fragment back stack holds an entry. On the
 * first start, no sensor mode is stored yet. The activity then listens for the mode to be written,
 * opens Settings, and once a mode is chosen hands over to the tutorial for it and finishes. On
 * every start it also starts the service in wired mode and registers the headset plug receiver
 * until it is destroyed.
 */
package com.dalvono.merlin.library.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dalvono.harrier.library.classes.ActivityLifeCycleHandler;
import com.dalvono.harrier.library.classes.DalvonoService;
import com.dalvono.merlin.library.R;
import com.dalvono.merlin.library.fragments.AboutPreferenceFragment;
import com.dalvono.merlin.library.fragments.HistoryFragment;
import com.dalvono.merlin.library.fragments.HistoryPreferenceFragment;
import com.dalvono.merlin.library.fragments.HomeFragment;
import com.dalvono.merlin.library.fragments.ModuleInfoPreferenceFragment;
import com.dalvono.merlin.library.fragments.SettingsPreferenceFragment;
import com.dalvono.merlin.library.receiver.HeadsetPlugReceiver;

/**
 * The main screen: pages between Home and History, and opens the preference screens from its
 * menu. On the first start, while no sensor mode is stored, it opens Settings to choose one and
 * then shows that mode's tutorial.
 */
public class MerlinActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, FragmentManager.OnBackStackChangedListener {

    public static boolean DEBUG = false;
    public static boolean INFO = false;
    public static boolean VERBOSE = false;

    /**
     * Created with the activity so that onDestroy unregisters the same instance that onCreate
     * registered.
     */
    private HeadsetPlugReceiver mHeadsetPlugReceiver = new HeadsetPlugReceiver();
    private View mPreferences;
    private boolean mFirstStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merlin);

        mPreferences = findViewById(R.id.preferences);
        getFragmentManager().addOnBackStackChangedListener(this);

        ((android.support.v4.view.ViewPager) findViewById(R.id.pager)).setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public android.support.v4.app.Fragment getItem(int position) {
                // Position 0 gives Home and every other position gives History; the adapter asks
                // only for pages it has not created yet.
                return position == 0 ? new HomeFragment() : new HistoryFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });

        // On the first start the key is absent, so the default "wired" applies and the service is
        // started.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // In wireless mode onStartCommand falls back to wired while no sensor is linked, which is
        // always so at launch; the fragments' binds create the service there.
        if (!"wireless".equals(sharedPref.getString("pref_sensor_mode", "wired"))) {
            startService(new Intent(this, DalvonoService.class));
        }
        // Decided before anything writes the key; only this path registers the change listener.
        mFirstStart = !sharedPref.contains("pref_sensor_mode");
        if (mFirstStart) {
            sharedPref.registerOnSharedPreferenceChangeListener(this);
            // After a configuration change the restored back stack already holds Settings.
            if (savedInstanceState == null) {
                showPreferences(new SettingsPreferenceFragment());
            }
        } else {
            // A tutorial of the startup flow closes once the main screen is up.
            sendBroadcast(new Intent(getString(R.string.action_no_history_stack)));
        }
        // Registered for the activity's life: the plug broadcast is sticky, and each registration
        // delivers it again.
        registerReceiver(mHeadsetPlugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    @Override
    protected void onDestroy() {
        // Runs even when the listener was never registered, since it is registered only on a first
        // start.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        getFragmentManager().removeOnBackStackChangedListener(this);
        unregisterReceiver(mHeadsetPlugReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // The handler is notified before the framework start and after the framework stop, so its
        // count brackets the visible period.
        ActivityLifeCycleHandler.start();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityLifeCycleHandler.stop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_settings) {
            showPreferences(new SettingsPreferenceFragment());
        } else if (id == R.id.menu_history_settings) {
            showPreferences(new HistoryPreferenceFragment());
        } else if (id == R.id.menu_module_info) {
            showPreferences(new ModuleInfoPreferenceFragment());
        } else if (id == R.id.menu_about) {
            showPreferences(new AboutPreferenceFragment());
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes the top preference screen before it leaves the activity; the container is
        // hidden later, in onBackStackChanged.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onBackStackChanged() {
        // For example, one entry gives VISIBLE and zero gives GONE, so the pager shows again once
        // the last preference screen is popped.
        mPreferences.setVisibility(getFragmentManager().getBackStackEntryCount() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The flag makes this run once, even if the key changes again before finish takes effect;
        // other keys are ignored.
        if (mFirstStart && "pref_sensor_mode".equals(key)) {
            mFirstStart = false;
            Intent intent = new Intent(this, TutorialActivity.class);
            // The default "wired" applies only if the change removed the key.
            intent.putExtra(TutorialActivity.TUTORIAL_TYPE, sharedPreferences.getString(key, "wired"));
            intent.putExtra(TutorialActivity.SHOULD_START_MERLIN, true);
            startActivity(intent);
            // The tutorial, told to start Merlin, opens a new main screen; this one, still in its
            // first-start state, closes.
            finish();
        }
    }

    private void showPreferences(Fragment fragment) {
        // Replace keeps one screen in the container at a time, and each screen still gets a back
        // stack entry, so Back returns through them to the pager.
        getFragmentManager().beginTransaction().replace(R.id.preferences, fragment).addToBackStack(null).commit();
    }
}
