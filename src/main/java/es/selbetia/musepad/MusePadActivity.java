/*
 * Main activity: a static block loads the native library and registers callbacks once per class
 * load, and onCreate shows a SingleGLWindow and builds the shared instrument manager. While the
 * activity is resumed, a 100 ms polling loop turns native messages into launches of the manual or
 * the store page. Resume and pause are forwarded to the sound, instrument, MIDI and rate-prompt
 * managers.
 */
package es.selbetia.musepad;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import audio.SampleInstrumentMgr;
import audio.SimpleSoundFX;

import core.Log;
import core.PathManager;
import core.RateMonkey;
import core.SingleGLWindow;
import core.SingleGLWindowActivity;

import midi.MidiMgr;

public class MusePadActivity extends SingleGLWindowActivity {

	/**
	 * Feature ids for the native isFeatureActivated and setFeatureActivated calls.
	 */
	public static final int FEATURE_NO_ADS					= 10;
	public static final int FEATURE_CUSTOM_CHORDS			= 20;
	public static final int FEATURE_ADVANCED_CHORDS			= 30;	
    public static final int FEATURE_HIDE_BUTTON_REMOVEADS   = 40;	
    
	/**
	 * Codes from getMessage that the polling runnable turns into activity launches; any other code
	 * is read and dropped.
	 */
	public static final int MESSAGE_SWITCH_TO_MANUAL    	= 0xBECADA01;
	public static final int MESSAGE_SEE_FULL_VERSION    	= 0xBECADA02;
	
	private String musepadSubdirName	= "musepad";
	
	
	static {
		// This runs when the class loads, so the library and its callbacks are in place before any
		// native method of this class is called.
		System.loadLibrary("MusePad2");
		Log.disableLogging();
		registerCallbacks();
	}
	
	/**
	 * Static, so it survives activity recreation; onCreate builds it only when it is null, and
	 * onResume and onPause assume it exists.
	 */
	private static SampleInstrumentMgr instrumentMgr	= null;
	
    @Override
    protected void onInitializeProjectAndroid()
    {
    	// Set up the app specific external doc path
    	Log.i("MusePad Android-Specific initialization...");
    	PathManager.initializeExternalDocPath(getBaseContext(), musepadSubdirName);
    	// Copy files from APK asset to external cache path
    	copyAssetToCache("FreeSansBold.ttf", false);
    	// Copy files from APK asset to external doc path
    	copyAssetToDoc("TheEntertainer.mnf", false);
    	
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create the GL view and use it as content
        glview = new SingleGLWindow(this);
        setContentView(glview);
        
        // A layout tag of "lite", in any letter case, switches the app to lite mode; a missing tag
        // leaves the mode unchanged.
        Object otag = glview.getTag();
        if (otag != null) {
            String stag = otag.toString();
            if (stag != null && stag.equalsIgnoreCase("lite"))
            	setAppToLite(true);
        }
        if (MusePadActivity.instrumentMgr == null)
        	MusePadActivity.instrumentMgr = new SampleInstrumentMgr(this.getApplicationContext());
        
        // The rate prompt takes its icon, texts and market link from this app's resources.
        RateMonkey.iconDrawableId = R.drawable.icon;
        RateMonkey.titleStringId = R.string.rate_title;
        RateMonkey.messageStringId = R.string.rate_text;
        RateMonkey.yesStringId = R.string.rate_yes;
        RateMonkey.laterStringId = R.string.rate_later;
        RateMonkey.neverStringId = R.string.rate_no;
        RateMonkey.linkStringId = R.string.rate_link;
        RateMonkey.showIfNecessary(this);
 	}

    /**
     * Created while the activity is constructed on the main thread, so the polling runnable runs
     * on the UI thread.
     */
    Handler handler = new Handler();
    // Polls the native message queue every 100 ms
    Runnable checkMessages = new Runnable() {
    	public void run() {
    		// At most one message is taken per tick, so a burst of messages drains at one per 100
    		// ms.
    		if (isMessageAvailable()) {
    			int msg = getMessage();
            	if (msg == MESSAGE_SWITCH_TO_MANUAL) {
            		startActivity(new Intent(getBaseContext(), ManualActivity.class));
            	} else if (msg == MESSAGE_SEE_FULL_VERSION) {
            		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=es.selbetia.musepad")));
            	}
            }
    		// Re-posting itself keeps the loop alive until onPause removes it.
    		handler.postDelayed(checkMessages, 100);
    	}
    };
    
	@Override
	protected void onResume() {
		super.onResume();
		// Starts the polling loop that onPause cancels, so it runs only while the activity is
		// resumed.
		handler.postDelayed(checkMessages, 100);
		SimpleSoundFX.onResume(this);
		instrumentMgr.onResume();
		MidiMgr.onResume(this);
		RateMonkey.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MidiMgr.onPause();
        handler.removeCallbacks(checkMessages);
        SimpleSoundFX.onPause();
        instrumentMgr.onPause();
        RateMonkey.onPause(this);
	}
	
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }	
	
    private static native void registerCallbacks();
	static native void initializeGraphics();
	static native boolean checkGraphicsInitialized();
	private static native boolean processBackButtonPress();
	static native boolean isFeatureActivated(int feature);
	static native void setFeatureActivated(int feature, boolean on);
}
