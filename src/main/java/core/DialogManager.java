/*
 * Shows modal AlertDialogs on whichever activity was last registered through setActivity and hands
 * the user's choice back to native code. Every builder uses that activity as its context, so
 * setActivity must run with a real activity before any dialog is built, and registering one also
 * triggers native initialization. Yes/no answers return through replyYesNo and typed text through
 * replyTextInput; the OK-only dialog and a cancelled text dialog send nothing back.
 */
package core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;

public class DialogManager
{

	/**
	 * Context for every dialog; null while no activity is registered.
	 */
	private static Activity activity = null;
	/**
	 * Held statically so the OK listener can read the field's text at click time; each new text
	 * dialog replaces it.
	 */
	private static EditText edittext;
	
	public static void setActivity(Activity aActivity) {
		activity = aActivity;
		if ( activity != null ) {
			// Runs only for a non-null activity, so clearing the activity on pause does not re-run
			// native initialization.
			initializeNative();
		}
	}
	
	// ----------------------------------------------------------------
	public static void createAndShowOkDialog(String caption, String message, String okButtonText)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(caption);
		builder.setMessage(message);
		builder.setPositiveButton(okButtonText, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		Dialog dlg = builder.create();
		dlg.show();
	}
	
	// ----------------------------------------------------------------
	private static void createAndShowYesNoDialog(
			String caption, String message, String yesButtonText, String noButtonText) 
	{
		// Private with no Java caller in this class; each button reports its answer before
		// dismissing, so native code gets one reply per click.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(caption);
		builder.setMessage(message);
		builder.setPositiveButton(yesButtonText, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id) {
						DialogManager.replyYesNo(true);
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(noButtonText, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id) {
						DialogManager.replyYesNo(false);
						dialog.dismiss();
					}
				});
		Dialog dlg = builder.create();
		dlg.show();
	}

	// ----------------------------------------------------------------
	private static void createAndShowTextInputDialog(
			String caption, String message, 
			String okButtonText, String cancelButtonText,
			String initialText) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LinearLayout layout = new LinearLayout(activity);

		DisplayMetrics dm = activity.getResources().getDisplayMetrics();

		edittext = new EditText(activity);
		edittext.setText(initialText);
		LinearLayout.LayoutParams edittext_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Converts 5 dp to pixels for the current density and truncates, e.g. density 1.5 gives
		// 7.5, stored as 7.
		edittext_params.leftMargin =(int)TypedValue.applyDimension( 
				TypedValue.COMPLEX_UNIT_DIP, 5f, dm);
		edittext_params.rightMargin =(int)TypedValue.applyDimension( 
				TypedValue.COMPLEX_UNIT_DIP, 5f, dm);
		layout.addView(edittext, edittext_params);

		builder.setTitle(caption);
		builder.setMessage(message);
		builder.setView(layout);

		builder.setPositiveButton(okButtonText, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id) {
						DialogManager.replyTextInput(edittext.getText().toString()); 
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id) {
						// Cancel only dismisses; no reply reaches native code.
						dialog.dismiss();
					}
				});

		Dialog dlg = builder.create();
		dlg.show();
	}
	
	
	//=======================================================================
    // -- Native Methods
	//=======================================================================
	
	 private static native void initializeNative();
	 private static native void replyYesNo(boolean yesno);
	 private static native void replyTextInput(String string);
	
	
	
}
