/*
 * Obtains the fine-location permission and, when needed, asks the user to turn location on, then
 * finishes without a layout of its own. onCreate connects a GoogleApiClient and builds a settings
 * request. It then either requests the permission, runs the settings check, or finishes straight
 * away. A permission result either leads to the settings check, whose outcome arrives in onResult,
 * or shows a dialog whose buttons open app settings, ask again, or finish. A settings resolution
 * returns through onActivityResult, which finishes whatever the user chose.
 */
package com.dalvono.merlin.library.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.dalvono.merlin.library.R;

public class LocationServicesActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, ResultCallback<LocationSettingsResult> {

    /**
     * Local broadcast action, sent only when the permission is granted here while location is
     * still off.
     */
    public static final String LOCATION_PERMISSION_GRANTED = "LOCATION_PERMISSION_GRANTED";
    public static final String PROVIDERS_CHANGED = "android.location.PROVIDERS_CHANGED";
    /**
     * Request codes that tell a settings resolution result apart from a permission result.
     */
    private static final int REQUEST_CHECK_LOCATION_SETTINGS = 1;
    private static final int REQUEST_LOCATION_PERMISSION = 0;
    private GoogleApiClient mGoogleApiClient;
    private LocationSettingsRequest mLocationSettingsRequest;
    /**
     * The dialog now on screen, kept so a new one can dismiss it first.
     */
    private AlertDialog mDialog;

    /**
     * Chooses which actions showMessageDialog wires to its two buttons.
     */
    private enum LocationDialog {
        GOTO_APP_PERMISSIONS,
        LOCATION_PERMISSION_NOT_GRANTED
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildGoogleApiClient();
        buildLocationSettingsRequest();
        handleLocationServices();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    private void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .build();

        // The client connected here is the one passed to each settings check and disconnected in
        // onDestroy.
        mGoogleApiClient.connect();
    }

    private void buildLocationSettingsRequest() {
        // The settings check is given a LocationRequest with default parameters.
        LocationRequest mLocationRequest = new LocationRequest();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Takes one of three paths: ask for the permission, check the settings when location is off,
     * or finish when both are already in place.
     */
    private void handleLocationServices() {
        //If the permission has not been granted yet, request it
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        } else if (!isLocationEnabled(this)) { //If the permission has been granted previously but location is not enabled show a dialogue to enable it
            //Show a popup dialog to enable location services
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mLocationSettingsRequest);
            // The check's outcome is delivered to onResult below.
            result.setResultCallback(this);
        } else {
            finishThisActivity();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes go to the superclass.
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // Received permission result
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Location Permission has been granted
                if (!isLocationEnabled(this)) {
                    //Send a local broadcast that the location permission was granted
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(LOCATION_PERMISSION_GRANTED));
                    // Same settings check as in handleLocationServices, with the outcome delivered
                    // to onResult.
                    PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mLocationSettingsRequest);
                    result.setResultCallback(this);
                } else {

                    finishThisActivity();

                }
            } else {
                // Permission request was denied.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    //User has denied the permission and has selected "Don't show again"
                    showMessageDialog(LocationDialog.GOTO_APP_PERMISSIONS, R.string.message_goto_app_permissions, R.string.ok, R.string.cancel);
                } else {
                    // The rationale flag is true when the user denied without choosing not to be
                    // asked again. Here OK finishes and Back asks again.
                    showMessageDialog(LocationDialog.LOCATION_PERMISSION_NOT_GRANTED, R.string.message_location_permission_not_granted, R.string.ok, R.string.back);
                }
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        // Status codes other than the three handled do nothing, so the activity stays open.
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {
                    // Show the dialog by calling startResolutionForResult(), and check the result
                    // in onActivityResult().
                    status.startResolutionForResult(LocationServicesActivity.this, REQUEST_CHECK_LOCATION_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    // If the resolution cannot be started, the activity stays open.
                    e.printStackTrace();
                }
                break;
            case LocationSettingsStatusCodes.SUCCESS:
                finishThisActivity();
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                //Location settings cannot be changed from here
                finishThisActivity();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finishes whatever the result code, so declining to enable location also closes the
        // screen.
        if (requestCode == REQUEST_CHECK_LOCATION_SETTINGS) {
            finishThisActivity();
        }
    }

    /**
     * message, ok and cancel are string resource ids. which decides what each button does.
     */
    private void showMessageDialog(final LocationServicesActivity.LocationDialog which, int message, int ok, int cancel) {
        dismissDialog();

        AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
        // Not cancelable, so the user must press one of the two buttons.
        localBuilder.setCancelable(false);
        localBuilder.setMessage(message);
        localBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int button) {
                switch (which) {
                    case GOTO_APP_PERMISSIONS:
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                        break;
                    case LOCATION_PERMISSION_NOT_GRANTED:
                        break;
                }
                // The positive button always finishes after its action, including after opening
                // the app details settings.
                finishThisActivity();
            }
        });
        localBuilder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int button) {
                switch (which) {
                    case GOTO_APP_PERMISSIONS:
                        // For GOTO_APP_PERMISSIONS the negative button just closes.
                        finishThisActivity();
                        break;
                    case LOCATION_PERMISSION_NOT_GRANTED:
                        // Asking again routes back to onRequestPermissionsResult, which may show
                        // this dialog once more.
                        ActivityCompat.requestPermissions(LocationServicesActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
                        break;
                }
            }
        });

        mDialog = localBuilder.create();
        mDialog.show();
    }

    /**
     * Clears the tracked dialog so at most one is shown.
     */
    private void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    private void finishThisActivity() {
        finish();
    }

    /**
     * Checks the permission through PackageManager, so any Context can call it without an
     * Activity.
     */
    public static boolean isLocationPermissionGranted(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        final int res = packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName());
        return res == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // If the setting is missing, the exception leaves locationMode at 0, which equals
        // LOCATION_MODE_OFF, so location counts as disabled.
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }
}
