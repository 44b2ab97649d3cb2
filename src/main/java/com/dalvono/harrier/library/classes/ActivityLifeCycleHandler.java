package com.dalvono.harrier.library.classes;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Counts the app's started activities. Each activity calls start() around its onStart and stop()
 * around its onStop, and every registered listener hears of it. The boolean passed to the
 * listeners is true only when the count goes from 0 to 1 (the app comes to the foreground) or
 * from 1 to 0 (the app goes to the background); a switch between two activities of the app
 * passes false both ways.
 */
public class ActivityLifeCycleHandler {

    public interface ActivityCallbackListener {

        /**
         * @param foregroundTransition true when no activity was started before this one
         */
        void onActivityStart(boolean foregroundTransition);

        /**
         * @param backgroundTransition true when this was the last started activity
         */
        void onActivityStop(boolean backgroundTransition);
    }

    /**
     * Number of activities between start() and stop().
     */
    private static int mStartedActivities = 0;

    /**
     * A copy-on-write list, so a listener may remove itself while being told.
     */
    private static final CopyOnWriteArrayList<ActivityCallbackListener> mListeners = new CopyOnWriteArrayList<>();

    private ActivityLifeCycleHandler() {
    }

    public static void addActivityCallbackListener(ActivityCallbackListener listener) {
        mListeners.add(listener);
    }

    public static void removeActivityCallbackListener(ActivityCallbackListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Called by an activity when it starts.
     */
    public static void start() {
        mStartedActivities++;
        boolean foregroundTransition = (mStartedActivities == 1);
        for (ActivityCallbackListener listener : mListeners) {
            listener.onActivityStart(foregroundTransition);
        }
    }

    /**
     * Called by an activity when it stops.
     */
    public static void stop() {
        mStartedActivities--;
        boolean backgroundTransition = (mStartedActivities == 0);
        for (ActivityCallbackListener listener : mListeners) {
            listener.onActivityStop(backgroundTransition);
        }
    }
}
