package stubs;

/**
 * The engine's side of the stand-in libMusePad2 (stubs/MusePad2.c), on the test class path only:
 * tests and tries queue what the engine would queue, set its three answers, reset its state and
 * take the log of the calls it got from the Java code.
 */
public final class StandInEngine {

	static {
		System.loadLibrary("MusePad2");
	}

	private StandInEngine() {
	}

	/** Queues a SampleInstrumentMgr command word (command, instrument, voice, pitch). */
	public static native void pushCommand(int command);

	/** Queues the volume that a play-with-volume or change-volume command reads. */
	public static native void pushVolume(float volume);

	/** Queues the asset folder that a create-instrument command reads. */
	public static native void pushPrefix(String prefix);

	/** Queues a sound effect name for SimpleSoundFX. */
	public static native void pushSoundEffect(String name);

	/** ANY_ORIENTATION (0), PORTRAIT (1) or LANDSCAPE (2). */
	public static native void setRequestedOrientation(int orientation);

	public static native void setBackCaptured(boolean captured);

	public static native void setRedrawWanted(boolean wanted);

	/** Returns the calls logged since the last take, one per line, and clears them. */
	public static native String takeLog();

	/** Empties the FIFOs, the paths and the log, and sets the flags and answers to their defaults. */
	public static native void reset();
}
