/*
 * Drives the app's GL view directly, without a real GL thread. The test calls the touch, surface,
 * draw and texture-loading code itself and compares the results with StandInEngine's log. The GL
 * passed in is a dynamic proxy that records every call made on it, so the texture test can check
 * which parameters and uploads went through it. The render-loop test also shows how the engine's
 * redraw flag switches the view's render mode, and that this stops after a pause.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.MotionEvent;

import es.selbetia.musepad.MusePadActivity;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.StandInEngine;

@RunWith(RobolectricTestRunner.class)
public class SingleGLWindowTest {

	private ActivityController<MusePadActivity> controller;
	private SingleGLWindow glview;
	/**
	 * Filled by the proxy from gl; each entry is the method name followed by its arguments, the
	 * same form call builds for comparison.
	 */
	private final List<String> glCalls = new ArrayList<>();

	@Before
	public void startApp() {
		StandInEngine.reset();
		controller = Robolectric.buildActivity(MusePadActivity.class).setup();
		glview = controller.get().glview;
		StandInEngine.takeLog();
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The GL thread's GL, the host's part: records each call; glGenTextures hands out texture 7. */
	private GL10 gl(Class<? extends GL10> type) {
		// The proxy implements only the given interface, so a GL10-only proxy is not a GL11, which
		// lets one test take both texture paths.
		return (GL10) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			// Every generated texture gets id 7, which is why each notifyTexInfoData line below
			// starts with 7.
			if (method.getName().equals("glGenTextures")) ((int[]) args[1])[0] = 7;
			glCalls.add(method.getName() + " " + Arrays.deepToString(args));
			return null;
		});
	}

	private static String call(String name, Object... args) {
		return name + " " + Arrays.deepToString(args);
	}

	private static MotionEvent touch(int action, float... xy) {
		// Coordinates come as x, y pairs; pointer i gets id i, so the ids in the engine log follow
		// pointer order.
		int count = xy.length / 2;
		int[] ids = new int[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			ids[i] = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, count, ids, coords, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheEngineWithYFlipped() {
		int h = glview.getHeight();
		assertTrue(h > 100);
		// The pointer index is placed above ACTION_POINTER_INDEX_SHIFT, so these two actions mean
		// pointer 1 going down and going up.
		int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		assertTrue(glview.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20)));
		glview.onTouchEvent(touch(secondDown, 10, 20, 30, 40));
		glview.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		glview.onTouchEvent(touch(secondUp, 11, 21, 32, 42));
		glview.onTouchEvent(touch(MotionEvent.ACTION_UP, 12, 22));
		glview.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 13, 23));
		// Each pointer is sent with y turned into h − y. A pointer down or up is reported with the
		// same code as the first pointer's down or up, but only for that pointer, while a move
		// reports every pointer.
		assertEquals("onPointerEvent 0 0 10 " + (h - 20) + "\n"
				+ "onPointerEvent 0 1 30 " + (h - 40) + "\n"
				+ "onPointerEvent 2 0 11 " + (h - 21) + "\n"
				+ "onPointerEvent 2 1 31 " + (h - 41) + "\n"
				+ "onPointerEvent 1 1 32 " + (h - 42) + "\n"
				+ "onPointerEvent 1 0 12 " + (h - 22) + "\n"
				+ "onPointerEvent 4 0 13 " + (h - 23) + "\n", StandInEngine.takeLog());
	}

	@Test
	public void renderLoopFollowsTheEngineUntilPause() {
		GL10 gl = gl(GL11.class);
		glview.onSurfaceCreated(gl, null);
		// Surface creation hands the GL to TexMgrHelper for texture loading.
		assertSame(gl, TexMgrHelper.gl);
		glview.onSurfaceChanged(gl, 640, 480);
		glview.onDrawFrame(gl);
		assertEquals("notifyGLContextValid\nnotifyGLContextChanged\nresizeWindow 640 480\ndrawWindow\n",
				StandInEngine.takeLog());

		// While the engine wants redraws the view renders continuously; once the flag drops it
		// renders only on request, each checked after 10 ms of main-looper time.
		StandInEngine.setRedrawWanted(true);
		idle(10);
		assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, glview.getRenderMode());
		StandInEngine.setRedrawWanted(false);
		idle(10);
		assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, glview.getRenderMode());

		controller.pause();
		// Pausing clears the shared GL and tells the engine its context is gone.
		assertNull(TexMgrHelper.gl);
		assertTrue(StandInEngine.takeLog().contains("notifyGLContextInvalid\n"));
		StandInEngine.setRedrawWanted(true);
		// After the pause the redraw flag is no longer followed, even after 100 ms.
		idle(100);
		assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, glview.getRenderMode());
	}

	@Test
	public void texturesArePowerOfTwoSizedAndMipmappedOnlyWhenTheImageIs() {
		glview.onSurfaceCreated(gl(GL11.class), null);
		StandInEngine.takeLog();
		String linear = call("glTexParameterf", GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, (float) GL10.GL_LINEAR);
		String mipmapped = call("glTexParameterf", GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				(float) GL10.GL_LINEAR_MIPMAP_LINEAR);
		String generate = call("glTexParameterf", GL10.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, (float) GL10.GL_TRUE);

		// wide is 300×200, and each side is rounded up to the next power of two, 512×256; the
		// engine is told both sizes. A non-power-of-two image gets a plain linear filter and no
		// mipmaps.
		assertTrue(TexMgrHelper.loadResourceIntoTexture("textures/wide"));
		assertEquals("notifyTexInfoData 7 300 200 512 256\n", StandInEngine.takeLog());
		assertTrue(glCalls.contains(linear));
		// Storage is allocated through this GL at the padded size with no pixel data.
		assertTrue(glCalls.contains(call("glTexImage2D", GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, 512, 256, 0,
				GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null)));
		assertFalse(glCalls.contains(mipmapped));

		glCalls.clear();
		// square is 4×4, already a power of two, so it is mipmapped, and with GL11 the GL is asked
		// to generate the levels.
		assertTrue(TexMgrHelper.loadResourceIntoTexture("textures/square"));
		assertEquals("notifyTexInfoData 7 4 4 4 4\n", StandInEngine.takeLog());
		assertTrue(glCalls.contains(mipmapped));
		assertTrue(glCalls.contains(generate));

		// A GL without GL11 gets the levels built one by one, through GLUtils rather than this GL.
		glview.onSurfaceCreated(gl(GL10.class), null);
		glCalls.clear();
		assertTrue(TexMgrHelper.loadResourceIntoTexture("textures/square"));
		assertTrue(glCalls.contains(mipmapped));
		assertFalse(glCalls.contains(generate));
		assertFalse(glCalls.toString().contains("glTexImage2D"));

		StandInEngine.takeLog();
		// photo is 100×60 and pads to 128×64.
		assertTrue(TexMgrHelper.loadResourceIntoTexture("textures/photo"));
		assertEquals("notifyTexInfoData 7 100 60 128 64\n", StandInEngine.takeLog());
		// A missing resource returns false and tells the engine nothing.
		assertFalse(TexMgrHelper.loadResourceIntoTexture("textures/missing"));
		assertEquals("", StandInEngine.takeLog());
	}
}
