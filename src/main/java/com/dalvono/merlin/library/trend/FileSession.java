/*
 * Holds a saved session's parameters for display, one FileParameter per plotted type, and loads
 * them lazily. load records the session bounds, then loads the file once for each type selected in
 * the source bit mask. On success it fits that type's timeline to the visible left and right edges
 * and the zoom. hasLoaded reports whether every selected type held here has finished loading.
 */
package com.dalvono.merlin.library.trend;

import android.util.SparseArray;

import com.dalvono.merlin.library.constant.ParameterConst;

public class FileSession
{
    public static final String TAG = "trend.FileSession";
    
    protected SparseArray<FileParameter> mParameters;
    protected long mTsBegin;
    protected long mTsEnd;
    
    
    public FileSession()
    {
        mParameters = new SparseArray<>();
        mTsBegin = 0;
        mTsEnd = 0;
        
        // Set up the fileParameters
        for (int i = 0; i < ParameterConst.PARAM_PROPERTIES.size(); i++)
        {
            int paramType = ParameterConst.PARAM_PROPERTIES.keyAt(i);
            if (ParameterConst.PARAM_PROPERTIES.valueAt(i).shouldPlot())
            {
                mParameters.put(paramType, new FileParameter(paramType));
            }
        }
    }
    
    public FileParameter getParameter(int param)
    {
        return mParameters.get(param);
    }
    
    /**
     * Returns true if this call newly loaded at least one file. Types already loaded, not held
     * here, or not in source are skipped, so repeated calls only retry those that failed.
     */
    public boolean load(long tsBegin, long tsEnd, long left, long right, float zoom, int source)
    {
        boolean ret = false;
        
        mTsBegin = tsBegin;
        mTsEnd = tsEnd;
        
        // Parameter types are single bits from 1 to 16
        for (int param = ParameterConst.PARAM_FIRST; param <= ParameterConst.PARAM_LAST; param <<= 1)
        {
            // A type is selected only when its whole bit is set in source.
            if ((source & param) == param)
            {
                FileParameter fp = mParameters.get(param);
                
                if (fp != null)
                {
                    if (!fp.hasLoaded())
                    {
                        fp.setTsBegin(tsBegin);
                        boolean loadedFile = fp.loadFromFile();
                        if (loadedFile)
                        {
                            fp.updateTimeLine(left, right, zoom);
                        }
                        
                        ret |= loadedFile;
                    }
                    else
                    {
                        // No-op
                    }
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Returns true when no selected type held here is still unloaded, so a source of 0, or one
     * naming only absent types, also gives true.
     */
    public boolean hasLoaded(int source)
    {
        boolean ret = true;
        
        for (int param = ParameterConst.PARAM_FIRST; param <= ParameterConst.PARAM_LAST; param <<= 1)
        {
            if ((source & param) == param)
            {
                FileParameter fp = mParameters.get(param);
                
                if (fp != null)
                {
                    if (!fp.hasLoaded())
                    {
                        ret = false;
                        break;
                    }
                    else
                    {
                        // No-op
                    }
                }
            }
        }
        
        return ret;
    }
}
