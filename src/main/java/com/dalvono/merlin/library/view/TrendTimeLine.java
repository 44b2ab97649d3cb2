/*
 * Draws a horizontal time axis for a window of mWindow seconds that ends at mTimeEnd, with tick
 * marks, time labels and date labels. In live mode, a handler task that repeats every 2 s keeps
 * moving the end to the current time. Scroll, pinch and fling callbacks move or rescale the
 * window; fling and rewind animations run as runnables on the shared static Handler. Most changes
 * end in postTimeLine, which redraws, asks TrendProvider to load sessions for the visible range,
 * and passes the range to TimeLineListeners. mTimeLineSync guards the window, the end and the live
 * flag against concurrent drawing and updates.
 */
package com.dalvono.merlin.library.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDoneException;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.dalvono.merlin.library.database.DatabaseHelper;
import com.dalvono.merlin.library.trend.CurrentSession;
import com.dalvono.merlin.library.trend.TrendProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;

/**
 * Receives gesture callbacks, session events and live-button clicks, and turns each into a change
 * of the visible window.
 */
public class TrendTimeLine extends View
    implements TrendTouchEventListener, CurrentSession.CurrentSessionListener, LiveButton.OnClickLiveButtonListener {
	public static final String TAG = "TrendTimeLine";
	public static final boolean DEBUG_TOUCH = false;

	/**
	 * Milliseconds per second, used to convert between the second-based time constants below and
	 * Calendar or System milliseconds.
	 */
	public static final int MILLISECOND = 1000;
	public static final int SECONDS_15 = 15;
	public static final int SECONDS_30 = 30;
	public static final int MINUTE = 60;
	public static final int MINUTES_5 = 5 * MINUTE;
	public static final int MINUTES_15 = 15 * MINUTE;
	public static final int MINUTES_30 = 30 * MINUTE;
	public static final int HOUR = 60 * MINUTE;
	public static final int HOURS_3 = 3 * HOUR;
	public static final int HOURS_6 = 6 * HOUR;
	public static final int HOURS_12 = 12 * HOUR;
	public static final int HOURS_24 = 24 * HOUR;

	/**
	 * A fling counts only if its velocity, multiplied by SLOW_FLING_FACTOR, is above this value
	 * after it is converted from dp to pixels.
	 */
	public final static int MIN_FLING_VELOCITY = 120;
	public final static float SLOW_FLING_FACTOR = 0.5f;

	/**
	 * MIN_DURATION and MAX_DURATION bound the window that pinching can set: 60 s to 43200 s.
	 */
	public final static long DEFAULT_DURATION = 10 * MINUTE;// seconds
	public final static long MIN_DURATION = MINUTE;// seconds
	public final static long MAX_DURATION = HOURS_12;// seconds

	// set proportional properties
	private static final float DATE_LABEL_HEIGHT_PERCENT = 0.5f;
	private static final float TIME_LABEL_HEIGHT_PERCENT = 0.45f;
	/**
	 * These fractions are multiplied by the view's content height in onMeasure; a height of 100 px
	 * gives a spacing of 7 px, a gap of 26 px and a tick thickness of 1 px.
	 */
	private static final float TICK_LABEL_SPACING_PERCENT = 0.079f;
	private static final float TICK_LABEL_MIN_GAP_PERCENT = 0.263f;
	private static final float TICK_THICKNESS_PERCENT = 0.01f;

	protected Paint mTickPaint;
	protected TextPaint mTextPaint;

	protected float mFocusXPrevious;

	// base draw properties
	protected int mTickLabelSpacing;
	protected int mTickLabelMinGap;
	protected float mTickThickness;

	/**
	 * True while the end follows the current time; listeners are told through onIsLiveChanged when
	 * it flips.
	 */
	protected boolean mIsLive;
	/**
	 * A 6 dp radius in pixels. It is turned into seconds as mWindow * radius / width and added
	 * past now for the live end; a 600 s window, a 1200 px width and an 18 px radius give a 9 s
	 * offset.
	 */
	private final float mDotRadious;
	/**
	 * Visible span in seconds, 600 at start.
	 */
	protected long mWindow;
	/**
	 * Refreshed by every updateTs call; moveToLive and the rewind decisions compare against this
	 * value, so it can be up to one update period old.
	 */
	protected long mLiveTs;// current time stamp in seconds
	protected long mTimeEnd;// end time stamp in seconds

	/**
	 * While either flag is set, updateTs refreshes mLiveTs but leaves mTimeEnd alone, so live
	 * updates do not fight a gesture or an animation.
	 */
	protected boolean mIsInteracting = false;
	protected boolean mIsAnimating = false;

	protected long mWindowAtScaleBegin;
	protected boolean mIsLiveAtScaleBegin;
	protected long mTimeEndAtScaleBegin;

	/**
	 * Snapshot taken by save() at gesture start and used by restore() when the gesture is
	 * cancelled.
	 */
	protected long mWindowAtBegin;
	protected boolean mIsLiveAtBegin;
	protected long mTimeEndAtBegin;

	/**
	 * Pixel width derived from the smallest screen width; it becomes window_step, a margin in
	 * seconds subtracted from the oldest stored timestamp.
	 */
	private final int mScaleWidth;

	protected final float mMinFlingVelocity;

	private Rect mBound = new Rect();
	/**
	 * Pixel bounds of a sample time string in each format, measured lazily in onDraw and cleared
	 * on a locale change; drawTick uses them to judge whether every tick can carry a label.
	 */
	private Rect mBoundMinuteFormat = new Rect();
	private Rect mBoundSecondFormat = new Rect();
	private DateFormat mDateFormatter;
	private DateFormat mFormatter;
	private DateFormat mSecondFormatter;
	/**
	 * Shared by onDraw and drawTick; drawTick overwrites its time, so onDraw sets it again before
	 * formatting the fallback date.
	 */
	private Calendar mCalendar;

	// set in onMeasure()
	private int mDateHeight;
	/**
	 * Assigned only when the height measure mode is EXACTLY; otherwise they stay 0.
	 */
	private int mTimeHeight;

	// for sync TimeLine
	private Object mTimeLineSync = new Object();
	/**
	 * Being a set, it ignores a listener added twice.
	 */
	private HashSet<TimeLineListener> mTimeLineListeners = new HashSet<TimeLineListener>();

	/**
	 * Static and created with the no-argument constructor, so it is bound to the Looper of the
	 * thread that initialises the class, and every instance posts its tasks there.
	 */
	protected static Handler mHandler = new Handler();
	/**
	 * Fraction of a second that a scroll step could not apply, carried into the next step so slow
	 * drags still move the window.
	 */
	private float mLastScrollLeftOver = 0;

	public TrendTimeLine(Context context) {
		this(context, null);
	}

	public TrendTimeLine(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Converts the dp sizes to pixels and sets up formatters and paints for the default locale. It
	 * starts in live mode with the default window and creates the two animation tasks bound to
	 * this view.
	 */
	public TrendTimeLine(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		Configuration config = resources.getConfiguration();

		mDotRadious = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);
		// For example, a smallest width of 360 dp gives 38.52 dp, which is then converted to
		// pixels.
		mScaleWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			config.smallestScreenWidthDp * 0.107f, metrics);
		mMinFlingVelocity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MIN_FLING_VELOCITY,
			metrics);

		mDateFormatter = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
		mFormatter = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
		mSecondFormatter = SimpleDateFormat.getTimeInstance(DateFormat.MEDIUM);
		mCalendar = Calendar.getInstance();

		mTickPaint = new Paint();
		mTickPaint.setColor(Color.parseColor("#474747"));

		mTextPaint = new TextPaint();
		mTextPaint.setColor(Color.parseColor("#939393"));

		mIsLive = true;
		mWindow = DEFAULT_DURATION;

		mRewindAnimationTask = new RewindAnimationTask(this);
		mFlingAnimatingTask = new FlingAnimatingTask(this);
	}

	@Override
	protected void onAttachedToWindow() {
		// Registers for session events and starts the repeating live update; onDetachedFromWindow
		// undoes both.
		super.onAttachedToWindow();
		TrendProvider.getInstance().getCurrentSession().addCurrentSessionListener(this);
		updateTimeLine();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		TrendProvider.getInstance().getCurrentSession().removeCurrentSessionListener(this);
		// The handler is static and shared by every instance, so only this instance's update and
		// animations are removed.
		mHandler.removeCallbacks(mUpdateTask);
		mHandler.removeCallbacks(mRewindAnimationTask);
		mHandler.removeCallbacks(mFlingAnimatingTask);
	}

	/**
	 * Kept so onDetachedFromWindow can remove the posted runnable; each attach replaces it with a
	 * new one.
	 */
	private Runnable mUpdateTask;

	/**
	 * The posted runnable calls updateTs and then reposts itself 2000 ms later, until it is
	 * removed.
	 */
	private void updateTimeLine() {
		mHandler.post(mUpdateTask = new Runnable() {
			@Override
			public void run() {
				updateTs();
				mHandler.postDelayed(this, 2000);
			}
		});
	}

	/**
	 * Redraws, then loads data for [end - window, end] at a resolution of seconds per pixel, and
	 * passes the same range to each listener; a 600 s window on a 1200 px view gives 0.5 s per
	 * pixel.
	 */
	private void postTimeLine(boolean needAnim) {
		postInvalidate();
		long startTs = mTimeEnd - mWindow;
		float interval = (float) mWindow / getWidth();
		TrendProvider provider = TrendProvider.getInstance();
		provider.loadMoreFileSessions(startTs, mTimeEnd, interval);
		for (TimeLineListener timeLineListener : mTimeLineListeners) {
			timeLineListener.onNewTimeLine(startTs, mTimeEnd, interval);
		}
	}

	/**
	 * mLiveTs is refreshed on every call; the end moves only when live and neither interacting nor
	 * animating.
	 */
	protected void updateTs() {
		mLiveTs = System.currentTimeMillis() / MILLISECOND;
		if (mIsLive && !mIsInteracting && !mIsAnimating) {
			synchronized (mTimeLineSync) {
				long tsOffset = (long) (mWindow * mDotRadious / getWidth());
				mTimeEnd = mLiveTs + tsOffset;
				postTimeLine(false);
			}
		}
	}

	/**
	 * Null and already present listeners are ignored; a new listener gets the current live state
	 * at once so it starts in sync.
	 */
	public void addTimeLineListener(TimeLineListener listener) {
		if (listener != null && !mTimeLineListeners.contains(listener)) {
			mTimeLineListeners.add(listener);
			listener.onIsLiveChanged(mIsLive);
		}
	}

	public void removeTimeLineListener(TimeLineListener listener) {
		if (mTimeLineListeners.contains(listener)) {
			mTimeLineListeners.remove(listener);
		}
	}

	/**
	 * Picks tick and label intervals from the window, aligns the first tick to a round time, and
	 * draws ticks from there to one interval past the end. A date is drawn at the left when no
	 * midnight tick has put one near that edge.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		synchronized (mTimeLineSync) {
			final int height = getHeight();
			long tickIntervalInLabels = 0;
			int tickInterval;
			// choose the label and tick intervals from half of the window
			int halfOfWindow = (int) (mWindow / 2);
			// For the default 600 s window, half is 300, which is not below MINUTES_5 but is below
			// MINUTES_15, so labels fall every 15 minutes and ticks every 5 minutes.
			if (halfOfWindow < SECONDS_30) {
				tickIntervalInLabels = SECONDS_30;
				tickInterval = SECONDS_15;
			} else if (halfOfWindow < MINUTE) {
				tickIntervalInLabels = MINUTE;
				tickInterval = SECONDS_30;
			} else if (halfOfWindow < MINUTES_5) {
				tickIntervalInLabels = MINUTES_5;
				tickInterval = MINUTE;
			} else if (halfOfWindow < MINUTES_15) {
				tickIntervalInLabels = MINUTES_15;
				tickInterval = MINUTES_5;
			} else if (halfOfWindow < MINUTES_30) {
				tickIntervalInLabels = MINUTES_30;
				tickInterval = MINUTES_15;
			} else if (halfOfWindow < HOUR) {
				tickIntervalInLabels = HOUR;
				tickInterval = MINUTES_30;
			} else if (halfOfWindow < HOURS_3) {
				tickIntervalInLabels = HOURS_3;
				tickInterval = HOUR;
			} else if (halfOfWindow < HOURS_6) {
				tickIntervalInLabels = HOURS_6;
				tickInterval = HOURS_3;
			} else if (halfOfWindow < HOURS_12) {
				tickIntervalInLabels = HOURS_12;
				tickInterval = HOURS_6;
			} else {
				tickIntervalInLabels = HOURS_24;
				tickInterval = HOURS_12;
			}

			long startTs;

			Calendar c = mCalendar;
			// Measured once at the time text size with a fixed midnight sample date; if
			// mTimeHeight is still 0, the bounds stay empty and are measured again on the next
			// draw.
			if (mBoundSecondFormat.isEmpty() || mBoundMinuteFormat.isEmpty()) {
				c.set(2000, 1, 1, 0, 0, 0);
				mTextPaint.setTextSize(mTimeHeight);
				String s1 = mSecondFormatter.format(c.getTime());
				String s2 = mFormatter.format(c.getTime());
				mTextPaint.getTextBounds(s1, 0, s1.length(), mBoundSecondFormat);
				mTextPaint.getTextBounds(s2, 0, s2.length(), mBoundMinuteFormat);
			}

			long end = mTimeEnd;
			long begin = end - mWindow;

			c.setTimeInMillis(begin * MILLISECOND);

			// find a good begin tick according to tick interval
			switch (tickInterval) {
				// Moves to the next multiple of 15 s after clearing the milliseconds; 12:00:37.400
				// becomes 12:00:45.000, and a time already on a multiple still moves a full step
				// forward.
				case SECONDS_15:
					int millis = (SECONDS_15 - (c.get(Calendar.SECOND) % SECONDS_15)) * MILLISECOND;
					c.set(Calendar.MILLISECOND, 0);
					c.setTimeInMillis(c.getTimeInMillis() + millis);
					break;
				case SECONDS_30:
					millis = (SECONDS_30 - (c.get(Calendar.SECOND) % SECONDS_30)) * MILLISECOND;
					c.set(Calendar.MILLISECOND, 0);
					c.setTimeInMillis(c.getTimeInMillis() + millis);
					break;
				// Drops the seconds and moves one whole minute forward.
				case MINUTE:
					c.set(Calendar.MILLISECOND, 0);
					c.set(Calendar.SECOND, 0);
					c.setTimeInMillis(c.getTimeInMillis() + MINUTE * MILLISECOND);
					break;
				case MINUTES_5:
					// 12:07:20 gives 7 % 5 = 2, so 3 minutes are added to 12:07:00, giving
					// 12:10:00.
					millis = (5 - (c.get(Calendar.MINUTE) % 5)) * MINUTE * MILLISECOND;
					c.set(Calendar.MILLISECOND, 0);
					c.set(Calendar.SECOND, 0);
					c.setTimeInMillis(c.getTimeInMillis() + millis);
					break;
				case MINUTES_15:
					millis = (15 - (c.get(Calendar.MINUTE) % 15)) * MINUTE * MILLISECOND;
					c.set(Calendar.MILLISECOND, 0);
					c.set(Calendar.SECOND, 0);
					c.setTimeInMillis(c.getTimeInMillis() + millis);
					break;
				case MINUTES_30:
					millis = (30 - (c.get(Calendar.MINUTE) % 30)) * MINUTE * MILLISECOND;
					c.set(Calendar.MILLISECOND, 0);
					c.set(Calendar.SECOND, 0);
					c.setTimeInMillis(c.getTimeInMillis() + millis);
					break;
				case HOUR:
					c.set(Calendar.MILLISECOND, 0);
					c.set(Calendar.SECOND, 0);
					c.set(Calendar.MINUTE, 0);
					c.setTimeInMillis(c.getTimeInMillis() + HOUR * MILLISECOND);
					break;
				case HOURS_3:
					// Calendar.HOUR is the 0 to 11 field; because 3, 6 and 12 divide 12, alignment
					// matches the 24-hour clock, so 14:40 (HOUR 2) gives +1 h from 14:00, which is
					// 15:00.
					millis = (3 - (c.get(Calendar.HOUR) % 3)) * HOUR * MILLISECOND;
					c.set(Calendar.MILLISECOND, 0);
					c.set(Calendar.SECOND, 0);
					c.set(Calendar.MINUTE, 0);
					c.setTimeInMillis(c.getTimeInMillis() + millis);
					break;
				case HOURS_6:
					millis = (6 - (c.get(Calendar.HOUR) % 6)) * HOUR * MILLISECOND;
					c.set(Calendar.MILLISECOND, 0);
					c.set(Calendar.SECOND, 0);
					c.set(Calendar.MINUTE, 0);
					c.setTimeInMillis(c.getTimeInMillis() + millis);
					break;
				case HOURS_12:
					millis = (12 - (c.get(Calendar.HOUR) % 12)) * HOUR * MILLISECOND;
					c.set(Calendar.MILLISECOND, 0);
					c.set(Calendar.SECOND, 0);
					c.set(Calendar.MINUTE, 0);
					c.setTimeInMillis(c.getTimeInMillis() + millis);
					break;
			}

			// Number of tick intervals across the window, for example 600 / 300 = 2.
			float tickGap = (float) mWindow / tickInterval;
			// convert seconds to milliseconds
			int tickIntervalMillis = tickInterval * MILLISECOND;
			// At most 86,400,000 ms, which still fits the int cast passed to drawTick.
			tickIntervalInLabels *= MILLISECOND;

			// converts to milliseconds
			startTs = c.getTimeInMillis();
			end *= MILLISECOND;
			// Adds one interval past the right edge, because labels are drawn to the left of their
			// tick and a tick just off-screen can still show its label.
			end += tickIntervalMillis;

			mTickPaint.setStrokeWidth(mTickThickness);
			mTextPaint.setTextSize(mTimeHeight);

			boolean dateHasShown = false;

			// dateHasShown stays true once any tick reports a date near the left edge.
			for (long t = startTs; t < end; t += tickIntervalMillis) {
				if (drawTick(canvas, t, tickIntervalMillis, (int) tickIntervalInLabels,
					tickGap) || dateHasShown) {
					dateHasShown = true;
				}
			}

			if (!dateHasShown) {
				// Formats 1 ms before the first tick, so the date shown is the day at the left
				// edge even when the first tick falls on midnight.
				c.setTimeInMillis(startTs - 1);
				String s = mDateFormatter.format(c.getTime());

				mTextPaint.setTextSize(mDateHeight);
				mTextPaint.getTextBounds(s, 0, s.length(), mBound);

				float y = height * 0.9f;
				// Drawn at 90% of the height, the same baseline as the midnight date labels in
				// drawTick.
				canvas.drawText(s, mTickLabelSpacing, y, mTextPaint);
			}
		}

		super.onDraw(canvas);
	}

	/**
	 * Draw a tick at the given time
	 *
	 * @param canvas to draw on
	 * @param t is the time in milliseconds
	 * @param deltaInMillis tick interval in milliseconds
	 * @param labelDeltaInMillis label interval in milliseconds
	 * @param tickGap number of ticks in the window
	 * @return true if a date is shown
	 */
	private boolean drawTick(Canvas canvas,
	                         long t,
	                         int deltaInMillis,// milliseconds
	                         int labelDeltaInMillis,// milliseconds
	                         float tickGap) {

		Calendar c = mCalendar;
		c.setTimeInMillis(t);

		Rect rect;

		DateFormat formatter;
		// Sub-minute intervals use the formatter with seconds and its matching cached bound.
		if (deltaInMillis < MINUTE * MILLISECOND) {// less than 1 minute
			formatter = mSecondFormatter;
			rect = mBoundSecondFormat;
		} else {
			formatter = mFormatter;
			rect = mBoundMinuteFormat;
		}

		String s = formatter.format(c.getTime());

		float width = getWidth();
		float height = getHeight();
		// Pixels from the right edge, in proportion to the seconds before the end; a 1200 px
		// width, a 600 s window, an end of 1000 and t = 700000 ms give 300 s, so x = 1200 - 600 =
		// 600.
		float x = width - (mTimeEnd - t / MILLISECOND) * width / mWindow;
		final float TICK_HEIGHT = 1.2f;
		int rectH = rect.height();

		boolean dateHasShown = false;
		// A tick at local midnight also gets a line down to 90% of the height and the date to the
		// right of that line.
		if (c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 &&
			c.get(Calendar.SECOND) == 0) {

			float dateLineHeight = height * 0.9f;
			canvas.drawLine(x, 0, x, dateLineHeight, mTickPaint);

			String dateString = mDateFormatter.format(c.getTime());

			mTextPaint.setTextSize(mDateHeight);
			mTextPaint.getTextBounds(dateString, 0, dateString.length(), mBound);

			canvas.drawText(dateString, x + mTickLabelSpacing, dateLineHeight, mTextPaint);
			// True when the date label begins within its own width plus the minimum gap of the
			// left edge; then onDraw skips the fallback date. A label 200 px wide, a gap of 26 and
			// a spacing of 7 give true for x = 100.
			dateHasShown =
				(x + mTickLabelSpacing) < mBound.width() + mTickLabelMinGap;

			// The date label changed the text size, so it is put back for the time label.
			mTextPaint.setTextSize(mTimeHeight);
		}

		// mBound is reused here to measure this tick's own time label.
		mTextPaint.getTextBounds(s, 0, s.length(), mBound);

		int tickWidth = rect.width();
		// Estimates the width that labels on every tick would need; with a 80 px label, spacing 7,
		// gap 26 and tickGap 2 this is 226 px, and if that fits, every tick is labelled.
		float totalWidth = (tickWidth + mTickLabelSpacing + mTickLabelMinGap) * tickGap;
		if (totalWidth > width) {
			// The test is done on the epoch millisecond value; other ticks are drawn at half
			// height with no label.
			if (t % labelDeltaInMillis == 0) {
				float delta = mBound.width() + mTickLabelSpacing;
				// The label ends one spacing to the left of the tick, with its baseline at the
				// label's height so the text hangs from the top edge.
				canvas.drawText(s, x - delta, rectH, mTextPaint);
				canvas.drawLine(x, 0, x, TICK_HEIGHT * rectH, mTickPaint);
			} else {
				canvas.drawLine(x, 0, x, 0.5f * rectH, mTickPaint);
			}
		} else {
			canvas.drawLine(x, 0, x, TICK_HEIGHT * rectH, mTickPaint);
			canvas.drawText(s, x - mBound.width() - mTickLabelSpacing, rectH, mTextPaint);
		}

		return dateHasShown;
	}

	private void save() {
		synchronized (mTimeLineSync) {
			mWindowAtBegin = mWindow;
			mTimeEndAtBegin = mTimeEnd;
			mIsLiveAtBegin = mIsLive;
		}
	}

	/**
	 * Restores the window and the live flag, then animates the end back to the saved value instead
	 * of jumping; rewind may change the live flag again.
	 */
	private void restore() {
		synchronized (mTimeLineSync) {
			mWindow = mWindowAtBegin;
			mIsLive = mIsLiveAtBegin;
			for (TimeLineListener timeLineListener : mTimeLineListeners) {
				timeLineListener.onIsLiveChanged(mIsLive);
			}
			mRewindAnimationTask.rewind(mTimeEndAtBegin);
		}
	}

	/**
	 * Skips equal values, so repeated animation frames with the same end do not reload data.
	 */
	private void setTimeEnd(long time) {
		synchronized (mTimeLineSync) {
			if (mTimeEnd != time) {// only change value & post event in last valid case
				mTimeEnd = time;
				postTimeLine(false);
			}
		}
	}

	/**
	 * Set the 'end-time' of the time line
	 *
	 * @param time end time
	 * @param needAnim not used
	 * @param force update even if the end time is unchanged
	 * @return whether a rewind animation was started
	 */
	public boolean setTimeEnd(long time, boolean needAnim, boolean force) {
		synchronized (mTimeLineSync) {
			boolean result = false;
			if (mTimeEnd != time || force) {// only change value & post event in last valid case

				// The oldest reachable time is the oldest stored timestamp minus a margin of
				// window * mScaleWidth / width seconds, in integer maths; a 600 s window, a 115 px
				// scale and a 1200 px width give 57 s.
				long oldest = 0;
				long window_step = mWindow * mScaleWidth / getWidth();
				try {
					DatabaseHelper db = DatabaseHelper.getInstance(null);
					oldest = db.getOldestTs() - window_step;
				} catch (SQLiteDoneException e) {
					// no data in the real-time database yet
				}

				// Falls back to the current session's begin time when the database gives no
				// positive value.
				if (oldest <= 0) {
					oldest = TrendProvider.getInstance().getCurrentSession().getTsBegin();
				}

				// whether rewind needed
				if (time >= mLiveTs || oldest == 0 || mWindow + oldest >= mLiveTs) {// rewind

					// A time at or after now, no known oldest time, or history shorter than one
					// window all return the view to live through an animation.
					mRewindAnimationTask.rewind(time);
					result = true;
				} else {
					mIsLive = false;

					// The left edge would go before the oldest time, so the view animates to
					// oldest + window; with an oldest of 1000, a window of 600 and a time of 1400,
					// 800 < 1000 gives an end of 1600.
					if (time - mWindow < oldest) {
						mRewindAnimationTask.rewind(oldest + mWindow);
						result = true;
					} else {
						mTimeEnd = time;
					}
				}

				for (TimeLineListener timeLineListener : mTimeLineListeners) {
					timeLineListener.onIsLiveChanged(mIsLive);
				}
				postTimeLine(true);
			}
			// True when a rewind started; FlingAnimatingTask stops posting frames when it gets
			// true and leaves the motion to the rewind.
			return result;
		}
	}

	public boolean isInteracting() {
		return mIsInteracting;
	}

	@Override
	public void onBegin() {
		// Clears the scroll remainder, then marks the gesture so live updates and animation frames
		// stop, and snapshots the state for onCancel.
		mLastScrollLeftOver = 0.0f;
		mIsInteracting = true;
		save();
	}

	@Override
	public void onEnd() {
		mIsInteracting = false;
		// Lets rewind decide whether the final end is out of range or past now and, if so, animate
		// it back.
		mRewindAnimationTask.rewind(mTimeEnd);
	}

	@Override
	public void onCancel() {
		mIsInteracting = false;
		restore();
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
		// The seconds moved are the window times the scaled velocity divided by the width; a
		// velocity of 2000 px/s, scaled to 1000, with a 600 s window and a 1200 px width moves the
		// end 500 s earlier.
		float timeVelocity = velocityX * SLOW_FLING_FACTOR;
		if (Math.abs(timeVelocity) > mMinFlingVelocity) {
			float timeDelta = mWindow * timeVelocity / getWidth();
			long timeFrom = mTimeEnd;
			long timeTo = (long) (timeFrom - timeDelta);
			mFlingAnimatingTask.startAnim(timeFrom, timeTo);
		}
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent downEvent, MotionEvent currentEvent, float distanceX,
	                        float distanceY) {
		synchronized (mTimeLineSync) {
			boolean isChanged = false;

			// Pixels are turned into seconds and the fraction is kept; a 600 s window, a 1200 px
			// width and 3 px give 1.5 s, so 1 s is applied and 0.5 s carried over.
			float scrollAmount = mLastScrollLeftOver + mWindow * distanceX / getWidth();
			long scrollAmountLong = (long) scrollAmount;
			mLastScrollLeftOver = scrollAmount - scrollAmountLong;

			mTimeEnd += scrollAmountLong;
			// The live flag flips only when the end crosses mLiveTs; an end exactly at mLiveTs
			// leaves it unchanged.
			if (mTimeEnd > mLiveTs && !mIsLive) {
				mIsLive = true;
				isChanged = true;
			} else if (mTimeEnd < mLiveTs && mIsLive) {
				mIsLive = false;
				isChanged = true;
			}

			if (isChanged) {
				for (TimeLineListener timeLineListener : mTimeLineListeners) {
					timeLineListener.onIsLiveChanged(mIsLive);
				}
			}

			postTimeLine(false);
			return true;
		}
	}

	/**
	 * Finger x positions from the last pinch step that was applied.
	 */
	private int mLeftPre, mRightPre;
	private static final int PINCH_THRESHOLD = 3;// the px value of moving
	/**
	 * Fraction of a second that the window could not take on the last pinch step, carried into the
	 * next one.
	 */
	private float mScaleWindowLeftOver;

	@Override
	public void onPinchStarted(int x1, int x2) {
		mLeftPre = x1;
		mRightPre = x2;
		mScaleWindowLeftOver = 0.0f;
	}

	@Override
	public void onPinchInX(int x1Start, int x2Start, int x1, int x2) {
		// Integer.MIN_VALUE in either field means there is no previous position, so the gesture's
		// start positions are used.
		if (mLeftPre == Integer.MIN_VALUE || mRightPre == Integer.MIN_VALUE) {
			mLeftPre = x1Start;
			mRightPre = x2Start;
		}
		// If both fingers moved less than 3 px, nothing is applied and the previous positions are
		// kept, so small moves add up until they pass the threshold.
		if (Math.abs(x1 - mLeftPre) < PINCH_THRESHOLD &&
			Math.abs(x2 - mRightPre) < PINCH_THRESHOLD) {
			return;// no need redraw
		}
		synchronized (mTimeLineSync) {
			// scale the window by the change of the distance between the fingers
			float window = (float) (mRightPre - mLeftPre) / (x2 - x1) * mWindow;
			long windowLongValue = (long) (mScaleWindowLeftOver + window);
			mScaleWindowLeftOver = window - windowLongValue;

			int width = getWidth();
			// Computed before mWindow changes because it needs the old window; with the new offset
			// below, the time under the previous right finger ends up under x2. A width of 1000, a
			// right finger at 800 and a window of 600 give 120 s; at 850 with 480 s it is 72 s, so
			// an end of 10000 becomes 9952.
			long endOffset = (width - mRightPre) * mWindow;

			// set time window duration
			mWindow = Math.min(MAX_DURATION, Math.max(MIN_DURATION, windowLongValue));

			// move the time end so that the right finger follows the scaled window
			mTimeEnd = mTimeEnd - endOffset / width + (width - x2) * mWindow / width;

			postTimeLine(false);

			// Stored only after an applied step, which keeps the threshold check relative to the
			// last change.
			mLeftPre = x1;
			mRightPre = x2;
		}
	}

	@Override
	public void onPinchFinished() {

	}

	@Override
	public void onLengthChanged(long length) {
	}

	@Override
	public void onSavedCurrentSession() {
		synchronized (mTimeLineSync) {
			long startTs = mTimeEnd - mWindow;
			float interval = (float) mWindow / getWidth();
			TrendProvider provider = TrendProvider.getInstance();
			provider.loadMoreFileSessions(startTs, mTimeEnd, interval);
			for (TimeLineListener timeLineListener : mTimeLineListeners) {
				timeLineListener.onNewTimeLine(startTs, mTimeEnd, interval);
			}
		}
	}

	@Override
	public void onClickLiveButton(View v) {
		moveToLive();
	}

	/**
	 * Sets the end to the last refreshed now plus the dot offset and reports live to every
	 * listener.
	 */
	public void moveToLive() {
		synchronized (mTimeLineSync) {
			long tsOffset = (long) (mWindow * mDotRadious / getWidth());
			mTimeEnd = mLiveTs + tsOffset;
			mIsLive = true;
			for (TimeLineListener timeLineListener : mTimeLineListeners) {
				timeLineListener.onIsLiveChanged(mIsLive);
			}
			postTimeLine(true);
		}
	}

	protected RewindAnimationTask mRewindAnimationTask;
	protected FlingAnimatingTask mFlingAnimatingTask;

	/**
	 * Animates the end over 300 ms in 20 ms frames, which is 15 frames, moving linearly.
	 */
	static class RewindAnimationTask implements Runnable {

		static final int DURATION = 300;
		static final int INTERVAL = 20;
		static final int MAX_ANIM_FRAME = DURATION / INTERVAL;

		final TrendTimeLine mTimeLine;

		int mCurrentFrame;
		long mTimeEndFrom;
		long mTimeEndTo;

		public RewindAnimationTask(TrendTimeLine timeLine) {
			mTimeLine = timeLine;
		}

		/**
		 * Makes the same range decision as setTimeEnd. It animates from to back to live, or to
		 * oldest + window when to is too old; otherwise it only refreshes. mIsAnimating is set
		 * first so updateTs leaves the end alone.
		 */
		public void rewind(long to) {
			long tsOffset = (long) (mTimeLine.mWindow * mTimeLine.mDotRadious / mTimeLine.getWidth());
			long oldest = 0;
			long window_step = mTimeLine.mWindow * mTimeLine.mScaleWidth / mTimeLine.getWidth();
			try {
				DatabaseHelper db = DatabaseHelper.getInstance(null);
				oldest = db.getOldestTs() - window_step;
			} catch (SQLiteDoneException e) {
				// no data in the real-time database yet
			}

			if (oldest <= 0) {
				oldest = TrendProvider.getInstance().getCurrentSession().getTsBegin();
			}

			if (to >= mTimeLine.mLiveTs || oldest == 0 || mTimeLine.mWindow + oldest >= mTimeLine.mLiveTs) {
				mTimeLine.mIsAnimating = true;
				// cancel preview animating task
				mHandler.removeCallbacks(this);
				mCurrentFrame = 1;
				mTimeEndFrom = to;
				mTimeEndTo = mTimeLine.mLiveTs + tsOffset;
				// The end jumps to the start value at once; later frames come from run.
				mTimeLine.setTimeEnd(mTimeEndFrom);
				mHandler.postDelayed(this, INTERVAL);

				// Listeners are told only when the flag actually changes.
				if (!mTimeLine.mIsLive) {
					mTimeLine.mIsLive = true;
					for (TimeLineListener timeLineListener : mTimeLine.mTimeLineListeners) {
						timeLineListener.onIsLiveChanged(true);
					}
				}
			} else {

				if (to - mTimeLine.mWindow < oldest) {
					mTimeLine.mIsAnimating = true;
					// cancel preview animating task
					mHandler.removeCallbacks(this);
					mCurrentFrame = 1;
					mTimeEndFrom = to;
					mTimeEndTo = oldest + mTimeLine.mWindow;
					mTimeLine.setTimeEnd(mTimeEndFrom);
					mHandler.postDelayed(this, INTERVAL);
				} else {
					// No animation is needed, so the flag is cleared and the current range is
					// posted.
					mTimeLine.mIsAnimating = false;
					mTimeLine.postTimeLine(true);
				}
				if (mTimeLine.mIsLive) {
					mTimeLine.mIsLive = false;
					for (TimeLineListener timeLineListener : mTimeLine.mTimeLineListeners) {
						timeLineListener.onIsLiveChanged(false);
					}
				}
			}
		}

		@Override
		public void run() {
			// A new gesture stops the animation where it is.
			if (mTimeLine.isInteracting()) {
				mTimeLine.mIsAnimating = false;
				return;
			}
			// Frames 2 to 14 interpolate linearly; from 1000 to 1150, frame 2 gives 1020. The last
			// frame sets the exact target and sends the live state again.
			if (++mCurrentFrame < MAX_ANIM_FRAME) {
				mTimeLine.setTimeEnd(mTimeEndFrom + (mTimeEndTo - mTimeEndFrom) * mCurrentFrame /
					MAX_ANIM_FRAME);
				mHandler.postDelayed(this, INTERVAL);
			} else {
				mTimeLine.mIsAnimating = false;
				mTimeLine.setTimeEnd(mTimeEndTo);
				for (TimeLineListener timeLineListener : mTimeLine.mTimeLineListeners) {
					timeLineListener.onIsLiveChanged(mTimeLine.mIsLive);
				}
			}
		}
	}

	/**
	 * Animates a fling over 1000 ms in 33 ms frames, which is 30 frames, easing out with a sine
	 * curve; frame 15 reaches sin(π/4), about 71% of the distance.
	 */
	static class FlingAnimatingTask implements Runnable {

		static final int DURATION = 1000;
		static final int INTERVAL = 33;// 33 ms(30fps)
		static final int MAX_ANIM_FRAME = DURATION / INTERVAL;

		final TrendTimeLine mTimeLine;

		int mCurrentFrame;
		long mTimeEndFrom;
		long mTimeEndTo;

		public FlingAnimatingTask(TrendTimeLine timeLine) {
			mTimeLine = timeLine;
		}

		public void startAnim(long from, long to) {
			mTimeLine.mIsAnimating = true;

			// cancel preview animating task
			mHandler.removeCallbacks(this);

			mCurrentFrame = 1;
			mTimeEndFrom = from;
			mTimeEndTo = to;
			// add time line first, then check the time line
			long current = (long) (mTimeEndFrom + (mTimeEndTo - mTimeEndFrom) *
				Math.sin(mCurrentFrame * 0.5f * Math.PI / MAX_ANIM_FRAME));
			// Frames go through the public setTimeEnd, so a frame that passes the allowed range
			// starts a rewind and no next frame is posted.
			if (!mTimeLine.setTimeEnd(current, mCurrentFrame % 10 == 0, false)) {
				mHandler.postDelayed(this, INTERVAL);
			}
		}

		@Override
		public void run() {
			if (mTimeLine.isInteracting()) {// stop animating if user interacting with page
				mTimeLine.mIsAnimating = false;
				return;
			}
			if (++mCurrentFrame < MAX_ANIM_FRAME) {
				if (!mTimeLine.setTimeEnd(
					(long) (mTimeEndFrom + (mTimeEndTo - mTimeEndFrom) *
						Math.sin(mCurrentFrame * 0.5f * Math.PI / MAX_ANIM_FRAME)),
					mCurrentFrame % 10 == 0, false)) {
					mHandler.postDelayed(this, INTERVAL);
				}
			} else {
				mTimeLine.mIsAnimating = false;
				// The last frame sets the exact target; a rewind may still start from here.
				mTimeLine.setTimeEnd(mTimeEndTo, true, false);
			}
		}
	}

	/**
	 * Sizes are derived only for an exact height; a height of 76 px gives a time text of 34, a
	 * date text of 38, a spacing of 6, a gap of 19 and a thickness of 1.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int mode = MeasureSpec.getMode(heightMeasureSpec);

		if (mode == MeasureSpec.EXACTLY) {
			int h = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

			mTimeHeight = (int) (h * TIME_LABEL_HEIGHT_PERCENT);
			mDateHeight = (int) (h * DATE_LABEL_HEIGHT_PERCENT);

			mTickLabelSpacing = (int) (h * TICK_LABEL_SPACING_PERCENT);
			mTickLabelMinGap = (int) (h * TICK_LABEL_MIN_GAP_PERCENT);
			mTickThickness = Math.max(1, h * TICK_THICKNESS_PERCENT);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	protected void onConfigurationChanged(Configuration newConfig) {
		Context context = getContext();
		Resources resources = context.getResources();
		Configuration current = resources.getConfiguration();
		// reset display format while locale changed
		if (!current.locale.equals(newConfig.locale)) {
			mBoundSecondFormat.setEmpty();
			mBoundMinuteFormat.setEmpty();
		}

		super.onConfigurationChanged(newConfig);
	}
}
