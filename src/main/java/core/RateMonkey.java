/*
 * Decides when to show a rating dialog from a due date and a total of used seconds, both kept in
 * the "RateMonkey" SharedPreferences. onResume and onPause time each session and add it to the
 * total. showIfNecessary stores tomorrow as the due date on the first run. On later runs it shows
 * the dialog once the date has come and at least target_time_used seconds are counted. The
 * dialog's buttons move the due date forward, and the static resource ids must be set before the
 * dialog or link is used.
 */
package core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class RateMonkey
{
	/**
	 * Resource ids for the dialog and store link, set from outside the class.
	 */
	public static int iconDrawableId;
	public static int titleStringId;
	public static int messageStringId;
	public static int yesStringId;
	public static int laterStringId;
	public static int neverStringId;
	public static int linkStringId;

	/**
	 * With sessions of 130 s each, the 600 s target is reached after five counted sessions (650
	 * s).
	 */
	public static int target_time_used = 10*60; //seconds
	/**
	 * Sessions shorter than this are not added to the used time at all.
	 */
	public static int target_time_session = 2*60; //seconds

	// -----------------------------------------------------------------------
	public static void showIfNecessary(Context ctx) {
		if ( noDateStored(ctx) ) {
			Log.d("RateMonkey: no date stored");
			// No date has been stored yet. Store tomorrow as default.
			storeDateAsTomorrow(ctx);
		} else if ( storedDateIsTodayOrLess(ctx) && getTimeUsedUntilNow(ctx) >= target_time_used ) {
			Log.d("RateMonkey: stored date is today or less. Showing rate dialog...");
			showRatingNotice(ctx);
		} else {
			Log.d("RateMonkey: stored date is NOT today or less");
		}
	}
	
	// -----------------------------------------------------------------------
	public static void goToRateScreeen(Context ctx) {
		ctx.startActivity(new Intent(
				Intent.ACTION_VIEW, Uri.parse(ctx.getString(linkStringId))));
	}
	
	// -----------------------------------------------------------------------
	private static boolean noDateStored(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("RateMonkey", Context.MODE_PRIVATE);
		// A date counts as missing if any of its three keys is absent, since each defaults to -1.
		return ( sp==null || 
				 sp.getInt("day", -1) < 0 ||
				 sp.getInt("month", -1) < 0 ||
				 sp.getInt("year", -1) < 0 );
	}
	
	// -----------------------------------------------------------------------
	private static boolean storedDateIsTodayOrLess(Context ctx) {
		Calendar today = Calendar.getInstance();
		SharedPreferences sp = ctx.getSharedPreferences("RateMonkey", Context.MODE_PRIVATE);
		
		// These defaults only matter if the date is missing, and showIfNecessary checks for that
		// first.
		int day = sp.getInt("day", 1);
		int month = sp.getInt("month", 1);
		int year = sp.getInt("year", 2000);
		// The month is 0-based here, matching the Calendar.MONTH value written by storeDate. The
		// built date is midnight of that day. A date stored as today therefore compares at or
		// before now and counts as due, while tomorrow does not.
		Calendar stored = new GregorianCalendar(year, month, day);
		
		return ( stored.compareTo(today) <= 0 );
	}
	
	// -----------------------------------------------------------------------
	private static void storeDateAsTomorrow(Context ctx) {
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DAY_OF_MONTH, 1);
		Log.d("RateMonkey: storing tomorrow date");
		storeDate(ctx, date);
	}
	
	// -----------------------------------------------------------------------
	private static void storeDateAsNextYear(Context ctx) {
		Calendar date = Calendar.getInstance();
		date.add(Calendar.YEAR, 1);
		Log.d("RateMonkey: storing next year date");
		storeDate(ctx, date);
	}
	
	// -----------------------------------------------------------------------
	private static void storeDate(Context ctx, Calendar date) {
		int day = date.get(Calendar.DAY_OF_MONTH);
		int month = date.get(Calendar.MONTH);
		int year = date.get(Calendar.YEAR);
		SharedPreferences sp = ctx.getSharedPreferences("RateMonkey", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt("day", day);
		ed.putInt("month", month);
		ed.putInt("year", year);
		// commit writes synchronously, so the new date is on disk before the dialog handlers
		// return.
		ed.commit();
	}

	// -----------------------------------------------------------------------
	private static void showRatingNotice(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The dialog is not cancelable, so it closes only through one of the three buttons, and
		// each of them stores a new due date.
		builder.setIcon(iconDrawableId)
		.setTitle(titleStringId)
		.setMessage(messageStringId)
		.setCancelable(false)
		.setPositiveButton(yesStringId, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				RateMonkey.goToRateScreeen(context);
				// After rating, the dialog can still come back the next day, since the used time
				// is never reset.
				storeDateAsTomorrow(context);
			}
		})
		.setNeutralButton(laterStringId, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				storeDateAsTomorrow(context);
			}
		})
		.setNegativeButton(neverStringId, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// Never only postpones the dialog by a year.
				storeDateAsNextYear(context);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Set by onResume. onPause measures the elapsed time from this value.
	 */
	private static long session_start;
	public static void onResume(Context ctx) {
		session_start = System.currentTimeMillis();
	}

	public static void onPause(Context ctx) {
		long session_end = System.currentTimeMillis();
		// Integer division truncates, so 119999 ms counts as 119 s and falls below the 120 s
		// session target.
		int session_secs  = (int) ((session_end - session_start) / 1000);

		accumulateSessionTime(ctx, session_secs);

	}

	public static int getTimeUsedUntilNow(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("RateMonkey", Context.MODE_PRIVATE);
		return sp.getInt("time_used", 0);
	}

	public static void accumulateSessionTime(Context ctx, int time_session) {
		// Only a whole session at or above the target is counted. For example, 90 s adds nothing
		// and 150 s adds 150.
		if ( time_session >= target_time_session ) {
			SharedPreferences sp = ctx.getSharedPreferences("RateMonkey", Context.MODE_PRIVATE);
			int time_used = sp.getInt("time_used", 0);
			time_used += time_session;

			SharedPreferences.Editor ed = sp.edit();
			ed.putInt("time_used", time_used);
			ed.commit();
			Log.i("RateMonkey: total time used = " + time_used);
		}
	}

}
