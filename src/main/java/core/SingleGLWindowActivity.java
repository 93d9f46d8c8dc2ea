/*
 * Base activity for an app built around one native-driven GL view. The first onCreate, while
 * native code reports itself uninitialized, registers the cache path, initializes the framework,
 * sends a recommended screen size, runs the subclass hook and initializes the project, in that
 * order; every onCreate then applies the native orientation and fullscreen. Resume and pause are
 * passed to the subclass-supplied glview and register or clear the activity used by DialogManager.
 * Helpers copy bundled assets into the cache or doc directories registered with PathManager.
 */
package core;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class SingleGLWindowActivity extends Activity 
{
	//----------------------------------------------------------
	protected static final int ANY_ORIENTATION = 0;
	/**
	 * Orientation codes returned by getRequestedOrientationNative; any other value leaves the
	 * orientation unchanged.
	 */
	protected static final int PORTRAIT = 1;
	protected static final int LANDSCAPE = 2;
	
	//----------------------------------------------------------
	public static final int SCRSIZE_XSMALL = 0;
	/**
	 * Screen size ids passed to setRecommendedScreenSizeId.
	 */
	public static final int SCRSIZE_SMALL = 1;
	public static final int SCRSIZE_MEDIUM = 2;
	public static final int SCRSIZE_LARGE = 3;
	public static final int SCRSIZE_XLARGE = 4;
	
	//----------------------------------------------------------
	protected SingleGLWindow glview = null;
	
	//----------------------------------------------------------
	protected abstract void onInitializeProjectAndroid();

	//----------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if ( !isInitialized() ) {
			// The cache path is registered before anything native runs, so the cache key resolves
			// during initialization and in copyAssetToCache.
			PathManager.initializeCachePath(this.getBaseContext());
			initializeFramework();	
			
			notifyRecommendedScreenSize();
			
			// The subclass hook sits between framework and project initialization.
			onInitializeProjectAndroid();
			
			initializeProject();
		}
		
		setRequestedOrientation();
		// requestWindowFeature must run before any content is added, so subclasses should set
		// their content view only after this super.onCreate returns.
		setActivityFullscreen();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// glview starts null and is dereferenced here, so the subclass must assign it before the
		// first resume.
		glview.onResume();
		DialogManager.setActivity(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		glview.onPause();
		// Dialog requests after this point find no registered activity until the next resume.
		DialogManager.setActivity(null);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Native code gets the first chance to handle back; the default behavior runs only when it
		// declines.
		if ( !onBackPressedIsCaptured() ) {
			super.onBackPressed();
		}
	}
	
	//--------------------------------------------------------------------------
	protected void setActivityFullscreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		// Including FORCE_NOT_FULLSCREEN in the mask clears that flag while FULLSCREEN is set.
		int mask = WindowManager.LayoutParams.FLAG_FULLSCREEN |
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
		getWindow().setFlags(flags, mask);
	}
	
	//--------------------------------------------------------------------------
	protected void setRequestedOrientation() {
		int requestedOrientation = getRequestedOrientationNative();
		if ( requestedOrientation == PORTRAIT ) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if ( requestedOrientation == LANDSCAPE ) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	
	
	//--------------------------------------------------------------------------
	protected void copyAssetsToCache(String[] assetsToBeCached, boolean overwrite) {
		for (String assetName: assetsToBeCached) {
			copyAssetToCache(assetName, overwrite);
		}
	}
	
	protected void copyAssetToDoc(String assetName, boolean overwrite) {
		File cachedAssetFile = new File( 
				PathManager.pathByKey("doc"), assetName);
		copyAssetToFullDestPath(assetName, cachedAssetFile, overwrite);
	}
	
	//--------------------------------------------------------------------------
	protected void copyAssetToCache(String assetName, boolean overwrite) {
		File cachedAssetFile = new File(PathManager.pathByKey("cache"), assetName);
		copyAssetToFullDestPath(assetName, cachedAssetFile, overwrite);
	}
	
	//--------------------------------------------------------------------------
	private void copyAssetToFullDestPath(String assetName, File cachedAssetFile, boolean overwrite) {
		// With overwrite false an existing destination is left untouched; with true it is
		// rewritten.
		if ( cachedAssetFile.exists() ) {
			Log.d("App.copyAssetToCache: asset " + assetName + " already exists in cache destination " 
					+ cachedAssetFile.getAbsolutePath());
			if ( !overwrite )
				return;
		}
		
		AssetManager  am = getBaseContext().getAssets();
		InputStream istream;
		try {
			istream = am.open(assetName);
		} catch (IOException e) {
			Log.w("App.copyAssetToCache: cannot open asset with name " + assetName);
			return;
		}
		
		FileOutputStream ostream;
		try {
			ostream = new FileOutputStream(cachedAssetFile);
		} catch (FileNotFoundException e) {
			Log.w("App.copyAssetToCache: cannot open stream to write to cache destination " 
					+ cachedAssetFile.getAbsolutePath());
			// The input stream opened above is closed before returning so it is not leaked.
			try {
				istream.close();
			} catch (IOException e2) {	}
			return;
		}
		
		try {
			copyWithBuffer(istream, ostream, 16384);
			Log.i("App.copyAssetToCache: successfully copied asset " + assetName 
					+ " to cache destination " + cachedAssetFile.getAbsolutePath());
		} catch (IOException e) {
			Log.w("App.copyAssetToCache: cannot write to cache destination " 
					+ cachedAssetFile.getAbsolutePath());
		}
		
		// Both streams are closed whether or not the copy succeeded; a failed copy can leave a
		// partly written file.
		try {
			istream.close();
		} catch (IOException e) {
		}
		
		try {
			ostream.close();
		} catch (IOException e) {
		}
	}
	
	//--------------------------------------------------------------------------
	private static void copyWithBuffer(InputStream istream, OutputStream ostream, int bufferSize) throws IOException
	{
		byte[] buffer = new byte[bufferSize];
		while (true)
		{
			int bytesRead = istream.read(buffer);
			// read returns -1 at end of stream; a zero-byte read also ends the loop.
			if (bytesRead <= 0)
				break;
			ostream.write(buffer, 0, bytesRead);
		}
	}

	//--------------------------------------------------------------------------
	// The recommended size is one step below the device's screen layout size.
	private void notifyRecommendedScreenSize()
	{
		int value = SCRSIZE_SMALL;
		int slayout = getResources().getConfiguration().screenLayout;
		int sizeId = slayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// XLARGE maps to LARGE, LARGE to MEDIUM, and NORMAL, SMALL or an undefined size all give
		// SMALL through the initial value.
		if ( sizeId == Configuration.SCREENLAYOUT_SIZE_XLARGE )
		{
			value = SCRSIZE_LARGE;
		} else if ( sizeId == Configuration.SCREENLAYOUT_SIZE_LARGE )
		{
			value = SCRSIZE_MEDIUM;
		} else if ( sizeId == Configuration.SCREENLAYOUT_SIZE_NORMAL )
		{
			value = SCRSIZE_SMALL;
		} else if ( sizeId == Configuration.SCREENLAYOUT_SIZE_SMALL )
		{
			value = SCRSIZE_SMALL;
		}
		setRecommendedScreenSizeId(value);
	}
	

	//=======================================================================
    // -- Native Methods
	//=======================================================================
	
	public static native boolean isAppLite();
	public static native void setAppToLite(boolean appToLite);
	private static native void initializeFramework();
	private static native boolean isInitialized();
	public static native boolean onBackPressedIsCaptured();
	private static native void initializeProject();
	private static native void setRecommendedScreenSizeId(int sizeId);
	private static native int getRequestedOrientationNative();

	public static native boolean isMessageAvailable();
	public static native int getMessage();
	public static native void putMessage(int message);
	
}
