/*
 * Reads one parameter's saved trend for a session back from its file, at most once per object. The
 * file is located by the database helper from the session start and parameter type. It holds a
 * 4-byte record count followed by that many 10-byte records, which replace the contents of the
 * inherited raw data list.
 */
package com.dalvono.merlin.library.trend;

import android.util.Log;

import com.dalvono.merlin.library.database.DatabaseHelper;
import com.dalvono.merlin.library.opengl.Parameter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class FileParameter extends AbstractParameter
{
    public static final String TAG = "trend.FileParameter";
    
    /**
     * Bytes per record: a 4-byte float value, a 4-byte float confidence and a 2-byte short
     * exception flag.
     */
    public static final int PARAM_SIZE = 10;
    
    protected boolean mHasLoaded;
    
    
    public FileParameter(int paramType)
    {
        super(paramType);
        
        mHasLoaded = false;
    }
    
    public boolean hasLoaded()
    {
        return mHasLoaded;
    }
    
    /**
     * Returns true only on the call that loads the data. After a successful load, later calls
     * return false without reading, and a missing or unreadable file is logged and also gives
     * false. setTsBegin must be called first so the right file is found.
     */
    public boolean loadFromFile()
    {
        boolean ret = false;
        
        File file = DatabaseHelper.getInstance(null).getFile(mTsBegin, mParamType);
        if (!mHasLoaded)
        {
            ByteBuffer bbCount = null;
            ByteBuffer bbData = null;
            BufferedInputStream bis = null;
            int count = 0;
            try
            {
                bis = new BufferedInputStream(new FileInputStream(file));
                
                bbCount = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
                bis.read(bbCount.array());
                ((Buffer) bbCount).rewind();
                count = bbCount.getInt();
                
                // For example, a count of 3 reserves 30 bytes for the records.
                bbData = ByteBuffer.allocate(count * PARAM_SIZE);
                bis.read(bbData.array());
                
                mHasLoaded = true;
            }
            catch(FileNotFoundException e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
            catch (IOException e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
            finally
            {
                if (bis != null)
                {
                    try
                    {
                        bis.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            
            if (mHasLoaded && bbData != null)
            {
                mRawData.clear();
                ((Buffer) bbData).rewind();
                // Each record holds a value, its confidence and an exception flag
                for (int i = 0; i < count; i++)
                {
                    // ByteBuffer reads big-endian by default, so each value is decoded in that
                    // byte order.
                    float value = bbData.getFloat();
                    float confidence = bbData.getFloat();
                    short exception = bbData.getShort();
                    Parameter parameter = new Parameter(value, confidence, exception);
                    mRawData.add(parameter);
                }
            }
            
            ret = mHasLoaded;
        }
        
        return ret;
    }
}
