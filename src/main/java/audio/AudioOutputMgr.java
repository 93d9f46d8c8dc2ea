package audio;

/**
 * Methods to control the audio output of engine voices.
 *
 */
public class AudioOutputMgr {
	/**
	 * Implemented natively; the pair acts on every output that is active when called.
	 */
	public static native void pauseActiveAudioOutputs();
	public static native void resumeActiveAudioOutputs();
}
