/*
 * Reacts to headset-plug broadcasts by showing a warning dialog when the plug state is 1 and
 * dismissing it on any other state. The message names a sensor picked from the "pref_sensor_mode"
 * setting. The dismiss callback clears the held dialog so a later unplug has nothing to close.
 */
package com.dalvono.merlin.library.receiver;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.Html;

import com.dalvono.merlin.library.R;

/**
 * shows an accessory warning when a headset is plugged in
 */
public class HeadsetPlugReceiver extends BroadcastReceiver implements DialogInterface.OnDismissListener {

    // the warning dialog currently shown, if any
    private AlertDialog mDialog = null;

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            // Broadcasts without the "state" extra are ignored, so nothing is shown or dismissed.
            if (intent.hasExtra("state")) {
                // Only state 1 shows the dialog; any other value, including the default 0, takes
                // the dismiss branch.
                if (intent.getIntExtra("state", 0) == 1) {
                    Resources resources = context.getResources();

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    // default
                    String sensorName = context.getResources().getString(R.string.merlin_module_info_name);

                    SharedPreferences settings = PreferenceManager
                            .getDefaultSharedPreferences(context);
                    // A missing setting reads as "wired"; a value other than "wired" or "wireless"
                    // keeps the default name set above.
                    if (settings.getString("pref_sensor_mode", "wired").equals("wired")) {
                        sensorName = context.getResources().getString(R.string.merlin_module_info_name);
                    } else if (settings.getString("pref_sensor_mode", "wired").equals("wireless")) {
                        sensorName = context.getResources().getString(R.string.talon_module_info_name);
                    }

                    builder.setTitle(R.string.accessory_warning_title);
                    builder.setMessage(
                            Html.fromHtml(resources.getString(R.string.accessory_warning_desc, sensorName)));
                    // With a null click listener the button still closes the dialog, which then
                    // triggers onDismiss.
                    builder.setNeutralButton(resources.getString(R.string.dismiss),
                            null);

                    mDialog = builder.create();
                    // This receiver as dismiss listener lets onDismiss clear mDialog however the
                    // dialog is closed.
                    mDialog.setOnDismissListener(this);
                    mDialog.show();
                } else {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                }
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clearing the reference keeps a later unplug from dismissing a dialog that is already
        // closed.
        mDialog = null;
    }
}
