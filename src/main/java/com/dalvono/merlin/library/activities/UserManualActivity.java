/*
 * Shows a wired or wireless user manual PDF from the app's assets, chosen by the "userManualType"
 * intent extra, and closes when the sensor-mode preference changes to a value other than that
 * type.
 */
package com.dalvono.merlin.library.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.joanzapata.pdfview.PDFView;
import com.dalvono.harrier.library.classes.ActivityLifeCycleHandler;
import com.dalvono.merlin.library.R;

public class UserManualActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private String userManualType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_manual);
        Intent intent = getIntent();
        userManualType = intent.getExtras().getString("userManualType");
        PDFView pdfView = (PDFView) findViewById(R.id.user_manual_view);

        PDFView.Configurator configurator = null;
        // The asset name is the manual-name string, then the locale_name string, then ".pdf"; any
        // type other than "wired" or "wireless" leaves configurator null, so no document is
        // loaded.
        if (userManualType.equals("wired")) {
            String path = getResources().getString(R.string.wired_user_manual_name) + getResources().getString(R.string.locale_name) + ".pdf";
            configurator = pdfView.fromAsset(path);
        } else if (userManualType.equals("wireless")) {
            String path = getResources().getString(R.string.wireless_user_manual_name) + getResources().getString(R.string.locale_name) + ".pdf";
            configurator = pdfView.fromAsset(path);
        }

        if (configurator != null) {
            // Opens at page 1 with the minimap and swiping enabled; load() runs only after all
            // these settings are applied.
            configurator.defaultPage(1);
            configurator.showMinimap(true);
            configurator.enableSwipe(true);
            configurator.load();
        }

        // Register itself as a change in settings listener
        PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Undoes the preference listener registration made in onCreate.
     */
    @Override
    public void onDestroy() {
        // Unregister itself
        PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        ActivityLifeCycleHandler.start();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityLifeCycleHandler.stop();
    }

    /**
     * An absent preference reads as "wired", so a "wireless" manual closes when the mode turns to
     * "wired"; other keys are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // If the sensor type is changed, the user manual page should quit.
        if ("pref_sensor_mode".equals(key) &&
                !sharedPreferences.getString("pref_sensor_mode", "wired").equals(userManualType)) {
            finish();
        }

    }
}
