package es.selbetia.musepad;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.StandInEngine;

/**
 * Starts the app (not a test): MusePadActivity runs in Robolectric, its host here, with the
 * stand-in engine, for one second; then it prints what the screen shows and the engine's log.
 * README: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void start() {
		ActivityController<MusePadActivity> app = Robolectric.buildActivity(MusePadActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View screen = ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
		System.out.println(app.get().getString(R.string.app_name) + " is running, showing "
				+ screen.getClass().getSimpleName() + " " + screen.getWidth() + "x" + screen.getHeight());
		app.pause().stop().destroy();
		System.out.println("The engine got:\n" + StandInEngine.takeLog());
	}
}
