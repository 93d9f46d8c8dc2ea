/*
 * Polls the native engine for pending sound-effect names and plays each as a one-shot "<name>.mp3"
 * asset through its own MediaPlayer. onResume stores the context and starts a Handler loop that
 * drains all pending names and then reschedules itself every 10 ms. onPause stops the loop and
 * clears the context.
 */
package audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.IOException;

/**
 * Plays sound effects requested by the engine. For each pending SFX name, the asset
 * "<sfxname>.mp3" is played once.
 * 
 *
 */
public class SimpleSoundFX {
	/**
	 * Set by onResume and cleared by onPause.
	 */
	private static Context ctx_ = null;

	public static float volume=1.0f;

	public static void onResume( Context ctx ) {
		ctx_=ctx;
		if( handler==null )
			handler = new Handler();
		handler.post(periodicCheckPendingSFX);
	}

	public static void onPause() {
		handler.removeCallbacks(periodicCheckPendingSFX);
		ctx_=null;
	}

	private static Handler handler=null;
	private static Runnable periodicCheckPendingSFX=new Runnable() {
		@Override
		public void run() {
			// Drains every pending name before rescheduling, so a burst of requests plays within
			// one pass.
			while( isPendingSFX() ) {
				playSFX( getPendingSFX() );
			} handler.postDelayed( periodicCheckPendingSFX , 10 ); // 100Hz loop time 
		}};
		private static native boolean isPendingSFX();
		private static native String getPendingSFX();

		public static void playSFX( String sfxName ) {
			MediaPlayer mp=null;
			AssetFileDescriptor afd=null;
			// If the asset cannot be opened or the player fails, the exception is caught and that
			// effect is skipped.
			try {
				afd = ctx_.getAssets().openFd( sfxName+".mp3" );
				mp=new MediaPlayer();
				mp.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
				// The player keeps its own copy of the descriptor.
				afd.close();
				mp.setVolume(volume, volume);
				mp.prepare();	
				mp.start();

				// No reference to the player is kept after playSFX returns, so each player
				// releases itself when playback ends.
				mp.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mpp) {
						mpp.release();
					}} );

			} catch( IllegalArgumentException e) {
			} catch( IllegalStateException e) {
			} catch( IOException e) {
			}
		}
}
