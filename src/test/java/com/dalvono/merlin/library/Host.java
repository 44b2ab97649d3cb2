package com.dalvono.merlin.library;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalvono.harrier.library.classes.DalvonoService;
import com.dalvono.merlin.library.activities.MerlinActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Does the host's part that Robolectric leaves out: it runs DalvonoService as the system would for
 * startService and bindService, and launches MerlinActivity as the launcher does.
 */
public class Host {

    public ServiceController<DalvonoService> service;
    public ActivityController<MerlinActivity> activity;
    private int mBinds;

    /** Stores the sensor mode as Settings would; null leaves it unset (first start). */
    public static void setMode(String mode) {
        if (mode != null) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("pref_sensor_mode", mode).commit();
        }
    }

    /** Creates the service and lets binds reach it, then starts the main screen. */
    public MerlinActivity launch() {
        // A phone with USB host and Bluetooth LE.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        service = Robolectric.buildService(DalvonoService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DalvonoService.class),
                service.get().onBind(null));
        activity = Robolectric.buildActivity(MerlinActivity.class).setup();
        deliverStartedServices();
        idle(0);
        return activity.get();
    }

    /**
     * Runs onStartCommand for each startService call made so far. Robolectric lists each
     * bindService call there too; as many entries as binds made since are left out.
     */
    public void deliverStartedServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        int binds = app.getBoundServiceConnections().size() + app.getUnboundServiceConnections().size();
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            if (mBinds < binds) {
                mBinds++;
            } else {
                service.get().onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Lets the main looper run its due work, advancing the clock by the given time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Makes the wired protocol as the service does once a USB board is attached, and returns the
     * listener the protocol hands its values to (the current session).
     */
    public com.dalvono.harrier.library.classes.IProtocol.NewValuesListener wiredSession() {
        service.get().createProtocol(4096);
        return ReflectionHelpers.getField(service.get().getProtocol(), "mCurrentSessionListener");
    }

    /** Removes the USB board as the system's detach broadcast does. */
    public static void detach() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(RuntimeEnvironment.getApplication().getString(R.string.action_usb_detached)));
        idle(0);
    }

    /**
     * Stands in for Play services, which the host lacks: there a GoogleApiClient fails to connect
     * and keeps its calls queued unanswered. Answers each queued call with the given status code,
     * as Play services would. zafb is the client's call queue in play-services 16.0.0.
     */
    public static void answerPlayServicesCalls(GoogleApiClient client, int statusCode) {
        for (BaseImplementation.ApiMethodImpl<?, ?> call : ReflectionHelpers.<java.util.Queue<BaseImplementation.ApiMethodImpl<?, ?>>>getField(client, "zafb")) {
            call.setFailedResult(new Status(statusCode));
        }
        idle(0);
    }

    /** Clears the app's process-wide singletons so that the next test starts as a new process. */
    public static void reset() {
        ReflectionHelpers.setStaticField(com.dalvono.merlin.library.database.DatabaseHelper.class, "sInstance", null);
        ReflectionHelpers.setStaticField(com.dalvono.merlin.library.trend.TrendProvider.class, "sInstance", null);
        ReflectionHelpers.setStaticField(com.dalvono.harrier.library.classes.ActivityLifeCycleHandler.class, "mStartedActivities", 0);
        ReflectionHelpers.<java.util.List<?>>getStaticField(com.dalvono.harrier.library.classes.ActivityLifeCycleHandler.class, "mListeners").clear();
    }
}
