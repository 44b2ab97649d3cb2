/*
 * Collects the live trend of the session in progress. Protocol readings arrive through newValues,
 * are cut to whole seconds and stored in one CurrentParameter buffer per parameter type at a fixed
 * 2-second spacing, with invalid padding where gaps occur. mTsBegin and mLastTrendTs bound the
 * session, and a zero mTsBegin means no session is running. reset closes the session by writing
 * each saved buffer to file, recording the session in the database and clearing the buffers, while
 * writeToCsv exports the same buffers. Listener sets report length changes, saved sessions and
 * replaced parameter sets, and the public mutators are synchronized on this object.
 */
package com.dalvono.merlin.library.trend;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;

import com.dalvono.harrier.library.classes.IProtocol;
import com.dalvono.merlin.library.R;
import com.dalvono.merlin.library.constant.ParameterConst;
import com.dalvono.merlin.library.database.DatabaseHelper;
import com.dalvono.merlin.library.opengl.Parameter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;

public class CurrentSession implements IProtocol.NewValuesListener
{
    public static final String TAG = "trend.CurrentSession";
    
    /**
     * Keyed by parameter type. It starts with every shouldPlot type and can be replaced by
     * setProtocolParameters; only types present here are recorded or exported.
     */
    protected SparseArray<CurrentParameter> mParameters;
    /**
     * Copy-on-write sets let callbacks be fired while listeners add or remove themselves, without
     * a concurrent modification error.
     */
    protected CopyOnWriteArraySet<CurrentSessionListener> mListeners;
    protected CopyOnWriteArraySet<CurrentParameterListener> mCurrentParameterListeners;
    /**
     * Seconds of the first recorded trend, or 0 while no session is running; every session test in
     * this class relies on that zero.
     */
    protected long mTsBegin;
    protected long mLastTrendTs;        // Timestamp of the last trend record
    protected Context mContext;
    
    /**
     * Seconds per hour, used to turn the hour-based data capacity preference into seconds.
     */
    public static final int HOUR = 3600;
    
    
    public interface CurrentSessionListener
    {
        void onSavedCurrentSession();
        void onLengthChanged(long length);
    }
    
    public interface CurrentParameterListener
    {
        void onCurrentParametersAdded();
    }
    
    
    public CurrentSession()
    {
        mParameters = new SparseArray<>();
        mListeners = new CopyOnWriteArraySet<>();
        mCurrentParameterListeners = new CopyOnWriteArraySet<>();
        
        mTsBegin = 0;
        mLastTrendTs = 0;
        
        // By doing this we base the current session's parameters on those that are already set up in the Parameter Constants
        // This should be sufficient for a default
        for (int i = 0; i < ParameterConst.PARAM_PROPERTIES.size(); i++)
        {
            int paramType = ParameterConst.PARAM_PROPERTIES.keyAt(i);
            if (ParameterConst.PARAM_PROPERTIES.valueAt(i).shouldPlot())
            {
                mParameters.put(paramType, new CurrentParameter(paramType));
            }
        }
    }
    
    /**
     * Ignores null and already registered listeners. A new listener is told the current length at
     * once, so it need not wait for the next record.
     */
    public void addCurrentSessionListener(CurrentSessionListener listener)
    {
        if (listener != null)
        {
            if (!mListeners.contains(listener))
            {
                mListeners.add(listener);
                
                listener.onLengthChanged(getLength());
            }
        }
    }
    
    public void removeCurrentSessionListener(CurrentSessionListener listener)
    {
        if (mListeners.contains(listener))
        {
            mListeners.remove(listener);
        }
    }
    
    public void addCurrentParameterListener(CurrentParameterListener listener)
    {
        if (listener != null)
        {
            if (!mCurrentParameterListeners.contains(listener))
            {
                mCurrentParameterListeners.add(listener);
            }
        }
    }
    
    public void removeCurrentParameterListener(CurrentParameterListener listener)
    {
        if (mCurrentParameterListeners.contains(listener))
        {
            mCurrentParameterListeners.remove(listener);
        }
    }
    
    /**
     * Returns null for a type that is not in the current parameter set.
     */
    public CurrentParameter getParameter(int param)
    {
        return mParameters.get(param);
    }
    
    public CurrentDot getDot(int param)
    {
        CurrentDot dot = null;
        if (mParameters.get(param) != null)
            dot = mParameters.get(param).getDot();
        return dot;
    }
    
    /**
     * Returns true as soon as one entry in the set is valid. An empty set gives false, so it can
     * never start a session.
     */
    private boolean hasValid(SparseArray<Parameter> set)
    {
        boolean ret = false;
        
        for (int i = 0; i < set.size(); i++)
        {
            Parameter parameter = set.valueAt(i);
            
            if (parameter.isValid())
            {
                ret = true;
                break;
            }
        }
        
        return ret;
    }
    
    public synchronized long getTsBegin()
    {
        return mTsBegin;
    }
    
    /**
     * Seconds between the first and last recorded trend. This is 0 before a session starts and
     * right after clear or reset, since both timestamps are then 0.
     */
    public synchronized long getLength()
    {
        return mLastTrendTs - mTsBegin;
    }
    
    /**
     * Records at most one trend row per call. The first call whose set holds a valid value starts
     * the session at that second. Later calls are dropped until at least 2 seconds have passed
     * since the last row, so faster arrivals are thinned to one row every 2 seconds.
     */
    @Override
    public synchronized void newValues(long millis, SparseArray<Parameter> set)
    {
        boolean add = false;
        
        // Milliseconds are truncated to whole seconds, so 125999 ms becomes 125 s.
        long ts = millis / 1000;
        
        if (mTsBegin == 0)
        {
            if (hasValid(set))
            {
                add = true;
                
                mLastTrendTs = ts;
                mTsBegin = ts;
                
                // Each saved buffer is given the session start so its records can be placed
                // relative to it.
                for (int i = 0; i < ParameterConst.PARAM_PROPERTIES.size(); i++)
                {
                    if (ParameterConst.PARAM_PROPERTIES.valueAt(i).shouldSaveToFile())
                    {
                        int paramType = ParameterConst.PARAM_PROPERTIES.keyAt(i);
                        CurrentParameter cp = mParameters.get(paramType);
                        if (cp != null)
                            cp.setTsBegin(mTsBegin);
                    }
                }
            }
            else
            {
                // No-op
            }
        }
        else
        {
            // Trends are recorded every 2 seconds
            if ((ts - mLastTrendTs) >= 2L)
            {
                // Example: with mLastTrendTs at 100 and ts at 107, mLastTrendTs first becomes 102.
                // The loop then pads at 104 and 106 and stops at a gap of 1, so the length grows
                // by 6 rather than 7 and stays on the 2-second grid.
                add = true;
                
                // Length for current session should be based on mLastTrendTs and not ts which can big
                mLastTrendTs += 2L;
                
                // Add invisible trends to cover pausing period
                while ((ts - mLastTrendTs) >= 2L)
                {
                    // One invalid placeholder per skipped 2-second slot keeps each saved buffer in
                    // step with the grid.
                    for (int i = 0; i < ParameterConst.PARAM_PROPERTIES.size(); i++)
                    {
                        if (ParameterConst.PARAM_PROPERTIES.valueAt(i).shouldSaveToFile())
                        {
                            int paramType = ParameterConst.PARAM_PROPERTIES.keyAt(i);
                            CurrentParameter cp = mParameters.get(paramType);
                            if (cp != null)
                                cp.put(ts, new Parameter(0, 0, ParameterConst.CommonExceptions.INVALID));
                        }
                    }
                    
                    mLastTrendTs += 2L;
                }
            }
            else
            {
                // No-op
            }
        }
        
        if (add)
        {
            // Every saved type present gets a record for this tick, real or invalid, so the saved
            // buffers stay the same length whatever types the incoming set carries.
            for (int i = 0; i < ParameterConst.PARAM_PROPERTIES.size(); i++)
            {
                if (ParameterConst.PARAM_PROPERTIES.valueAt(i).shouldSaveToFile())
                {
                    int paramType = ParameterConst.PARAM_PROPERTIES.keyAt(i);
    
                    CurrentParameter cp = mParameters.get(paramType);
                    Parameter parameter = set.get(paramType);
                    
                    if (cp != null)
                    {
                        if (parameter != null)
                            cp.put(ts, parameter);
                        else            // Pad in missing values to maintain order. Provide invalid values with returned parameter.
                            cp.put(ts, new Parameter(0, 0, ParameterConst.CommonExceptions.INVALID));
                    }
                }
            }
            
            // Update listeners
            postLength();
        }
        else
        {
            // No-op
        }
    }
    
    /**
     * This is called from synchronized methods, so listeners run while this object's lock is held.
     */
    private void postLength()
    {
        // Update listeners
        long length = getLength();
        for (CurrentSessionListener listener : mListeners)
        {
            listener.onLengthChanged(length);
        }
    }
    
    /**
     * Drops the running session without saving it. Both timestamps go back to 0, every buffer,
     * saved or not, is emptied, and listeners see a length of 0.
     */
    public synchronized void clear()
    {
        mTsBegin = 0;
        mLastTrendTs = 0;
        
        for (int i = 0; i < mParameters.size(); i++)
        {
            CurrentParameter cp = mParameters.valueAt(i);
            cp.clear();
        }
        
        postLength();
    }
    
    @Override
    public synchronized void reset()
    {
        if (mTsBegin != 0)
        {
            // Delete records that exceed the user-set data capacity
            removeOldHistory();
            
            // Get parameters to save to FileSession
            int paramsWritten = 0;
            
            for (int i = 0; i < ParameterConst.PARAM_PROPERTIES.size(); i++)
            {
                int paramType = ParameterConst.PARAM_PROPERTIES.keyAt(i);
                if (ParameterConst.PARAM_PROPERTIES.valueAt(i).shouldSaveToFile())
                {
                    CurrentParameter cp = mParameters.get(paramType);
                    if (cp != null)
                    {
                        // paramsWritten ends as the OR of every type whose file was written, so
                        // types 1 and 4 give 5. A type whose write fails is only logged and left
                        // out.
                        if (cp.writeToFile())
                        {
                            // Accumulate which parameters get written so we can record them into the session table
                            paramsWritten |= paramType;
                        }
                        else
                        {
                            Log.e(TAG, "Unable to write to File", new Throwable());
                        }
                    }
                }
            }
            
            // Copies are taken because the fields are zeroed before the database insert.
            long tsBegin = mTsBegin;
            long tsEnd = mLastTrendTs;
            
            // Reset before inserting the session
            mTsBegin = 0;
            mLastTrendTs = 0;
            
            // If no buffer was written, no session row is inserted, but listeners are still
            // notified and the buffers still cleared.
            if (paramsWritten != 0)
            {
                DatabaseHelper.getInstance(null).insertSession(tsBegin, tsEnd, paramsWritten);
            }
            
            // Update listeners
            for (CurrentSessionListener listener : mListeners)
            {
                listener.onSavedCurrentSession();
            }
            
            for (int i = 0; i < ParameterConst.PARAM_PROPERTIES.size(); i++)
            {
                int paramType = ParameterConst.PARAM_PROPERTIES.keyAt(i);
                if (ParameterConst.PARAM_PROPERTIES.valueAt(i).shouldSaveToFile())
                {
                    CurrentParameter cp = mParameters.get(paramType);
                    if (cp != null)
                    {
                        cp.clear();
                    }
                }
            }
            
            postLength();
        }
    }
    
    /**
     * Writes the running session as CSV. The header has five fixed columns plus one label per
     * saved type present, followed by one row per 2-second slot that holds any record. Every
     * column, header included, is followed by a comma, so each line ends with a trailing comma.
     * setContext must be called first, because the resources and locale come from mContext. Does
     * nothing when no session is running.
     */
    public synchronized void writeToCsv(long sessionId, OutputStreamWriter osw) throws IOException
    {
        if (mTsBegin != 0)
        {
            String strSessionId = String.valueOf(sessionId);
            
            Resources res = mContext.getResources();
            Locale locale = res.getConfiguration().locale;
            Calendar cal = Calendar.getInstance();
            // Date and time use the locale of the context's resources, with the date in short
            // style and the time in medium style.
            DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT, locale);
            DateFormat timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
            
            osw.write(res.getString(R.string.csv_session_heading));
            osw.write(',');
            osw.write(res.getString(R.string.csv_index_heading));
            osw.write(',');
            osw.write(res.getString(R.string.csv_timestamp_heading));
            osw.write(',');
            osw.write(res.getString(R.string.csv_date_heading));
            osw.write(',');
            osw.write(res.getString(R.string.csv_time_heading));
            osw.write(',');
            
            for (int i = 0; i < ParameterConst.PARAM_PROPERTIES.size(); i++)
            {
                int paramType = ParameterConst.PARAM_PROPERTIES.keyAt(i);
                if (ParameterConst.PARAM_PROPERTIES.valueAt(i).shouldSaveToFile())
                {
                    CurrentParameter cp = mParameters.get(paramType);
                    if (cp != null)
                    {
                        osw.write(ParameterConst.PARAM_PROPERTIES.get(paramType).getLabel());
                        osw.write(',');
                    }
                }
            }
            
            osw.write('\n');
            
            int index = 0;
            // Walks the same 2-second grid that newValues fills, from the first to the last
            // recorded second inclusive.
            for (long ts = mTsBegin; ts <= mLastTrendTs; ts += 2L)
            {
                // Check if we have any records for this timestamp
                boolean hasRecord = false;
                for (int i = 0; i < ParameterConst.PARAM_PROPERTIES.size(); i++)
                {
                    int paramType = ParameterConst.PARAM_PROPERTIES.keyAt(i);
                    if (ParameterConst.PARAM_PROPERTIES.valueAt(i).shouldSaveToFile())
                    {
                        CurrentParameter cp = mParameters.get(paramType);
                        
                        if (cp != null)
                        {
                            if (cp.getParameterAt(ts) != null)
                            {
                                hasRecord = true;
                            }
                        }
                    }
                }
                
                // If so write one line for this timestamp, rest of the columns are parameters that can be null
                if (hasRecord)
                {
                    // Stored seconds are turned back into milliseconds for the calendar.
                    cal.setTimeInMillis(ts * 1000L);
                    osw.write(strSessionId);
                    osw.write(',');
                    // index counts grid slots, not written rows, so skipped slots leave gaps. For
                    // example, with a start of 100, the slot at 104 is written as 3.
                    osw.write(String.valueOf(index + 1));
                    osw.write(',');
                    osw.write(String.valueOf(ts));
                    osw.write(',');
                    osw.write(dateFormat.format(cal.getTime()));
                    osw.write(',');
                    osw.write(timeFormat.format(cal.getTime()));
                    osw.write(',');
    
                    for (int i = 0; i < ParameterConst.PARAM_PROPERTIES.size(); i++)
                    {
                        int paramType = ParameterConst.PARAM_PROPERTIES.keyAt(i);
                        if (ParameterConst.PARAM_PROPERTIES.valueAt(i).shouldSaveToFile())
                        {
                            CurrentParameter cp = mParameters.get(paramType);
                            if (cp != null)
                            {
                                Parameter parameter = cp.getParameterAt(ts);
                                // Exception flag 4 marks a padded, invalid value
                                if (parameter != null && (parameter.exception & ParameterConst.CommonExceptions.INVALID) != ParameterConst.CommonExceptions.INVALID)
                                {
                                    // Parameter type 4 is written as a float, all others as integers
                                    String strValue = paramType == ParameterConst.PARAM_PI ? String.valueOf(parameter.value) : String.valueOf((int)parameter.value);
                                    osw.write(strValue);
                                }
                                else
                                {
                                    // A missing or invalid value is written as the dash resource
                                    // string, which keeps the column count fixed.
                                    osw.write(res.getString(R.string.dash_dash));
                                }
                                osw.write(',');
                            }
                        }
                    }
                    
                    osw.write('\n');
                }
                else
                {
                    // No-op
                }
                
                index++;
            }
        }
        else
        {
            // No-op
        }
    }
    
    /**
     * Works out how many seconds of stored history may remain beside the current session: the
     * capacity in hours from preferences (default 12) minus the session length. For example, 12 h
     * is 43200 s, and minus a 3600 s session that leaves 39600 s, which is passed to the database
     * trim.
     */
    public synchronized void removeOldHistory()
    {
        // Delete records that exceed the user-set data capacity
        int capacity = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("pref_data_capacity", 12);
        
        long currentSessionLengthSec = mLastTrendTs - mTsBegin;
        long maxLengthSec = capacity * HOUR;
        long historyLengthSec = maxLengthSec - currentSessionLengthSec;
        
        DatabaseHelper.getInstance(null).trimTrend(historyLengthSec);
    }
    
    /**
     * Must be set before writeToCsv and removeOldHistory, which read resources and preferences
     * through this context.
     */
    public void setContext(Context context)
    {
        mContext = context;
    }
    
    /**
     * Replaces the set of CurrentParameters. A given list is filtered by shouldSaveToFile; null
     * falls back to the shouldPlot set used by the constructor. A running session keeps the
     * buffers of the parameters it already has; one added mid-session starts at the session's
     * start, padded with invalid records up to the last one.
     */
    public synchronized void setProtocolParameters(ArrayList<Integer> paramList)
    {
        // A shallow copy of the old buffers, kept so that those still wanted can be reused.
        SparseArray<CurrentParameter> running = mParameters.clone();
        mParameters.clear();
        
        if (paramList != null)
        {
            for (int param : paramList)
            {
                    if (ParameterConst.PARAM_PROPERTIES.get(param).shouldSaveToFile())
                {
                    mParameters.put(param, new CurrentParameter(param));
                }
            }
        }
        else             // No protocol parameters, use the params that are set up in ParameterConstants
        {
            for (int i = 0; i < ParameterConst.PARAM_PROPERTIES.size(); i++)
            {
                int paramType = ParameterConst.PARAM_PROPERTIES.keyAt(i);
                if (ParameterConst.PARAM_PROPERTIES.valueAt(i).shouldPlot())
                {
                    mParameters.put(paramType, new CurrentParameter(paramType));
                }
            }
        }
    
        // This runs only while a session is active. A type present before keeps its old buffer and
        // data. A new type gets the session start and one invalid record per slot up to
        // mLastTrendTs, so it lines up with the others. With no session running, every entry keeps
        // its fresh empty buffer.
        for (int i = 0; mTsBegin != 0 && i < mParameters.size(); i++)
        {
            CurrentParameter cp = running.get(mParameters.keyAt(i), mParameters.valueAt(i));
            // This is an identity test: get returns the fresh default only when the type was
            // absent from the old set.
            if (cp == mParameters.valueAt(i))
            {
                cp.setTsBegin(mTsBegin);
                for (long ts = mTsBegin; ts <= mLastTrendTs; ts += 2L)
                    cp.put(ts, new Parameter(0, 0, ParameterConst.CommonExceptions.INVALID));
            }
            mParameters.setValueAt(i, cp);
        }
    
        // Listeners are told even when the parameter set has not changed.
        for (CurrentParameterListener listener : mCurrentParameterListeners)
        {
            listener.onCurrentParametersAdded();
        }
    }
}
