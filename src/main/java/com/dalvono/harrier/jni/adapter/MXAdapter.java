package com.dalvono.harrier.jni.adapter;

import android.util.Log;

import com.dalvono.harrier.jni.MMXBIDataEncodingEnums;
import com.dalvono.harrier.jni.MMXBIDataStatusEnums;
import com.dalvono.harrier.jni.MMXBIParamGroupReadyList;
import com.dalvono.harrier.jni.MMXBIStateEnums;
import com.dalvono.harrier.jni.MMXBIStatusEnums;

/**
 * <b><u>MXAdapter Class</u></b><br><br>
 * MXAdapter class used as an adapter (JNI) for native application 
 */
public class MXAdapter
{
	private String TAG = "MXAdapter";
	
	private IMXAdapter mMXObj;
	
	private MMXBIStatusEnums mCurrentMMXBIStatus = new MMXBIStatusEnums(MMXBIStatusEnums.MMXBIStatus.MMXBI_STATUS_NOT_AVAILABLE.getValue());
	private MMXBIStateEnums mCurrentMMXBIState = new MMXBIStateEnums(MMXBIStateEnums.MMXBIState.MMXBI_STATE_UNKNOWN.getValue());

    /** Load the library */
    static {
        // Runs once when the class is initialised, before any native method can be called; if the
        // library cannot be found, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("mbdhostHarrierWrapper");
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    ///////////////////////       		lib - PART-START		   /////////////////////////
    ////////////////////////////////////////////////////////////////////////////////
    
    /** Get data encoding indication function.  */
    public native MMXBIDataEncodingEnums mmxbiGetDataEncoding(long handle, int parameterGroup);
    
    /** Get data contents status function.  */
    public native MMXBIDataStatusEnums mmxbiGetDataStatus(long handle, int parameterGroup);
    
    /** Get data function. */
    public native int mmxbiGetData(long handle, int parameterGroup, int requestOffset, int itemCount, long[] timestamps, int[] data);
    
    /** Clear data ready indication function. */
    public native void mmxbiClearDataReady(long handle, int parameterGroup);
    
    /** Get status function. */
    public native MMXBIStatusEnums mmxbiGetStatus(long handle);
    
    /** Get engine state function. */
    public native MMXBIStateEnums mmxbiGetState(long handle);
    
    /** Reset function. */
    public native void mmxbiReset(long handle);
    
    /** Done with library, prepare to delete object.*/
    public native void mmxbiDone(long handle);
    
    /** Initialize MMXBI library and return handle. */
    public native long mmxbiInit();
    
    /** Beat-by-beat process function. */
    public native void mmxbiProcessBI(long handle, long timestamp);
    
    /** Read data from the sensor function. */   
    public native MMXBIParamGroupReadyList mmxbiReadMX(long handle, byte[] data);
    
    /** Shutdown.  */
    public native void mmxbiShutdown(long handle);
    
    ////////////////////////////////////////////////////////////////////////////////
    ///////////////////////       		lib - PART-END		   /////////////////////////
    ////////////////////////////////////////////////////////////////////////////////
    
    ////////////////////////////////////////////////////////////////////////////////
    ///////////////////////       		Adapter - PART		    /////////////////////////
    ////////////////////////////////////////////////////////////////////////////////
    
    /** JNI function for passing the adapter reference to the native app */
    public native void nativeSetup(MXAdapter adapter);
    
	/**
	 * A null MXObj does not stop construction: the instance is still created with mMXObj null, and
	 * the forwarding methods below then only log an error.
	 */
	public MXAdapter(IMXAdapter MXObj) {
		if (MXObj != null) {
			mMXObj = MXObj;
		} else {
			Log.d(TAG, "unable to create MXAdapter instance");
		}
	}
	
	/**
	 * Called from native code when the baud rate changes; forwarded to the IMXAdapter given at
	 * construction.
	 */
	public void setUsbSerialDriverBaudrate(int baudRate) {

		if (mMXObj != null) {
			mMXObj.setUsbSerialDriverBaudrate(baudRate);
		} else {
			Log.e(TAG, "invalid MX object");
		}
	}
		
	public boolean write(int timeout, byte[] data) {

		// Stays false when the call is not forwarded, so the caller sees a skipped write the same
		// as a failed one.
		boolean ret = false;
		// With mMXObj null the check stops before reading data, so null data is tolerated there;
		// otherwise null data throws NullPointerException and an empty array is not forwarded.
		if (mMXObj != null && data.length > 0) {
			ret = mMXObj.write(timeout, data);
		} else {
			Log.e(TAG, "failed on write request");
		}
		return ret;
	}
	////////////////////////////////////////////////////////////////////////////////
    ///////////////////////       	Adapter - PART-END		    /////////////////////////
    ////////////////////////////////////////////////////////////////////////////////
}
