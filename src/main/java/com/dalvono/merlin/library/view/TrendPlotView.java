/*
 * Draws the GL trend for one parameter type: a scale, the live session's series, a marker dot for
 * the current reading, and one series per loaded file session. The constructor pulls the current
 * parameter and dot from the TrendProvider singleton and registers the three fixed GL objects.
 * File sessions arrive through onFileSessionLoaded and are kept both in a map keyed by session id
 * and in a list of their parameters. setTimeLine pushes a time window to every series and returns
 * the value bounds to show, onRangeUpdated pushes the chosen bounds to every drawn object, and
 * clearing rebuilds the GL list from the fixed objects only.
 */
package com.dalvono.merlin.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;

import com.dalvono.merlin.library.constant.ParameterConst;
import com.dalvono.merlin.library.database.DatabaseHelper;
import com.dalvono.merlin.library.opengl.Dot;
import com.dalvono.merlin.library.opengl.SessionParameter;
import com.dalvono.merlin.library.opengl.TrendScale;
import com.dalvono.merlin.library.trend.CurrentDot;
import com.dalvono.merlin.library.trend.CurrentParameter;
import com.dalvono.merlin.library.trend.CurrentSession;
import com.dalvono.merlin.library.trend.FileParameter;
import com.dalvono.merlin.library.trend.FileSession;
import com.dalvono.merlin.library.trend.TrendProvider;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class TrendPlotView extends MGLSurfaceView implements
        TrendProvider.FileSessionListener, TrendView.RangeListener,
        DatabaseHelper.DatabaseListener, CurrentSession.CurrentParameterListener {
    public final static String TAG = TrendPlotView.class.getSimpleName();

    public final static int MAX_OUT_OF_RANGE_PADDING_IN_VALUE = 5;

    protected final int mParamType;
    protected TrendScale mTrendScale;
    protected CurrentParameter mCurrentParameter;
    protected Dot mDot;
    /**
     * Marker radius in pixels (6 dp converted in the constructor); setTimeLine also uses it as the
     * padding kept around the data.
     */
    protected final float mDotRadious;
    protected SessionParameter mCurrentSessionParameter;
    /**
     * Holds the same FileParameter objects that back the entries of mFileSessionParameters; both
     * are filled together in onFileSessionLoaded and emptied together in clear.
     */
    protected Vector<FileParameter> mFileParameters = new Vector<>();
    protected ConcurrentHashMap<Long, SessionParameter> mFileSessionParameters = new ConcurrentHashMap<>();
    protected CurrentDot mCurrentDot;

    public TrendPlotView(Context context) {
        this(context, 0);
    }

    public TrendPlotView(Context context, int paramType) {
        this(context, null, paramType);
    }

    public TrendPlotView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors pass 0 as paramType.
     */
    public TrendPlotView(Context context, AttributeSet attrs, int paramType) {
        super(context, attrs);
        mParamType = paramType;

        TrendProvider tp = TrendProvider.getInstance();
        // mCurrentDot may be null, hence the check below; setTimeLine checks mCurrentParameter for
        // null the same way.
        mCurrentParameter = tp.getCurrentSession().getParameter(paramType);
        mCurrentDot = tp.getCurrentSession().getDot(paramType);
        // current showing trend is last one. NO other arrow needed!
        if (mCurrentDot != null) {
            mCurrentDot.setHasNextParam(false);
        }

        mCurrentSessionParameter = new SessionParameter(mParamType);
        mCurrentSessionParameter.setParameter(mCurrentParameter);

        mDotRadious = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                6, context.getResources().getDisplayMetrics());
        mDot = new Dot(mParamType, mDotRadious);
        mDot.setDot(mCurrentDot);

        mTrendScale = new TrendScale();
        // Added as scale, current series, dot; clear re-adds them in this same order.
        addGlObject(mTrendScale);
        addGlObject(mCurrentSessionParameter);
        addGlObject(mDot);
    }

    public TrendScale getTrendScale() {
        return mTrendScale;
    }

    public CurrentParameter getCurrentParameter() {
        return mCurrentParameter;
    }

    public SessionParameter getSessionParameter() {
        return mCurrentSessionParameter;
    }

    /**
     * Synchronized so concurrent time-line updates run one at a time. Min starts at the type's
     * maximum and max at its minimum so that any data bound replaces them. The result is then
     * widened by 10% of the data span, given a minimum span of 10% of the type's full range,
     * clamped to the type's limits plus one dot radius of padding, and re-extended so the data
     * plus that padding stays visible. Returns (min, max).
     */
    public synchronized Pair<Float, Float> setTimeLine(long firstT, long lastT, float interval) {
        mDot.setTimeLine(firstT, lastT, interval);
        if (mCurrentParameter != null) {
            mCurrentParameter.updateTimeLine(firstT, lastT, interval);
        }
        for (FileParameter p : mFileParameters) {
            p.updateTimeLine(firstT, lastT, interval);
        }

        // calculate bound

        float minValue = ParameterConst.PARAM_TO_MAX.get(mParamType,
                Float.MAX_VALUE);
        float maxValue = ParameterConst.PARAM_TO_MIN.get(mParamType,
                Float.MIN_VALUE);

        Pair<Float, Float> bound = null;

        if (mCurrentParameter != null) {
            bound = mCurrentParameter.getMinMaxInRange();
        }

        if (bound != null) {
            if (minValue > bound.first) {
                minValue = bound.first;
            }
            if (maxValue < bound.second) {
                maxValue = bound.second;
            }
        }

        for (FileParameter p : mFileParameters) {
            bound = p.getMinMaxInRange();
            if (bound != null) {
                if (minValue > bound.first) {
                    minValue = bound.first;
                }
                if (maxValue < bound.second) {
                    maxValue = bound.second;
                }
            }
        }

        // The limits are still crossed, e.g. when no parameter reported a bound, so the type's
        // full range is used instead.
        if (minValue > maxValue) {
            minValue = ParameterConst.PARAM_TO_MIN.get(mParamType);
            maxValue = ParameterConst.PARAM_TO_MAX.get(mParamType);
        }
        final float dataMin = minValue;
        final float dataMax = maxValue;

        // With type limits 0..100 and data 90..98, 10% of the span of 8 widens the range to
        // 89.2..98.8. That span of 9.6 is below the minimum of 10, so 0.2 is added on each side,
        // giving 89.0..99.0.
        float range = (maxValue - minValue) * 0.1f;
        minValue -= range;
        maxValue += range;
        float minRange = (ParameterConst.PARAM_TO_MAX.get(mParamType)
                - ParameterConst.PARAM_TO_MIN.get(mParamType)) * 0.1f;
        if (maxValue - minValue < minRange) {
            float gap = (minRange - (maxValue - minValue)) * 0.5f;
            maxValue += gap;
            minValue -= gap;
        }

        // allow a little bit data out of range to see it better
        int height = getHeight();
        // One dot radius expressed in data units: a 10-unit span over 400 px with a 12 px radius
        // gives 0.3.
        float minPaddingInValue = (maxValue - minValue) * mDotRadious / height;
        if (maxValue > ParameterConst.PARAM_TO_MAX.get(mParamType)
                + minPaddingInValue) {
            maxValue = ParameterConst.PARAM_TO_MAX.get(mParamType)
                    + minPaddingInValue;
        }
        if (minValue < ParameterConst.PARAM_TO_MIN.get(mParamType)
                - minPaddingInValue) {
            minValue = ParameterConst.PARAM_TO_MIN.get(mParamType)
                    - minPaddingInValue;
        }

        // keep the data itself, padded by a dot radius, inside the range
        if (maxValue < dataMax + minPaddingInValue) {
            maxValue = dataMax + minPaddingInValue;
        }
        if (minValue > dataMin - minPaddingInValue) {
            minValue = dataMin - minPaddingInValue;
        }

        return Pair.create(minValue, maxValue);
    }

    @Override
    public void onFileSessionLoaded(
            ConcurrentHashMap<Long, FileSession> sessions) {
        // The whole session map is passed on each call, so ids already present are skipped, and
        // only new sessions carrying this parameter type get a series; a render is requested after
        // each addition.
        for (Map.Entry<Long, FileSession> entry : sessions.entrySet()) {
            long id = entry.getKey();

            if (mFileSessionParameters.containsKey(id)) {
                continue;
            }

            FileParameter fileParameter = entry.getValue()
                    .getParameter(mParamType);
            if (fileParameter == null) {
                continue;
            }
            SessionParameter sessionParameter = new SessionParameter(mParamType);
            sessionParameter.setParameter(fileParameter);
            mFileSessionParameters.put(id, sessionParameter);
            mFileParameters.add(fileParameter);
            addGlObject(sessionParameter);

            requestRender();
        }
    }

    @Override
    public void onRangeUpdated(float minValue, float maxValue) {
        // The chosen range goes to the dot, the current series and every file series, so all of
        // them draw on the same vertical scale.
        mDot.setRange(minValue, maxValue);
        mCurrentSessionParameter.setRange(minValue, maxValue);
        for (Map.Entry<Long, SessionParameter> entry : mFileSessionParameters
                .entrySet()) {
            entry.getValue().setRange(minValue, maxValue);
        }
    }

    @Override
    public void onUpdateSession() {
    }

    @Override
    public void onClearAll() {
        clear();
    }

    @Override
    public void onTrimSession() {
        clear();
    }

    /**
     * Drops every file series and rebuilds the GL list with only the three fixed objects, leaving
     * the current session alone on screen.
     */
    private void clear() {
        mFileSessionParameters.clear();
        mFileParameters.clear();

        clearGlObject();

        addGlObject(mTrendScale);
        addGlObject(mCurrentSessionParameter);
        addGlObject(mDot);
        requestRender();
    }

    @Override
    public void onCurrentParametersAdded() {
        // Fetches the current parameter and dot again and hands them to the existing GL objects,
        // so their place in the render list is unchanged.
        TrendProvider tp = TrendProvider.getInstance();
        mCurrentParameter = null;
        mCurrentDot = null;
        mCurrentParameter = tp.getCurrentSession().getParameter(
                mParamType);
        mCurrentDot = tp.getCurrentSession().getDot(
                mParamType);
        mCurrentSessionParameter.setParameter(mCurrentParameter);
        mDot.setDot(mCurrentDot);
    }
}
