package audio;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;

import core.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/**
 * A collection of sample instruments for the engine, managed by Java code.
 * Commands are polled from the engine periodically:
 * create/destroy instruments, play voices, change voice volume and stop voices.
 *
 */
public class SampleInstrumentMgr {
	private Context context=null;
	private Handler handler=null;
	private Vector<SampleInstrument> instruments = new Vector<SampleInstrument>();
	/**
	 * Command word layout: bits 31..24 command, 23..16 instrument, 15..8 voice, 7..0 pitch. For
	 * create, the voice field carries the number of voices.
	 */
	private final int CMD_CREATE_INSTRUMENT=1, CMD_DESTROY_INSTRUMENT=2, CMD_PLAY_VOICE=3, CMD_PLAY_VOICE_VOLUME=4, CMD_CHANGE_VOLUME=5, CMD_STOP_VOICE=6;
    public final float SIM_DEF_VOLUME=0.75f;

	/**
	 * Create/prepare manager for sampling instruments
	 *
	 * @param context
	 */
	public SampleInstrumentMgr(Context context) {
		this.context = context;
		// The Handler binds to the calling thread's Looper, and all commands run on that thread.
		handler=new Handler();
	}
	
	/**
	 * Start processing asynchronous commands from the engine.
	 */
	public void onResume() {
		Log.v("SampleInstrumentMgr.onResume()");
		// Each call starts another loop, so every onResume needs a matching onPause.
		handler.post( periodicEventCheck );
	}
	
	/**
	 * Stop processing asynchronous commands and events.
	 */
	public void onPause() {
		Log.v("SampleInstrumentMgr.onPause()");
		handler.removeCallbacks(periodicEventCheck);
	}

	private Runnable periodicEventCheck=new Runnable() {
		@Override
		public void run() {
			while( isCommandAvailable() ) { // handle all commands
				processOneCommand();
			}
			// Drains all queued commands, then checks again after 5 ms.
			handler.postDelayed(periodicEventCheck,5); // 200Hz loop time
		}};
	
	private void processOneCommand() {
		int muxedCommand=getCommand();
		// 0x03020140 decodes to command 3 (play), instrument 2, voice 1, pitch 64.
		int cmd=(muxedCommand>>24)&0xff;
		int instrumentId=(muxedCommand>>16)&0xff;
		int voice=(muxedCommand>>8)&0xff;
		int pitch=(muxedCommand)&0xff;		
		switch( cmd ) {
		case CMD_CREATE_INSTRUMENT:
			// The prefix comes from the engine as a separate value, read right after this command
			// word.
			asyncCreateSampleInstrument( instrumentId, getPrefix(), voice  );
			break;
		case CMD_DESTROY_INSTRUMENT:
			destroyInstrument( instrumentId  );
			break;
		case CMD_PLAY_VOICE:
			playVoice( instrumentId, voice, pitch, SIM_DEF_VOLUME );
			break;
		case CMD_PLAY_VOICE_VOLUME:
			// The volume is read right after its command word, so the engine must queue volumes in
			// command order.
			playVoice( instrumentId, voice, pitch, getVolume() );
			break;
		case CMD_CHANGE_VOLUME:
			changeVoiceVolume( instrumentId, voice, getVolume() );
			break;
		case CMD_STOP_VOICE:
			stopVoice( instrumentId , voice );
			break;
		default:
			break;
		}
	}

	/**
	 * Create an instrument and report back to the engine through this.notifyInstrumentCreated(i).
	 * The work is wrapped in a Thread but run on the calling thread.
	 * @param instrumentId id of the instrument between 0 <= instrumentId <= instruments.size()
	 * @param prefix asset path prefix for all samples of that instrument
	 * @param numVoices number of audible tones at a time for that instrument
	 */
	public void asyncCreateSampleInstrument( final int instrumentId, final String prefix, final int numVoices  ) {
		Thread th=new Thread( new Runnable() {
			public void run() {
				createSampleInstrument( instrumentId, prefix , numVoices  );
			}});
		// run() executes on this thread, so commands later in the same drain already see the new
		// instrument.
		th.run();
	}

	/**
	 * Called by asyncCreateSampleInstrument. Creates the instrument and signals back to the engine
	 * whether it could be created.
	 * @param instrumentId id of the instrument between 0 <= instrumentId <= instruments.size()
	 * @param prefix asset path prefix for all samples of that instrument
	 * @param numVoices number of audible tones at a time for that instrument
	 */
	private void createSampleInstrument( int instrumentId, String prefix, int numVoices  ) {
		// The id may equal the current size, which appends exactly one slot. A failed create
		// leaves the slot as it was, which is null for a new slot.
		if( instrumentId<0 || instrumentId > instruments.size() ) return;
		while( instrumentId>=instruments.size() ) {
			instruments.add(null);
		}
		SampleInstrument instrument=new SampleInstrument( context,  prefix, numVoices  );
		if( ! instrument.isValid() ) { // cant read instruments or sounds - tell engine
			notifyInstrumentCreated( instrumentId, false );
			return;
		}
		instruments.set(instrumentId, instrument);
		notifyInstrumentCreated( instrumentId, true );
	}

	private void destroyInstrument( int instrumentId  ) {
		if( instrumentId<0 || instrumentId >= instruments.size() ) return;
		SampleInstrument instrument = instruments.get(instrumentId);
		// The instance stays in the list; per unloadAllSamples, no further calls may reach it.
		instrument.unloadAllSamples();
	}

	private void playVoice( int instrumentId, int voice, int pitch, float volume ) {
		if( instrumentId<0 || instrumentId >= instruments.size() ) return;
		SampleInstrument instrument = instruments.get( instrumentId );
		instrument.play( voice, pitch, volume );
	}

	private void changeVoiceVolume( int instrumentId, int voice, float volume ) {
		if( instrumentId<0 || instrumentId >= instruments.size() ) return;
		SampleInstrument instrument = instruments.get( instrumentId );
		instrument.volume( voice, volume );
	}

	
	private void stopVoice( int instrumentId, int voice ) {
		if( instrumentId<0 || instrumentId >= instruments.size() ) return;
		SampleInstrument instrument= instruments.get(instrumentId);
		instrument.stop( voice );
	}
	
	private native boolean isCommandAvailable();
	private native int getCommand();
	private native float getVolume();
    private native String getPrefix();
	/**
	 * If an instrument is created or failed to create, notify the engine.
	 * @param instrumentId instrument ID in 0<=instrumentId<=instruments.size()
	 * @param resourcesAreAvailable False if resource/device error : cannot create the instrument
	 */
	private native void notifyInstrumentCreated( int instrumentId , boolean resourcesAreAvailable );
	
    /**
     * Recursively logs asset names. At level 0, children are listed by bare name; deeper levels
     * prefix the parent path.
     */
    public static void displayAssetFiles( AssetManager mgr, String path, int level ) {
        Log.v( "enter displayAssetFiles("+path+")" );
        String[] list;
        try {
            list = mgr.list(path);
            Log.v( "L"+level+": list:" + Arrays.asList(list) );
            if (list != null) {
                for (int i = 0; i < list.length; ++i) {
                    if( level>=1 ) displayAssetFiles(mgr, path + "/" + list[i], (level+1));
                    else displayAssetFiles(mgr, list[i], (level+1));
                }
            }
        } catch (IOException e) {
            Log.v("List error: can't list" + path);
        }
    }

}
