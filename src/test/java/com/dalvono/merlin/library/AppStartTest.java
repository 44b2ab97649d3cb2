package com.dalvono.merlin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dalvono.merlin.library.activities.MerlinActivity;
import com.dalvono.merlin.library.activities.TutorialActivity;
import com.dalvono.merlin.library.view.ParameterLayout;
import com.dalvono.merlin.library.view.SensorStatusView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void startsToHomeWithParametersAndStatus() {
        Host.setMode("wired");
        MerlinActivity activity = new Host().launch();

        View home = activity.findViewById(R.id.paramLayout);
        assertTrue(home instanceof ParameterLayout);
        assertTrue(activity.findViewById(R.id.sensorStatus) instanceof SensorStatusView);
        assertEquals(View.GONE, activity.findViewById(R.id.preferences).getVisibility());
    }

    @Test
    public void firstStartChoosesModeThenShowsItsTutorial() {
        MerlinActivity activity = new Host().launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preferences).getVisibility());

        Host.setMode("wireless");

        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        assertEquals("wireless", tutorial.getStringExtra(TutorialActivity.TUTORIAL_TYPE));
        assertTrue(tutorial.getBooleanExtra(TutorialActivity.SHOULD_START_MERLIN, false));
        assertTrue(activity.isFinishing());
        assertNotNull(tutorial);
    }
}
