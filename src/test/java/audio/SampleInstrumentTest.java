/*
 * Checks the app's sample instruments against a Robolectric shadow of SoundPool that numbers loads
 * and streams and records each call. The first test drives instruments only through command words
 * and values queued in StandInEngine. It then compares the engine's log of creation notices with
 * the pool calls. The second test plays notes straight on a piano instrument to show which sample
 * and rate each pitch gets. Both tests depend on the shared call list being cleared before each
 * test.
 */
package audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.os.Looper;

import es.selbetia.musepad.MusePadActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.StandInEngine;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SampleInstrumentTest.RecordingSoundPool.class)
public class SampleInstrumentTest {

	/** The host's SoundPool: numbers the loaded samples and started streams, and records each call. */
	@Implements(SoundPool.class)
	public static class RecordingSoundPool {
		/**
		 * Static, so it collects the calls of every pool instance in one list; resetEngine clears
		 * it before each test.
		 */
		static final List<String> calls = new ArrayList<>();
		/**
		 * Per-pool counters: each new SoundPool numbers its samples and streams from 1 again, so
		 * the ids in the expected calls are counted per instrument.
		 */
		private int sounds, streams;

		@Implementation
		protected int load(AssetFileDescriptor afd, int priority) {
			return ++sounds;
		}

		@Implementation
		protected int play(int soundId, float left, float right, int priority, int loop, float rate) {
			calls.add(String.format("play %d %.2f %.2f", soundId, left, rate));
			return ++streams;
		}

		@Implementation
		protected void setVolume(int streamId, float left, float right) {
			calls.add(String.format("setVolume %d %.2f", streamId, left));
		}

		@Implementation
		protected void stop(int streamId) {
			calls.add("stop " + streamId);
		}

		@Implementation
		protected boolean unload(int soundId) {
			calls.add("unload " + soundId);
			return true;
		}

		@Implementation
		protected void release() {
			calls.add("release");
		}

		/** The garbage collector's release of an earlier test's pool is no call of the code under test. */
		@Implementation
		protected void finalize() {
		}
	}

	@Before
	public void resetEngine() {
		StandInEngine.reset();
		RecordingSoundPool.calls.clear();
	}

	@Test
	public void engineCommandsCreatePlayAndDestroyInstruments() {
		Robolectric.buildActivity(MusePadActivity.class).setup();
		// Drops what setup logged, so the assertion below sees only the effects of the queued
		// commands.
		StandInEngine.takeLog();
		// Command words: command, instrument, voice (or number of voices), pitch.
		StandInEngine.pushCommand(0x01000400);
		StandInEngine.pushPrefix("samples/piano");
		StandInEngine.pushCommand(0x01010400);
		StandInEngine.pushPrefix("samples/none");
		// A sample whose name gives no pitch number counts as pitch 0.
		StandInEngine.pushCommand(0x01020100);
		StandInEngine.pushPrefix("samples/harp");
		// Command 3 on instrument 0, voice 1, pitch 0x40 (64): the piano's nearest lower sample is
		// piano-60, its second load, played at 2^(4/12) ≈ 1.26, as the first play call expects.
		StandInEngine.pushCommand(0x03000140);
		// Command 4 takes the volume queued just after it; pitch 0x30 (48) matches piano-48
		// exactly, so the rate is 1.00 and the left volume 0.50.
		StandInEngine.pushCommand(0x04000230);
		StandInEngine.pushVolume(0.5f);
		// Voice 1's stream was numbered 1 when the pitch-64 note started, so its new volume
		// arrives as setVolume 1 0.25.
		StandInEngine.pushCommand(0x05000100);
		StandInEngine.pushVolume(0.25f);
		// Voice 2 holds stream 2 from the second play, which is the stream stopped here.
		StandInEngine.pushCommand(0x06000200);
		// Names instrument 7, which was never created, and so adds no pool call.
		StandInEngine.pushCommand(0x03070140);
		// Destroys instrument 0: both piano samples are unloaded and its pool released, giving the
		// last three expected calls.
		StandInEngine.pushCommand(0x02000000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));

		assertEquals("notifyInstrumentCreated 0 1\nnotifyInstrumentCreated 1 0\nnotifyInstrumentCreated 2 1\n",
				StandInEngine.takeLog());
		assertEquals(List.of("release", "play 2 0.75 1.26", "play 1 0.50 1.00", "setVolume 1 0.25", "stop 2",
				"unload 1", "unload 2", "release"), RecordingSoundPool.calls);
	}

	@Test
	public void eachNotePlaysTheNearestLowerSampleWithinAnOctaveUp() {
		SampleInstrument piano = new SampleInstrument(RuntimeEnvironment.getApplication(), "samples/piano", 8);
		// With samples at 48 and 60, notes 48 and 60 play their own sample at 1.00. Note 59 plays
		// the first at 2^(11/12) ≈ 1.89, 72 the second at 2.00 and 47 the first at 2^(-1/12) ≈
		// 0.94. Notes 73 (about 2.12), 35 (about 0.47) and 200 fall outside 0.5 to 2.0 and make no
		// call.
		int[] notes = { 48, 59, 60, 72, 73, 47, 35, 200 };
		for (int voice = 0; voice < notes.length; voice++) {
			piano.play(voice, notes[voice], 1f);
		}
		// Below every sample the first one is slowed down; rates outside 0.5 to 2.0 are skipped.
		assertEquals(List.of("play 1 1.00 1.00", "play 1 1.00 1.89", "play 2 1.00 1.00", "play 2 1.00 2.00",
				"play 1 1.00 0.94"), RecordingSoundPool.calls);
	}
}
