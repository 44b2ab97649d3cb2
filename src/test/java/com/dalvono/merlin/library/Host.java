package com.dalvono.merlin.library;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalvono.harrier.library.classes.DalvonoService;
import com.dalvono.merlin.library.activities.MerlinActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.dalvono.merlin.library.activities.ServiceActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves out: it runs DalvonoService as the system would for
 * the startService and bindService calls that Robolectric records, and launches MerlinActivity as
 * the launcher does.
 */
public class Host {

    /** Made here, created only when the app first starts or binds it. */
    public final ServiceController<DalvonoService> service = Robolectric.buildService(DalvonoService.class);
    public ActivityController<MerlinActivity> activity;
    private int mBinds = binds();
    private boolean mCreated;
    private boolean mStarted;

    /** Stores the sensor mode as Settings would; null leaves it unset (first start). */
    public static void setMode(String mode) {
        if (mode != null) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("pref_sensor_mode", mode).commit();
        }
    }

    /** Lets the app's binds reach the service, then starts the main screen. */
    public MerlinActivity launch() {
        // A phone with USB host and Bluetooth LE.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Its media volume is up, as a user's usually is (Robolectric starts it at 0).
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // Robolectric looks up this binder when the app calls bindService, and posts
        // onServiceConnected with it. The app reaches the service through its getService, which
        // first creates the service if no start has, as the system creates it before connecting.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DalvonoService.class),
                service.get().new LocalBinder() {
                    @Override
                    public DalvonoService getService() {
                        deliverStartedServices();
                        return super.getService();
                    }
                });
        activity = Robolectric.buildActivity(MerlinActivity.class).setup();
        deliverStartedServices();
        idle(0);
        return activity.get();
    }

    /**
     * Creates the service on the app's first startService or bindService call, then runs
     * onStartCommand for each startService call made so far. Robolectric lists each bindService
     * call there too; as many entries as binds made since are left out.
     */
    private void deliverStartedServices() {
        int binds = binds();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!mCreated) {
                mCreated = true;
                service.create();
            }
            if (mBinds < binds) {
                mBinds++;
            } else {
                mStarted = true;
                service.get().onStartCommand(intent, 0, 1);
            }
        }
    }

    private static int binds() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        return app.getBoundServiceConnections().size() + app.getUnboundServiceConnections().size();
    }

    /**
     * The user leaves the main screen with Back: it finishes and is destroyed. Then, as the system
     * does, this ends the service if the app only bound it and no binding is left.
     */
    public void leave() {
        activity.get().onBackPressed();
        activity.pause().stop().destroy();
        idle(0);
        if (mCreated && !mStarted && shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty()) {
            service.destroy();
        }
    }

    /** Plugs in a board of vendor 10502 and the given product id: UsbManager lists it, then the system announces it. */
    public static UsbDevice attach(int pid) {
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 0);
        configuration.setInterfaces(new UsbInterface[] {new UsbInterface(0, 0, "", 255, 0, 0)});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 10502, pid, 0, 0, 0, "", "", "1.0",
                new UsbConfiguration[] {configuration}, "", false, false, false, false, false)
                .build(ReflectionHelpers.createNullProxy(android.hardware.usb.IUsbSerialReader.class));
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
        usbBroadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        return device;
    }

    /** Has the port of a board plugged in later send the stream: the usb-serial stand-in replays it. */
    public static void replay(byte[] stream) throws IOException {
        File file = File.createTempFile("stream", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), stream);
        System.setProperty("usbserial.replay", file.getPath());
    }

    /** Unplugs the board: UsbManager no longer lists it, then the system announces it. */
    public static void detach(UsbDevice device) {
        shadowOf(usbManager()).removeUsbDevice(device);
        usbBroadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
    }

    /**
     * Answers the app's permission request as the user's yes in the system dialog does, then runs
     * the ServiceActivity the app starts on it and the service start that activity asks for.
     */
    public void grant(UsbDevice device) {
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(RuntimeEnvironment.getApplication().getString(R.string.action_usb_permission))
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle(0);
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (ServiceActivity.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildActivity(ServiceActivity.class, intent).setup();
            }
        }
        deliverStartedServices();
        idle(0);
    }

    /**
     * Stops the connection and waits for the serial loop's thread to end, so that no chunk of it
     * reaches a later test, then clears the replay's settings.
     */
    public void endStream() throws InterruptedException {
        service.get().stop();
        ExecutorService executor = ReflectionHelpers.getField(service.get().getConnection(), "mExecutor");
        executor.shutdown();
        executor.awaitTermination(5, TimeUnit.SECONDS);
        System.clearProperty("usbserial.replay");
        System.clearProperty("usbserial.chunkDelayMs");
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private static void usbBroadcast(String action, UsbDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle(0);
    }

    /** Runs the main looper in 16 ms steps while the serial loop's thread delivers, until done or 10 s passed. */
    public static boolean await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            idle(16);
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Lets the main looper run its due work, advancing the clock by the given time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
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
    public static void reset() throws InterruptedException {
        // The app's background tasks end first, so that none of them makes a singleton anew.
        java.util.concurrent.CountDownLatch drained = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(10, TimeUnit.SECONDS);
        ReflectionHelpers.setStaticField(com.dalvono.merlin.library.database.DatabaseHelper.class, "sInstance", null);
        ReflectionHelpers.setStaticField(com.dalvono.merlin.library.trend.TrendProvider.class, "sInstance", null);
        ReflectionHelpers.setStaticField(com.dalvono.harrier.library.classes.ActivityLifeCycleHandler.class, "mStartedActivities", 0);
        ReflectionHelpers.<java.util.List<?>>getStaticField(com.dalvono.harrier.library.classes.ActivityLifeCycleHandler.class, "mListeners").clear();
    }
}
