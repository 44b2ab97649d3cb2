/*
 * Runs a three-page swipeable tutorial whose page images and texts come from resource names built
 * at runtime from the tutorial type in the launching intent. The pager adapter turns each position
 * into resource IDs and hands them to a fragment. A row of small indicator views is built once in
 * onCreate and re-highlighted by a pair of animators on each page change. The user leaves through
 * the skip button or the pager's swipe-out callback, and both may first launch MerlinActivity. The
 * activity also closes when the sensor-mode preference no longer matches its type or, in the
 * launch-Merlin case, when a no-history broadcast arrives.
 */
package com.dalvono.merlin.library.activities;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dalvono.harrier.library.classes.ActivityLifeCycleHandler;
import com.dalvono.merlin.library.R;
import com.dalvono.merlin.library.fragments.TutorialFragment;
import com.dalvono.merlin.library.view.TutorialPager;

/**
 * Shows the tutorial pages for the given tutorial type.
 * There are two modes of tutorial : wired mode and wireless mode.
 */
public class TutorialActivity extends FragmentActivity implements SharedPreferences.OnSharedPreferenceChangeListener, TutorialPager.OnSwipeOutListener, ViewPager.OnPageChangeListener {

    /**
     * Intent extra key for the tutorial type string; onCreate reads it, the adapter uses it as the
     * prefix of resource names, and the preference listener compares it with the stored sensor
     * mode.
     */
    public static final String TUTORIAL_TYPE = "tutorialType";
    /**
     * Intent extra key for a boolean; when true, leaving the tutorial launches MerlinActivity and
     * a no-history broadcast closes this activity, and a missing extra reads as false.
     */
    public static final String SHOULD_START_MERLIN = "shouldStartMerlin";

    private String mTutorialType;
    private LinearLayout mCircleIndicators;
    private boolean mShouldStartMerlin;
    /**
     * Two animators loaded from the same resource, so a highlight and an un-highlight can play on
     * different indicators at the same time; the second one runs backwards through
     * ReverseInterpolator.
     */
    private Animator mAnimatorSelected;
    private Animator mAnimatorNotSelected;
    private TutorialPager mViewPager;
    /**
     * Registered in onCreate and unregistered in onDestroy for the action named by
     * R.string.action_no_history_stack; it finishes the activity only when SHOULD_START_MERLIN was
     * true and otherwise ignores the broadcast.
     */
    private BroadcastReceiver mNoHistoryStackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(getResources().getString(R.string.action_no_history_stack))) {
                // another activity has been started, so this activity should be closed
                if (mShouldStartMerlin) finish();
            }
        }
    };

    /**
     * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
     * one of the tutorial pages.
     */
    public static class TutorialPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The number of total tutorial pages.
         */
        private static final int NUM_TUTORIAL_PAGES = 3;

        private Context m_Context;
        private String m_TutorialType;


        public TutorialPagerAdapter(FragmentManager fm, Context context, String tutorialType) {
            super(fm);
            m_Context = context;
            m_TutorialType = tutorialType;
        }

        @Override
        public Fragment getItem(int position) {

            // Builds a new fragment on every call and passes only resource IDs in its arguments
            // bundle, so the page content travels with the fragment's arguments.
            Fragment fragment = new TutorialFragment();
            Bundle bundle = new Bundle();
            Resources res = m_Context.getResources();

            int tutorialDrawable;
            int tutorialTitle;
            int tutorialDescription;

            // The last position (2 with three pages) shows the shared common_tutorial resources
            // whatever the tutorial type.
            if (position == NUM_TUTORIAL_PAGES - 1) {
                tutorialDrawable = res.getIdentifier("common_tutorial", "drawable", m_Context.getPackageName());
                tutorialTitle = res.getIdentifier("common_tutorial_title", "string", m_Context.getPackageName());
                tutorialDescription = res.getIdentifier("common_tutorial_description", "string", m_Context.getPackageName());

            } else {
                // Other positions use 1-based names: type "wired" at position 0 gives
                // wired_tutorial_1, wired_tutorial_1_title and wired_tutorial_1_description;
                // getIdentifier returns 0 when no resource has that name, and that 0 is passed on
                // unchanged.
                tutorialDrawable = res.getIdentifier(m_TutorialType + "_tutorial_" + (position + 1), "drawable", m_Context.getPackageName());
                tutorialTitle = res.getIdentifier(m_TutorialType + "_tutorial_" + (position + 1) + "_title", "string", m_Context.getPackageName());
                tutorialDescription = res.getIdentifier(m_TutorialType + "_tutorial_" + (position + 1) + "_description", "string", m_Context.getPackageName());

            }

            bundle.putInt(TutorialFragment.DRAWABLE_ARG_OBJECT, tutorialDrawable);
            bundle.putInt(TutorialFragment.TITLE_STRING_ARG_OBJECT, tutorialTitle);
            bundle.putInt(TutorialFragment.DESC_STRING_ARG_OBJECT, tutorialDescription);
            fragment.setArguments(bundle);

            return fragment;
        }

        @Override
        public int getCount() {
            // buildIndicators and setIndicator use the same constant, so changing it changes the
            // page count and the indicator count together.
            return NUM_TUTORIAL_PAGES;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        mAnimatorSelected = AnimatorInflater.loadAnimator(this, R.animator.circle_indicator_animation);
        mAnimatorNotSelected = AnimatorInflater.loadAnimator(this, R.animator.circle_indicator_animation);
        // Reversing only the un-highlight animator makes it play the highlight animation from its
        // end state back to its start.
        mAnimatorNotSelected.setInterpolator(new ReverseInterpolator());

        Intent intent = getIntent();
        // Both values come from getExtras(), so the activity expects to be launched with an extras
        // bundle holding the tutorial type.
        mTutorialType = intent.getExtras().getString(TUTORIAL_TYPE);
        mShouldStartMerlin = intent.getExtras().getBoolean(SHOULD_START_MERLIN);

        Button skipTutorial = (Button) findViewById(R.id.skipTutorial);
        skipTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping takes the same exit path as swiping past the end.
                shouldStartMerlin();
            }
        });

        // Set up the ViewPager and contained TutorialFragments.
        mViewPager = (TutorialPager) findViewById(R.id.tutorialPager);
        // The listeners and the adapter are set before buildIndicators runs, because it reads the
        // pager's current item.
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setOnSwipeOutListener(this);
        // The adapter receives the type read above, so the extras must be read before this line.
        mViewPager.setAdapter(new TutorialPagerAdapter(getSupportFragmentManager(), this, mTutorialType));

        // Set up the indicators representing the current view pager item.
        mCircleIndicators = (LinearLayout) findViewById(R.id.circleIndicators);

        // Register itself as a change in settings listener
        PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .registerOnSharedPreferenceChangeListener(this);

        // register itself to be told when another activity has been started
        IntentFilter filter = new IntentFilter();
        // The filter uses the same resource action string that the receiver checks.
        filter.addAction(getResources().getString(R.string.action_no_history_stack));
        registerReceiver(mNoHistoryStackReceiver, filter);

        // Must run after mCircleIndicators and the adapter are set, since it adds children to that
        // container and reads the pager's current item.
        buildIndicators();
    }

    @Override
    public void onDestroy() {
        // Unregister itself
        unregisterReceiver(mNoHistoryStackReceiver);
        PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // ActivityLifeCycleHandler.start() is called before super.onStart() and stop() after
        // super.onStop(), so the handler calls bracket the framework's own start and stop work.
        ActivityLifeCycleHandler.start();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityLifeCycleHandler.stop();
    }

    /**
     * An absent preference reads as "wired": a "wireless" tutorial finishes when the mode becomes
     * "wired", a change to the tutorial's own type keeps it open, and other keys are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // If the sensor type is changed, the tutorial page should quit.
        if ("pref_sensor_mode".equals(key) &&
                !sharedPreferences.getString("pref_sensor_mode", "wired").equals(mTutorialType)) {
            finish();
        }
    }

    @Override
    public void onSwipeOutAtEnd() {
        // Called through the swipe-out listener registered on TutorialPager in onCreate; it leaves
        // the same way the skip button does.
        shouldStartMerlin();
    }

    /**
     * Updates the position of the active circle indicator.
     */
    @Override
    public void onPageSelected(int position) {
        setIndicator(position);
    }

    /**
     * Scroll progress and scroll state need no work; these two methods only complete the
     * ViewPager.OnPageChangeListener interface.
     */
    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Maps an animation fraction f to |1 - f|, so 0 gives 1, 0.25 gives 0.75 and 1 gives 0; the
     * absolute value keeps inputs above 1 non-negative, for example 1.2 gives 0.2.
     */
    private class ReverseInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float value) {
            return Math.abs(1.0f - value);
        }
    }

    /**
     * Creates the small circle indicators which represent each of the tutorial pages.
     * Called during {@link #onCreate}.
     */
    private void buildIndicators() {
        // Both sizes are pixels from dimension resources; each indicator is a square of
        // circleIndicatorSize with that margin on both its left and right.
        int circleIndicatorSize = getResources().getDimensionPixelSize(R.dimen.circle_indicator_size);
        int circleIndicatorLeftRightMargin = getResources().getDimensionPixelSize(R.dimen.circle_indicator_margin);

        for (int i = 0; i < TutorialPagerAdapter.NUM_TUTORIAL_PAGES; i++) {
            View circleIndicator = new View(this);
            // The current page's view starts selected at full alpha and every other one unselected
            // at alpha 0.2, so the setIndicator call at the end finds no state to flip and starts
            // no animation.
            if (i != mViewPager.getCurrentItem()) {
                circleIndicator.setSelected(false);
                circleIndicator.setAlpha(0.2F);
            } else {
                circleIndicator.setSelected(true);
            }
            circleIndicator.setBackgroundResource(R.drawable.circle_indicator);
            // addView wraps the width and height in LinearLayout.LayoutParams, which is why the
            // cast below holds and the margins can be set on it.
            mCircleIndicators.addView(circleIndicator, circleIndicatorSize, circleIndicatorSize);

            LinearLayout.LayoutParams layoutParams =
                    (LinearLayout.LayoutParams) circleIndicator.getLayoutParams();
            // Add margins between the indicators.
            layoutParams.leftMargin = circleIndicatorLeftRightMargin;
            layoutParams.rightMargin = circleIndicatorLeftRightMargin;
            circleIndicator.setLayoutParams(layoutParams);
        }

        setIndicator(mViewPager.getCurrentItem());
    }

    /**
     * Highlights the current circle indicator corresponding to a view pager fragment.
     * Unhighlights all the other circle indicators. Called during {@link #onCreate}, or when a new
     * fragment is  scrolled to.
     *
     * @param position the position of the tutorial fragment being scrolled to.
     * @see {@link #onPageSelected}
     */
    private void setIndicator(int position) {
        // Positions at or past NUM_TUTORIAL_PAGES are ignored; otherwise only indicators whose
        // selected state flips are touched.
        if (position < TutorialPagerAdapter.NUM_TUTORIAL_PAGES) {
            for (int i = 0; i < TutorialPagerAdapter.NUM_TUTORIAL_PAGES; i++) {
                View circleIndicator = mCircleIndicators.getChildAt(i);
                if (i == position) {
                    // Moving from page 0 to page 1 selects view 1 with mAnimatorSelected,
                    // deselects view 0 with mAnimatorNotSelected, and leaves view 2 alone.
                    if (!circleIndicator.isSelected()) {
                        circleIndicator.setSelected(true);
                        // Each animator is one shared instance, so if it is still running on the
                        // previous indicator it is ended before being retargeted here.
                        if (mAnimatorSelected.isRunning()) {
                            mAnimatorSelected.end();
                        }
                        animateIndicator(circleIndicator, mAnimatorSelected);
                    }
                } else {
                    if (circleIndicator.isSelected()) {
                        circleIndicator.setSelected(false);
                        if (mAnimatorNotSelected.isRunning()) {
                            mAnimatorNotSelected.end();
                        }
                        animateIndicator(circleIndicator, mAnimatorNotSelected);
                    }
                }
            }
        }
    }

    private void animateIndicator(View target, Animator animator) {
        animator.setTarget(target);
        animator.start();
    }

    /**
     * Used by both the skip button and swipe-out; it launches MerlinActivity with
     * FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_SINGLE_TOP only when SHOULD_START_MERLIN was true,
     * and it finishes this activity in every case.
     */
    private void shouldStartMerlin() {
        if (mShouldStartMerlin) {
            Intent startMainIntent = new Intent(TutorialActivity.this, MerlinActivity.class);
            startMainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(startMainIntent);
        }
        finish();
    }
}
