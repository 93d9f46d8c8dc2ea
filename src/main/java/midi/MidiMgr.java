/*
 * Plays one MIDI file at a time through a single static MediaPlayer and reports its position in
 * seconds to native code every 40 ms while it plays. onResume must run before play, since it
 * supplies the context and creates the handler that play and stop use. syncObj guards the player
 * across play, stop and position reads.
 */
package midi;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import core.Log;

import java.io.File;

public class MidiMgr {
	private static MediaPlayer mediaPlayer   	= null;
	private static Object syncObj            	= new Object();
	private static Context context           	= null;
	private static Handler handler           	= null;
	
	private static Runnable periodicNotifyPlayerPos = new Runnable() {
		public void run() {
			// Reschedules itself; only stop or the completion listener cancel it.
			notifyPlayerPosition(getPlayerPosition());
			handler.postDelayed(periodicNotifyPlayerPos, 40);			
		}
		
	};

	private static MediaPlayer.OnCompletionListener onCompletion = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
        	handler.removeCallbacks(periodicNotifyPlayerPos);
        	// Reports the final position before the player is released.
        	notifyPlayerPosition(getPlayerPosition());
        	mediaPlayer.release();
        	mediaPlayer = null;
        }
    };	
	
	public static void onResume(Context ctx) {
		context = ctx;
		if (handler == null) {
			handler = new Handler();
		}
		onResumeNative();
	}
	
	public static void onPause() {
		onPauseNative();
		context = null;
	}
	
	public static void play(String filename) {
		// Stops any current playback first, so a new file replaces the old one rather than
		// overlapping it.
		stop();
		synchronized (syncObj) {
			// Make the file readable so that it can be fed to MediaPlayer
			File file = new File(filename);
			// setReadable with ownerOnly false grants read access to everyone, not just the owner.
			file.setReadable(true, false);
			Uri uri = Uri.fromFile(file);
			mediaPlayer = MediaPlayer.create(context, uri);
			if (mediaPlayer == null) {
				Log.w("Error creating MediaPlayer from Uri");
			} else {
				mediaPlayer.setOnCompletionListener(onCompletion); 
				mediaPlayer.start();
				handler.post(periodicNotifyPlayerPos);
			}
		}
	}
	
	public static void stop() {
		synchronized (syncObj) {
			handler.removeCallbacks(periodicNotifyPlayerPos);
    		if (mediaPlayer != null) {
    			mediaPlayer.stop();
    			mediaPlayer.release();
    			mediaPlayer = null;
    		}
		}		
	}
	
	private static double getPlayerPosition() {
		synchronized (syncObj) {
			if (mediaPlayer != null) {
				// Converts milliseconds to seconds, e.g. 2500 ms becomes 2.5.
				return 0.001*mediaPlayer.getCurrentPosition();
			} else { 
				return 0.0;
			}
		}
	}

	/* Native methods */
	native private static void notifyPlayerPosition(double position);
	native private static void onResumeNative();
	native private static void onPauseNative();
}
