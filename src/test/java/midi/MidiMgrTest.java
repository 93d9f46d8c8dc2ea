/*
 * Checks that MidiMgr plays a song file through MediaPlayer and reports the playback position to
 * the engine in seconds. Before each test the app is started and a small file is written to its
 * files folder. Robolectric's player is then told that this file alone lasts 100 ms, and fake
 * main-looper time drives the reports. The tests cover a full play, a stop after the first
 * interval and a path that cannot be opened.
 */
package midi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import core.Log;

import es.selbetia.musepad.MusePadActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import stubs.StandInEngine;

@RunWith(RobolectricTestRunner.class)
public class MidiMgrTest {

	private File song;

	@Before
	public void startApp() throws Exception {
		StandInEngine.reset();
		MusePadActivity activity = Robolectric.buildActivity(MusePadActivity.class).setup().get();
		song = new File(activity.getFilesDir(), "song.mid");
		// The four header bytes give the file content; how the player behaves comes from the media
		// info registered below.
		Files.write(song.toPath(), new byte[] { 'M', 'T', 'h', 'd' });
		// The host plays only this song, for 100 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(song)), new MediaInfo(100, 0));
		StandInEngine.takeLog();
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playReportsThePositionEvery40msAndAtCompletion() {
		MidiMgr.play(song.getPath());
		idle(1000);
		// Reports come at 0, 40 and 80 ms, then the 100 ms length at completion, and none after,
		// though the looper runs a full second.
		assertEquals("notifyPlayerPosition 0\nnotifyPlayerPosition 0.04\nnotifyPlayerPosition 0.08\n"
				+ "notifyPlayerPosition 0.1\n", StandInEngine.takeLog());
	}

	@Test
	public void stopEndsThePlaybackAndItsReports() {
		MidiMgr.play(song.getPath());
		idle(40);
		MidiMgr.stop();
		idle(1000);
		// Stopping at 40 ms leaves the reports at 0 and 0.04 and ends the periodic ones.
		assertEquals("notifyPlayerPosition 0\nnotifyPlayerPosition 0.04\n", StandInEngine.takeLog());
	}

	@Test
	public void aFileThatCannotBeOpenedOnlyLogsAWarning() {
		Log.enableLoggingWithTag("midi");
		MidiMgr.play(new File(song.getParent(), "missing.mid").getPath());
		idle(1000);
		// No position is reported for a file the player cannot open; only the logging switch
		// reached the engine.
		assertEquals("enableNativeLoggingWithTag midi\n", StandInEngine.takeLog());
		assertTrue(ShadowLog.getLogsForTag("midi").stream()
				.anyMatch(item -> item.msg.equals("Error creating MediaPlayer from Uri")));
	}
}
