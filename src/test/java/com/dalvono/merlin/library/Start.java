package com.dalvono.merlin.library;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.hardware.usb.UsbDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvono.merlin.library.activities.MerlinActivity;
import com.dalvono.merlin.library.view.NumberView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric as the launcher would (README: "Start the app"), lets it run for
 * -Dstart.seconds, then prints the texts on the screen and writes -Dstart.png.
 * -Dstart.mode=wired|wireless stores the sensor mode first; without it the app starts for the
 * first time. -Dstart.page=1 shows the History page. In wired mode, -Dstart.replay=file plugs in
 * a board (product id -Dstart.pid, default 4096) whose port replays that file; the status view is
 * tapped and the permission granted. In wireless mode, -Dstart.replay=file plays a paired wireless
 * sensor from that file of frames (see BleSensor), and also lists History's session summaries.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Host.setMode(System.getProperty("start.mode"));
        String replay = System.getProperty("start.replay");
        if (replay != null) {
            System.setProperty("usbserial.replay", replay);
        }
        BleSensor sensor = wirelessSensor();
        Host host = new Host();
        MerlinActivity activity = host.launch();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(Integer.getInteger("start.page", 0));
        if (sensor != null) {
            sensor.advertise();
        }
        if (replay != null && "wired".equals(System.getProperty("start.mode"))) {
            UsbDevice device = Host.attach(Integer.getInteger("start.pid", 4096));
            ((ViewGroup) activity.findViewById(R.id.sensorStatus)).getChildAt(0).performClick();
            host.grant(device);
        }

        long end = System.currentTimeMillis() + 1000 * Long.getLong("start.seconds", 5);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            Host.idle(50);
        }

        View root = activity.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("start.png", "target/start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        if (sensor != null) {
            printSessionSummaries(activity);
        }
    }

    private static BleSensor wirelessSensor() throws Exception {
        String replay = System.getProperty("start.replay");
        return "wireless".equals(System.getProperty("start.mode")) && replay != null ? new BleSensor(replay).paired() : null;
    }

    /** Opens History's session summaries from its menu and prints them. */
    private static void printSessionSummaries(MerlinActivity activity) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        Host.idle(100);
        shadowOf(activity).clickMenuItem(R.id.menu_session_summary);
        Host.idle(500);
        System.out.println("session summaries:");
        print(activity.findViewById(R.id.session_summary));
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        } else if (view instanceof NumberView) {
            System.out.println("number: " + ReflectionHelpers.getField(view, "mText"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
