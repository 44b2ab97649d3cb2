/*
 * Lets the user email the stored trend history as a CSV attachment, and shows the Bluetooth LE
 * connection state in the data usage preference. A click on the email preference adds the stored
 * trend length to the current session length. If the total is zero or less, a toast is shown.
 * Otherwise the CSV is generated and attached through a FileProvider URI, and a chooser is started
 * for a result; the file is deleted when that result returns or when the fragment is destroyed.
 * The service is bound between onStart and onStop, and while bound the fragment listens for device
 * connection changes.
 */
package com.dalvono.merlin.library.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.dalvono.harrier.library.classes.BluetoothLEConnection;
import com.dalvono.harrier.library.classes.DalvonoService;
import com.dalvono.merlin.library.R;
import com.dalvono.merlin.library.database.DatabaseHelper;
import com.dalvono.merlin.library.preference.DataUsagePreference;
import com.dalvono.merlin.library.trend.TrendProvider;

import java.io.File;
import java.util.List;

/**
 * A {@link android.preference.PreferenceFragment} that displays the info about the data history
 */
public class HistoryPreferenceFragment extends PreferenceFragment implements DalvonoService.DeviceListener{

    /**
     * These keys are looked up after history_preference is inflated in onCreate; the email
     * preference must exist there, because its lookup result is used without a null check.
     */
    public static final String EMAIL_HISTORY_KEY = "pref_email_history";
    public static final String DATA_USAGE_KEY = "pref_data_usage";
    public static final String DATA_CAPACITY_KEY = "pref_data_capacity";
    /**
     * Matched in onActivityResult so that only the email chooser's result deletes the CSV.
     */
    public static final int SEND_EMAIL_REQ_CODE = 1;

    /**
     * Only the latest generated CSV is kept; it is deleted and cleared in onActivityResult or in
     * onDestroy.
     */
    private File mAttachmentFile = null;
    private DalvonoService mService;
    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected; it decides whether
     * onStop removes the device listener.
     */
    private boolean mBound = false;
    /**
     * Null if the key is missing from the XML, which onIsDeviceConnected checks before use.
     */
    private DataUsagePreference mDataUsagePreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.history_preference);

        mDataUsagePreference = (DataUsagePreference) findPreference(DATA_USAGE_KEY);

        Preference emailHistory = findPreference(EMAIL_HISTORY_KEY);

        emailHistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Check if trend is empty
                long trendLength = DatabaseHelper.getInstance(null).getLength();
                long sessionLength = TrendProvider.getInstance().getCurrentSession().getLength();

                // Do not send if no trend available
                if (trendLength + sessionLength <= 0) {
                    Toast.makeText(getActivity(), R.string.csv_no_data, Toast.LENGTH_SHORT).show();
                }
                else {
                    Resources res = getResources();
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("vnd.android.cursor.dir/email");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                            res.getString(R.string.email_subject));
                    emailIntent.putExtra(Intent.EXTRA_TEXT,
                            res.getString(R.string.email_text));

                    // Generate CSV
                    mAttachmentFile = DatabaseHelper.getInstance(null).generateCSV();
                    // When no file was produced, the else branch still opens the chooser with only
                    // the subject and text.
                    if (mAttachmentFile != null) {
                        try {
                            // The authority is the app package plus ".fileprovider", so it must
                            // match a provider declared for this package; FileProvider throws if
                            // the file lies outside its configured paths.
                            Uri csvAttachment = FileProvider.getUriForFile(getActivity(),
                                    getActivity().getPackageName() + ".fileprovider"
                                    , mAttachmentFile);
                            emailIntent.putExtra(Intent.EXTRA_STREAM, csvAttachment);
                            Intent emailChooser = Intent.createChooser(emailIntent, "Email:");

                            // Grant read/write access to every app that can handle the chooser
                            List<ResolveInfo> resInfoList = getActivity().getPackageManager()
                                    .queryIntentActivities(emailChooser
                                            , PackageManager.MATCH_DEFAULT_ONLY
                                    );

                            // Each package whose activity resolves the chooser with
                            // MATCH_DEFAULT_ONLY gets read and write access, so the chosen mail
                            // app can open the URI.
                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                getActivity().grantUriPermission(packageName, csvAttachment
                                        , Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }

                            // Started from the fragment so the result returns to this fragment's
                            // onActivityResult, which deletes the file.
                            startActivityForResult(emailChooser, SEND_EMAIL_REQ_CODE);
                        } catch (Exception e) {
                            // On any failure no chooser opens and mAttachmentFile stays set, so
                            // the file is removed later in onDestroy.
                            e.printStackTrace();
                        }
                    } else {
                        // Start the activity without attachment
                        Intent emailChooser = Intent.createChooser(emailIntent, "Email:");
                        startActivityForResult(emailChooser, SEND_EMAIL_REQ_CODE);
                    }
                }
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            DalvonoService.LocalBinder localBinder = (DalvonoService.LocalBinder) binder;
            mService = localBinder.getService();
            // The listener is added before mBound is set; onStop removes it only when mBound is
            // true.
            addServiceListener();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing both fields makes onStop skip listener removal, though it still unbinds.
            mService = null;
            mBound = false;
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // delete old CSV file
        if (mAttachmentFile != null) {
            mAttachmentFile.delete();
            mAttachmentFile = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bind to DalvonoService
        Intent intent = new Intent(getActivity(), DalvonoService.class);
        // BIND_AUTO_CREATE creates the service if needed; mConnection is called back later, not
        // during this call.
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The listener is removed only if onServiceConnected has run; the binding is always
        // released, so a callback still pending is dropped.
        if (mBound) {
            removeServiceListener();
            mService = null;
            mBound = false;
        }
        getActivity().unbindService(mConnection);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The result code is ignored, so the CSV is deleted whether the email was sent or
        // cancelled.
        if (SEND_EMAIL_REQ_CODE == requestCode) {
            if (mAttachmentFile != null) {
                // delete csv file
                mAttachmentFile.delete();
                mAttachmentFile = null;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onIsDeviceConnected(boolean isDeviceConnected) {
        // Only a BluetoothLEConnection updates the preference; other connection types leave it as
        // it is.
        if(mService.getConnection() !=null) {
            if (mService.getConnection() instanceof BluetoothLEConnection) {
                if (mDataUsagePreference != null) {
                    mDataUsagePreference.setIsRemoteDeviceConnected(isDeviceConnected);
                }
            }
        }
    }

    private void addServiceListener() {
        mService.addDeviceListener(this);
    }

    private void removeServiceListener() {
        mService.removeDeviceListener(this);
    }
}
