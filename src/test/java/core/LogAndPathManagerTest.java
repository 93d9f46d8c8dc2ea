/*
 * Covers the logging switch shared by the Java log and the engine, the logging of an asset tree,
 * and how PathManager picks its cache and document folders. Logged lines are read back from
 * Robolectric's log store by tag. Engine calls come from StandInEngine's log, which is reset
 * before each test.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import audio.SampleInstrumentMgr;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.StandInEngine;

@RunWith(RobolectricTestRunner.class)
public class LogAndPathManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void resetEngine() {
		StandInEngine.reset();
	}

	private static List<String> messages(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	@Test
	public void loggingSwitchesJavaAndEngineTogether() {
		// A null tag becomes null_tag on both the engine and the Java side.
		Log.enableLoggingWithTag(null);
		Log.i("on");
		Log.disableLogging();
		Log.i("off");
		// After disableLogging neither side receives anything, so only "on" appears under the tag.
		assertEquals("enableNativeLoggingWithTag null_tag\ndisableNativeLogging\n", StandInEngine.takeLog());
		assertEquals(List.of("on"), messages("null_tag"));
	}

	@Test
	public void assetTreeIsLogged() {
		Log.enableLoggingWithTag("assets");
		// At depth 1 the folder's listing is logged with an L1 prefix, and the method is entered
		// again for each entry in it.
		SampleInstrumentMgr.displayAssetFiles(context.getAssets(), "samples/piano", 1);
		List<String> logged = messages("assets");
		assertTrue(logged.contains("L1: list:[piano-48.mp3, piano-60.mp3]"));
		assertTrue(logged.contains("enter displayAssetFiles(samples/piano/piano-60.mp3)"));
	}

	@Test
	public void docPathFallsBackFromTheStorageRootAndCanBeInternal() throws Exception {
		PathManager.initializeCachePath(context);
		assertEquals(context.getCacheDir().getAbsolutePath(), PathManager.pathByKey("res"));

		// The storage root is a plain file, so no musepad folder can be made below it, and the doc
		// path falls back to the app's external files folder.
		File root = File.createTempFile("storage", "root");
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		PathManager.initializeExternalDocPath(context, "musepad");
		assertEquals(context.getExternalFilesDir(null).getAbsolutePath(), PathManager.pathByKey("doc"));

		// Switching to internal storage replaces the doc path with the internal files folder.
		PathManager.initializeInternalDocPath(context);
		assertEquals(context.getFilesDir().getAbsolutePath(), PathManager.pathByKey("doc"));
	}
}
