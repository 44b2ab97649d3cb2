/*
 * Builds an about screen from a preference resource with two entries that open activities: a
 * tutorial and a user manual. Both entries read the stored "pref_sensor_mode" value and use
 * "wired" when it is absent. The tutorial entry is disabled until that key has been stored at
 * least once.
 */
package com.dalvono.merlin.library.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.dalvono.merlin.library.R;
import com.dalvono.merlin.library.activities.TutorialActivity;
import com.dalvono.merlin.library.activities.UserManualActivity;

public class AboutPreferenceFragment extends PreferenceFragment {
    /**
     * Both keys must match the keys in R.xml.about_preference, because findPreference looks
     * entries up by key and the listeners below assume both are found.
     */
    public static final String KEY_USER_MANUAL = "pref_user_manual";
    public static final String KEY_SENSOR_MODULE_TUTORIAL = "pref_sensor_module_tutorial";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.about_preference);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Only the key's presence is checked, not its value, so any saved sensor mode enables the
        // tutorial entry.
        if (!sharedPref.contains("pref_sensor_mode")) {
            final Preference sensorModule = findPreference(KEY_SENSOR_MODULE_TUTORIAL);
            sensorModule.setEnabled(false);
        }

        Preference sensorModule = findPreference(KEY_SENSOR_MODULE_TUTORIAL);
        sensorModule.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), TutorialActivity.class);
                intent.putExtra(TutorialActivity.SHOULD_START_MERLIN, false);
                // Example: a stored "wireless" adds TUTORIAL_TYPE "wireless", and a missing key
                // counts as "wired"; a stored value that is neither adds no TUTORIAL_TYPE extra at
                // all.
                if (sharedPref.getString("pref_sensor_mode", "wired").equals("wired"))
                    intent.putExtra(TutorialActivity.TUTORIAL_TYPE,"wired");
                else if (sharedPref.getString("pref_sensor_mode", "wired").equals("wireless"))
                    intent.putExtra(TutorialActivity.TUTORIAL_TYPE,"wireless");
                startActivity(intent);

                // Returning true marks the click as handled.
                return true;
            }
        });

        Preference userManual = findPreference(KEY_USER_MANUAL);
        userManual.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), UserManualActivity.class);
                // The manual gets the raw mode string, so any stored value is passed on unchanged,
                // unlike the tutorial's two fixed types.
                intent.putExtra("userManualType", sharedPref.getString("pref_sensor_mode", "wired"));
                startActivity(intent);

                return true;
            }
        });
    }
}
