/*
 * Exercises the dialogs that DialogManager shows for the engine, with the app started on
 * StandInEngine before each test. The engine-side show methods are private statics, so they are
 * called by reflection and the newest Robolectric alert dialog is taken as theirs. Each click then
 * runs the main looper so the reply reaches the engine log. The tests check what each button sends
 * back and that the class holds the activity only while it is resumed.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import es.selbetia.musepad.MusePadActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.StandInEngine;

@RunWith(RobolectricTestRunner.class)
public class DialogManagerTest {

	private ActivityController<MusePadActivity> controller;

	@Before
	public void startApp() {
		StandInEngine.reset();
		controller = Robolectric.buildActivity(MusePadActivity.class).setup();
		// Discards setup's calls so each test's log holds only its dialog replies.
		StandInEngine.takeLog();
	}

	/** Calls a private dialog method the way the engine does, and returns the dialog it shows. */
	private static AlertDialog engineShows(String method, String... texts) {
		// Every argument is declared as String, so the texts must match the named method's
		// parameters in count and order.
		ClassParameter<?>[] parameters = new ClassParameter<?>[texts.length];
		for (int i = 0; i < texts.length; i++) parameters[i] = ClassParameter.from(String.class, texts[i]);
		ReflectionHelpers.callStaticMethod(DialogManager.class, method, parameters);
		// Relies on the call showing a new dialog at once; otherwise an earlier dialog would be
		// returned here.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Button handlers may post work; idling runs it, so the engine log and the dismissal are
		// in place before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void okDialogShowsCaptionMessageAndButton() {
		DialogManager.createAndShowOkDialog("Caption", "Message", "Fine");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Caption", shadowOf(dialog).getTitle().toString());
		assertEquals("Message", shadowOf(dialog).getMessage().toString());
		assertEquals("Fine", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		// An OK dialog sends no reply to the engine.
		assertEquals("", StandInEngine.takeLog());
	}

	@Test
	public void yesNoDialogRepliesTheAnswer() {
		String[] texts = { "Delete", "Delete the song?", "Yes", "No" };
		click(engineShows("createAndShowYesNoDialog", texts), AlertDialog.BUTTON_POSITIVE);
		// The positive button answers 1 and the negative one 0.
		assertEquals("replyYesNo 1\n", StandInEngine.takeLog());
		click(engineShows("createAndShowYesNoDialog", texts), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("replyYesNo 0\n", StandInEngine.takeLog());
	}

	@Test
	public void textInputDialogRepliesTheTextOnOkOnly() {
		// The fifth text becomes the initial content of the input field.
		String[] texts = { "Save", "Song name", "OK", "Cancel", "Untitled" };
		AlertDialog dialog = engineShows("createAndShowTextInputDialog", texts);
		EditText edit = ReflectionHelpers.getStaticField(DialogManager.class, "edittext");
		assertEquals("Untitled", edit.getText().toString());
		edit.setText("My song");
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("replyTextInput My song\n", StandInEngine.takeLog());

		click(engineShows("createAndShowTextInputDialog", texts), AlertDialog.BUTTON_NEGATIVE);
		// Cancel sends nothing at all, unlike No in the yes/no dialog, which answers 0.
		assertEquals("", StandInEngine.takeLog());
	}

	@Test
	public void dialogsAreBoundToTheResumedActivityOnly() {
		assertSame(controller.get(), ReflectionHelpers.getStaticField(DialogManager.class, "activity"));
		controller.pause();
		// Pausing clears the static activity, so dialogs are tied to the resumed activity only.
		assertNull(ReflectionHelpers.getStaticField(DialogManager.class, "activity"));
		controller.resume();
		// Resuming registers the class with the engine again.
		assertTrue(StandInEngine.takeLog().contains("DialogManager.initializeNative\n"));
	}
}
