package com.dalvono.merlin.library.view;

/**
 * Callbacks for timeline updates and live mode changes.
 *
 */

public interface TimeLineListener {

	/**
	 * Callback method to update the timeline
	 * @param startTime
	 * @param endTime
	 * @param interval
	 */
	void onNewTimeLine(long startTime, long endTime, float interval);

	/**
	 * Callback method to change view between Live mode and History mode
	 * @param isLive
	 */
	void onIsLiveChanged(boolean isLive);


}
