package audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import core.Log;

import java.io.IOException;

/**
 * An instrument with several voices based on natural instrument samples. When
 * creating the instrument, the number of voices and a resource path prefix must be
 * provided. The resource path contains several sample files of the type
 * "melspectrogram-<pitch>.mp3" or similar, from which this sampler will resample 
 * all 120 tones. The volume of a playing voice can be changed through the volume()
 * method.
 *
 */
public class SampleInstrument
{
	/**
	 * Twelfth root of two: twelve semitone steps multiply to about 2.0, one octave.
	 */
	final static private double semitoneFactor = 1.059463094359295;
	final static private int ResampleCentered = 0;
	final static private int ResampleHigherOnly = 1;
	final static private int ResampleLowerOnly = 2;
	
	private SoundPool sndpool=null;
	private boolean valid=false;							// this.isValid()?
	private int[]sampleIds=null;							// all loaded SoundPool sound ids
	private int[]pitches;									// synchron pitch array to sampleIds
	private int[]pitchToSampleId=null;						// interpolated set of [120] SoundPool sample IDs
	private float[]pitchToSpeed=null;						// interpolated set of [120] SoundPool playback speeds
	private int[]voiceIdToStreamId=null;	// SoundPool stream id playing each voice
	
	/**
	 * Create a new sampled instrument. This will load all sample resource from <b>assetPrefix</b>,
	 * map all pitches to available samples and calculate the upsampling intervals. If samples cannot be loaded
	 * or resources cannot be interpreted, this instance will be invalid (see isValid()).
	 * @param context valid android context object
	 * @param assetPrefix asset path to folder with instrument samples. Resource file names can be "<sth>-<n>.wav" etc, 
	 * where <b>n</b> is the pitch/note base 12 of the sample.
	 * @param numVoices polyphonic voices to create, minimum is 1
	 */
	public SampleInstrument( Context context , String assetPrefix , int numVoices ) {
		Log.d("SampleInstrument(J): creating with "+numVoices+" voices, prefix '"+assetPrefix+"'.");
		// load all notes for be interpolated
		AssetManager assmgr=context.getAssets();
		String[] filenames;
		int numSamples;
		try {
			filenames = assmgr.list( assetPrefix );
		} catch (IOException e) {
			Log.e("GuitarSampler: AssetManager cannot list files with prefix dir "+assetPrefix);
			e.printStackTrace();
			// Returns with valid still false and the arrays null, so only isValid() may be called
			// on this instance.
			return;
		}
		sndpool = new SoundPool( numVoices , AudioManager.STREAM_MUSIC , 0 );
		numSamples = filenames.length;
		sampleIds = new int[numSamples];
		pitches = new int[numSamples];
		for( int idx=0; idx<numSamples; idx++ ) {
			String filename = filenames[idx], fullAssetName=assetPrefix+"/"+filename;
			int pitch = pitchForFilename( filename );
			AssetFileDescriptor assfd;
			try {
				assfd = assmgr.openFd( fullAssetName );
			} catch (IOException e) {
				Log.e("GuitarSampler: AssetManager cannot open file descriptor for "+fullAssetName);
				e.printStackTrace();
				// A file that cannot be opened keeps id -1 and pitch 0, but still takes part in
				// the nearest-sample search below. Notes mapped to it stay silent because play()
				// skips negative ids.
				sampleIds[idx] = -1;
				pitches[idx]=0;
				continue;
			}
			sampleIds[idx] = sndpool.load( assfd, 1 );
			// SoundPool keeps its own copy of the descriptor.
			try {
				assfd.close();
			} catch (IOException e) {
			}
			pitches[idx]=pitch;
			// One opened file is enough to count as valid. SoundPool.load returns before decoding
			// finishes, so a sample may not be playable yet.
			valid=true;
		}
		// The caller drops an invalid instance, so its pool is released here.
		if( !valid ) sndpool.release();

		// init pitch map and select samples
		pitchToSampleId = new int[120];
		for( int notenum=0; notenum<120; notenum++ ) 
			pitchToSampleId[notenum]=-1;	// -1: no sample for this pitch
		pitchToSpeed = new float[120];
		for( int notenum=0; notenum<120; notenum++ ) 
			pitchToSpeed[notenum]=1.0f;
		// Sized 120 regardless of numVoices, so voice indexes 0..119 fit. 0 marks a voice without
		// a stream, because SoundPool stream ids are non-zero.
		voiceIdToStreamId = new int[120]; // init stream IDs
		for( int notenum=0; notenum<120; notenum++ ) 
			voiceIdToStreamId[notenum]=0;


		// Each note uses the nearest sample at or below it, so samples are only sped up. If every
		// sample lies above the note, the distance of 60 makes the first listed sample win, and it
		// is slowed down instead.
		int resamplePolicy=ResampleHigherOnly;
		for( int notenum=0; notenum<120 && numSamples>0; notenum++ ) {
			int nearestDistance=120, nearestSampleIdx=0, nearestPitch=0;
			for( int sampleIdx=0; sampleIdx<numSamples; sampleIdx++ ) {
				int distance, noteUnderTest=pitches[sampleIdx];
				if( resamplePolicy==ResampleCentered ) {
					distance = Math.abs( notenum - noteUnderTest ); // center, direction irrelevant
				} else if( resamplePolicy==ResampleHigherOnly ) {
					distance = notenum - noteUnderTest ; // accept only best lower neighbour. 
					if( distance < 0 ) distance = 60;
				} else { // ResampleLowerOnly 
					distance = notenum - noteUnderTest ; // accept only best upper neighbour
					if( distance < 0 ) distance *= -1;
					else distance = 60;
				}
				if( distance < nearestDistance ) {
					nearestDistance = distance;
					nearestSampleIdx = sampleIdx;
					nearestPitch = noteUnderTest;
				}
			}
			// For note 64 with nearest sample 60, the speed is factor^4, about 1.26. For note 72
			// with sample 60, it is about 2.0.
			float speed = (float) freqFactorForInterval(notenum-nearestPitch);
			pitchToSampleId[notenum] = sampleIds[ nearestSampleIdx ];
			pitchToSpeed[notenum] = speed;
		}
		Log.d("SampleInstrument(J): successfully created with prefix '"+assetPrefix+"'.");
	}

	/**
	 * Request the validity of this sample set.
	 * @return True: This instance could successfully load the instruments sample files. False: no sample data
	 * loaded.
	 */
	public boolean isValid() { return valid; }

	/**
	 * Unload/destroy all samples set up for this instrument. No further calls except the constructor are allowed
	 * after this method. This frees all OS resources but the java object itself.
	 */
	public void unloadAllSamples() {
		Log.d("SampleInstrument(J): destroying all samples");
		// After release() the pool is gone. Per the contract above, play, stop and volume must not
		// be called again.
		int numSamples = sampleIds.length;
		for( int idx=0; idx<numSamples; idx++ ) {
			int soundId=sampleIds[idx];
			sndpool.unload(soundId);
		}
		sndpool.release();
	}

	/**
	 * Search for a filename base 12 pitch number.
	 * @example "brass_2-96.mp3" returns 96"
	 * @param filename String sample filename of style "xxx-<pitch>.xxx"
	 * @return pitch note number when available from filename, 0 on error
	 */
	private int pitchForFilename( String filename ) {
		// For "brass_2-96.mp3" the parts are brass, 2, 96, mp3, and the second-to-last part gives
		// 96.
		String[] parts = filename.split("[-_.]");
		// A name without any separator maps to pitch 0.
		if( parts.length<2 ) return 0;
		try {
			return Integer.parseInt( parts[parts.length-2] );
		} catch( NumberFormatException e ) {
			return 0;
		}
	}


	/**
	 * Start playing audio data for one note of the 120 option pitch array.
	 * Any sound currently playing on the same voice is stopped first.
	 * @param voice 0 .. <#voices>  Voice index to be played.
	 * @param notenum 0..119 Note number for the pitch. Note: if notenum < 0 
	 * or > 119, notenum will divert to the range end values.
	 * @param volume 0.0f: silence .. 1.0f: full scale dB
	 */
	public void play(  int voice , int notenum , float volume ) {
		// Runs before the voice range check, so voice must already be within 0..119.
		stop(voice);
		if( notenum<0 ) notenum=0;
		if( notenum>119 ) notenum=119;
		int sampleId = pitchToSampleId[notenum];
		if( sampleId < 0 ) return;
		float speed = pitchToSpeed[notenum];
		// SoundPool accepts rates from 0.5 to 2.0. Notes needing more than about an octave of
		// shift are skipped rather than played at a clamped rate.
		if( speed < 0.5f || speed > 2.0f ) return;
		if( voice < 0 || voice >= voiceIdToStreamId.length ) return;
		// Priority 0 and loop 0: the sample plays once.
		int streamId = sndpool.play(sampleId, volume, volume, 0 , 0 , speed );
		// A failed play returns 0, so later stop() and volume() calls on this voice do nothing.
		voiceIdToStreamId[voice] = streamId;
	}

	/**
	 * Silence the stream of one voice. A voice not playing does nothing.
	 * @param voice 0 .. <#voices>  voice index to be muted
	 */
	public void stop( int voice ) {
		int streamId=voiceIdToStreamId[voice];
		if( streamId>0 )
			sndpool.stop( streamId );			
	}

	/**
	 * Change only the volume of one voice. If no such voice is active, silently does nothing.
	 * @param voice 0 .. <#voices>  Voice index to be changed vor volume.
	 * @param volume 0.0f: silence .. 1.0f: full scale dB
	 */
	public void volume( int voice , float volume ) {
		int streamId=voiceIdToStreamId[voice];
		if( streamId>0 )
			sndpool.setVolume( streamId , volume , volume );			
	}

    /** 
     * @param note pitch number
     * @return frequency for the pitch, with pitch 57 as A4 -> 440Hz
     */
    public static double freqForPitch( double note ) {
    	// Pitch 69 gives 880 Hz; pitch 45 gives 220 Hz.
    	return freqForPitchArbitraryRef( note , 57, 440f );
    }
    
    /**
     * Calculate concert frequency for any step in a chromatic scale.
     * @param pitch pitch in semitones
     * @param refPitch reference pitch in semitones
     * @param refFreq frequency of the reference pitch
     * @return frequency in Hz
     */
    public static double freqForPitchArbitraryRef( double pitch , double refPitch, double refFreq ) {
        double intervalFactor=freqFactorForInterval(pitch-refPitch);
        return intervalFactor*refFreq;
    }

    /** 
     * Transpose a frequency within a musically reasonable scale. Musical tone interval.
     * @param pitchInterval temperated chromatic scale interval in semitones
     * @return transposition frequency factor
     */
    public static double freqFactorForInterval( double pitchInterval )
    {
    	// An interval of -12 gives 0.5; 0 gives 1.0.
    	return Math.pow( semitoneFactor , pitchInterval );
    }
}
