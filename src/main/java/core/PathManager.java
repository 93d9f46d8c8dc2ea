/*
 * Maps named keys to directory paths kept by native code. Each initialize method resolves a
 * directory through the Context and registers it with associateKeyToPath, and pathByKey reads a
 * path back. Both doc initializers write "doc", so the last one called wins.
 */
package core;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class PathManager
{

	public static void initializeCachePath(Context ctx) {
		String cachePath = getCachePath(ctx);
		// Cache and resources share the same cache directory.
		associateKeyToPath("cache", cachePath);
		associateKeyToPath("res", cachePath);
	}

	public static void initializeExternalDocPath(Context ctx, String subDirName) {
		String docPath = getSubdirAtExternalStorage(ctx, subDirName);
		associateKeyToPath("doc", docPath);
	}

	public static void initializeInternalDocPath(Context ctx) {
		String docPath = ctx.getFilesDir().getAbsolutePath();
		associateKeyToPath("doc", docPath);
	}
	
	
	
	
	public static String getCachePath(Context ctx)
	{
		return ctx.getCacheDir().getAbsolutePath();
	}
	
	/**
	 * Tries a subdirectory at the external storage root, then the app's external files directory,
	 * then the internal files directory.
	 */
	public static String getSubdirAtExternalStorage(Context ctx, String subdir)
	{
		File path = setupDirAtRootOfExtStor(subdir);
		String absolutePath;
		if ( path != null )
		{
			absolutePath = path.getAbsolutePath();
		} else {
			path = ctx.getExternalFilesDir(null);
			absolutePath = ( path != null ) ? 
					path.getAbsolutePath() : 
					ctx.getFilesDir().getAbsolutePath();
		}
		return absolutePath;	
	}
	
	private static File setupDirAtRootOfExtStor(String subdirName) {
		File mpdir = null;
		File root = Environment.getExternalStorageDirectory(); // need permissions

	    if (root == null) return mpdir;

	    mpdir = new File(root, subdirName);
	    // The result of mkdirs is ignored because isDirectory also accepts a directory that
	    // already existed. Null is returned when the directory cannot be made.
	    mpdir.mkdirs();
	    if (!mpdir.isDirectory())
	        mpdir = null;
	    
	    return mpdir;
	}
	
	// =====================================================================
	// -- Native Methods
	// =====================================================================
	public static native String pathByKey(String key);
	public static native void associateKeyToPath(String key, String path);
}
