/*
 * Checks MusePadActivity and ManualActivity as they run on StandInEngine. Covered are first-start
 * setup of paths, bundled files and the engine; screen size and orientation taken from the device
 * and the engine; polling of engine messages; the back key; and the rate prompt kept by
 * RateMonkey. Each test resets the engine, and start builds a fresh activity through its full
 * setup, so a second start in one test sees the engine state the first left behind. The rate
 * prompt's schedule lives in the RateMonkey shared preferences, which the helpers write and read
 * directly.
 */
package es.selbetia.musepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import core.PathManager;
import core.RateMonkey;
import core.SingleGLWindow;
import core.SingleGLWindowActivity;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandInEngine;

@RunWith(RobolectricTestRunner.class)
public class MusePadActivityTest {

	@Before
	public void resetEngine() {
		StandInEngine.reset();
	}

	private static MusePadActivity start() {
		return Robolectric.buildActivity(MusePadActivity.class).setup().get();
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void firstStartInitializesEngineOnceAndShowsTheGLWindowFullscreen() {
		MusePadActivity activity = start();

		String cache = activity.getCacheDir().getAbsolutePath();
		String doc = PathManager.pathByKey("doc");
		String log = StandInEngine.takeLog();
		// Both cache and res map to the app's cache folder.
		assertTrue(log, log.contains("associateKeyToPath cache " + cache + "\n"));
		assertTrue(log, log.contains("associateKeyToPath res " + cache + "\n"));
		// Order matters: the framework is set up, the screen size given and the doc path set
		// before the project starts.
		assertTrue(log, log.contains("initializeFramework\nsetRecommendedScreenSizeId 1\n"
				+ "associateKeyToPath doc " + doc + "\ninitializeProject\n"));
		assertTrue(doc.endsWith("/musepad"));
		// Bundled files are copied out on first start: the font to the cache folder and the song
		// to the doc folder.
		assertTrue(new File(cache, "FreeSansBold.ttf").length() > 0);
		assertTrue(new File(doc, "TheEntertainer.mnf").length() > 0);

		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof SingleGLWindow);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		int flags = activity.getWindow().getAttributes().flags;
		// The mask keeps both flags, so this holds only if fullscreen is set and
		// force-not-fullscreen is not.
		assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags
				& (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN));

		// No reset in between, so the engine still counts as set up and neither initialization
		// runs again.
		start();
		String again = StandInEngine.takeLog();
		assertFalse(again, again.contains("initializeFramework"));
		assertFalse(again, again.contains("initializeProject"));
	}

	@Test
	public void screenLayoutSizeGivesTheRecommendedSizeOneStepBelow() {
		// Each layout size gives the recommended size one step below it: xlarge gives LARGE, large
		// gives MEDIUM, small gives SMALL. The engine is reset in every round, so each log holds
		// only that start.
		String[] qualifiers = { "+xlarge", "+large", "+small" };
		int[] expected = { SingleGLWindowActivity.SCRSIZE_LARGE, SingleGLWindowActivity.SCRSIZE_MEDIUM,
				SingleGLWindowActivity.SCRSIZE_SMALL };
		for (int i = 0; i < qualifiers.length; i++) {
			StandInEngine.reset();
			RuntimeEnvironment.setQualifiers(qualifiers[i]);
			start();
			String log = StandInEngine.takeLog();
			assertTrue(qualifiers[i] + ": " + log, log.contains("setRecommendedScreenSizeId " + expected[i] + "\n"));
		}
	}

	@Test
	public void engineOrientationIsAppliedAndAnyLeavesItAlone() {
		// The values follow StandInEngine's documented codes; 0, any orientation, leaves the
		// activity's request unspecified.
		StandInEngine.setRequestedOrientation(1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, start().getRequestedOrientation());
		StandInEngine.setRequestedOrientation(2);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, start().getRequestedOrientation());
		StandInEngine.setRequestedOrientation(0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, start().getRequestedOrientation());
	}

	@Test
	public void engineMessagesArePolledEvery100msOnlyWhileResumed() {
		ActivityController<MusePadActivity> controller = Robolectric.buildActivity(MusePadActivity.class).setup();
		MusePadActivity activity = controller.get();

		// A queued message is picked up within one 100 ms poll and starts the manual.
		SingleGLWindowActivity.putMessage(MusePadActivity.MESSAGE_SWITCH_TO_MANUAL);
		idle(100);
		Intent manual = shadowOf(activity).getNextStartedActivity();
		assertEquals(ManualActivity.class.getName(), manual.getComponent().getClassName());

		SingleGLWindowActivity.putMessage(MusePadActivity.MESSAGE_SEE_FULL_VERSION);
		idle(100);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The full-version message opens the store listing of this package.
		assertEquals("market://details?id=es.selbetia.musepad", market.getDataString());

		// An unknown code is still taken off the queue but starts nothing.
		SingleGLWindowActivity.putMessage(42);
		idle(100);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(SingleGLWindowActivity.isMessageAvailable());

		// After the pause the poll stops, so the same message stays queued however long the looper
		// runs.
		controller.pause();
		SingleGLWindowActivity.putMessage(MusePadActivity.MESSAGE_SWITCH_TO_MANUAL);
		idle(1000);
		assertTrue(SingleGLWindowActivity.isMessageAvailable());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void manualShowsTheBundledPageFullscreen() throws Exception {
		ManualActivity manual = Robolectric.buildActivity(ManualActivity.class).setup().get();
		ViewGroup content = manual.findViewById(android.R.id.content);
		WebView webView = (WebView) content.getChildAt(0);
		// The web view loads the manual page from the assets.
		assertEquals("file:///android_asset/manual/index.html", shadowOf(webView).getLastLoadedUrl());
		assertTrue(manual.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((manual.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// Opening the asset throws if the page is not bundled, which fails the test.
		manual.getAssets().open("manual/index.html").close();
	}

	@Test
	public void backFinishesUnlessTheEngineCapturesIt() {
		MusePadActivity activity = start();
		// While the engine captures back, the press goes to the engine and the activity stays;
		// otherwise the activity finishes.
		StandInEngine.setBackCaptured(true);
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		StandInEngine.setBackCaptured(false);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	private static void storeDate(SharedPreferences prefs, Calendar date, int timeUsed) {
		// Month is Calendar's zero-based month, stored as is; the three date fields and the
		// counted seconds make up the prompt's state.
		prefs.edit().putInt("day", date.get(Calendar.DAY_OF_MONTH)).putInt("month", date.get(Calendar.MONTH))
				.putInt("year", date.get(Calendar.YEAR)).putInt("time_used", timeUsed).commit();
	}

	private static void assertStoredDate(SharedPreferences prefs, int field, int amount) {
		// Expected date: today moved by amount in field, for example one day or one year ahead.
		Calendar date = Calendar.getInstance();
		date.add(field, amount);
		assertEquals(date.get(Calendar.DAY_OF_MONTH), prefs.getInt("day", -1));
		assertEquals(date.get(Calendar.MONTH), prefs.getInt("month", -1));
		assertEquals(date.get(Calendar.YEAR), prefs.getInt("year", -1));
	}

	/** Starts the app with today's date stored and 600 s counted, and clicks a button of the prompt. */
	private static MusePadActivity answerRatePrompt(SharedPreferences prefs, int button) {
		// Today's date with 600 s used makes the prompt due at this start.
		storeDate(prefs, Calendar.getInstance(), 600);
		MusePadActivity activity = start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.rate_title), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.rate_text), shadowOf(dialog).getMessage().toString());
		assertEquals(activity.getString(R.string.rate_later), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		dialog.getButton(button).performClick();
		// Runs work posted by the button handler before the caller checks the result.
		idle(0);
		return activity;
	}

	@Test
	public void ratePromptCountsLongSessionsAndShowsWhenDue() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("RateMonkey", 0);
		// Starts the static session start from a known value.
		ReflectionHelpers.setStaticField(RateMonkey.class, "session_start", 0L);
		ActivityController<MusePadActivity> controller = Robolectric.buildActivity(MusePadActivity.class).setup();
		// A first start with nothing stored shows no prompt and schedules it for tomorrow.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertStoredDate(prefs, Calendar.DAY_OF_MONTH, 1);
		controller.pause();
		// Setup's own resume and this pause are moments apart, so nothing is counted.
		assertEquals(0, RateMonkey.getTimeUsedUntilNow(controller.get()));
		controller.resume();
		// A session backdated by 130 s is added in full when paused.
		ReflectionHelpers.setStaticField(RateMonkey.class, "session_start", System.currentTimeMillis() - 130_000);
		controller.pause();
		assertEquals(130, RateMonkey.getTimeUsedUntilNow(controller.get()));
		// A 119 s session is not added, so the total stays at 130.
		RateMonkey.accumulateSessionTime(controller.get(), 119);
		assertEquals(130, RateMonkey.getTimeUsedUntilNow(controller.get()));

		// Rating opens the rate link and moves the next prompt to tomorrow.
		MusePadActivity activity = answerRatePrompt(prefs, AlertDialog.BUTTON_POSITIVE);
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(activity.getString(R.string.rate_link), rate.getDataString());
		assertStoredDate(prefs, Calendar.DAY_OF_MONTH, 1);

		// Later also moves the prompt to tomorrow.
		answerRatePrompt(prefs, AlertDialog.BUTTON_NEUTRAL);
		assertStoredDate(prefs, Calendar.DAY_OF_MONTH, 1);

		// The negative answer moves the prompt a year ahead.
		answerRatePrompt(prefs, AlertDialog.BUTTON_NEGATIVE);
		assertStoredDate(prefs, Calendar.YEAR, 1);
	}
}
