/*
 * Forwards messages to android.util.Log under a shared tag, where a null tag means logging is off;
 * enabling or disabling also switches native-side logging so both sides stay in step.
 */
package core;

public class Log
{
	private static String TAG = null;

	public static void v(String msg) {
		if ( TAG != null ) android.util.Log.v(TAG, msg);
	}
	
	public static void d(String msg) {
		if ( TAG != null ) android.util.Log.d(TAG, msg);
	}
	
	public static void i(String msg) {
		if ( TAG != null ) android.util.Log.i(TAG, msg);
	}
	
	public static void w(String msg) {
		if ( TAG != null ) android.util.Log.w(TAG, msg);
	}
	
	public static void e(String msg) {
		if ( TAG != null ) android.util.Log.e(TAG, msg);
	}
	
	
	public static void enableLoggingWithTag(String tag) {
		if ( tag == null )
		{
			// Substitutes a fixed tag so a null argument still enables logging instead of leaving
			// it off.
			tag = "null_tag";
		}
		TAG = tag;
		enableNativeLoggingWithTag(tag);
	}
	
	public static void disableLogging() {
		TAG = null;
		disableNativeLogging();
	}
	
	
	//=======================================================================
    // -- Native Methods
	//=======================================================================
	private static native void disableNativeLogging();
	private static native void enableNativeLoggingWithTag(String tag);

}
