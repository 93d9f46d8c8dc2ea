/*
 * Checks that sound effects queued in StandInEngine each play once through a MediaPlayer at the
 * shared volume, and that a name with no asset creates no player. Robolectric hooks record every
 * player made and every file descriptor given to one. They also give each source a length of 50
 * ms, so the player can be seen to end.
 */
package audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import es.selbetia.musepad.MusePadActivity;

import java.io.FileDescriptor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import stubs.StandInEngine;

@RunWith(RobolectricTestRunner.class)
public class SimpleSoundFXTest {

	@Test
	public void queuedEffectsPlayOnceAndMissingOnesAreSkipped() {
		StandInEngine.reset();
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Every source claims 50 ms with no preparation delay, so playback is over well within the
		// later 100 ms idle.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(50, 0));
		List<FileDescriptor> descriptors = new ArrayList<>();
		// Records each descriptor so its state can be checked once playback has started, and turns
		// it into a key the shadow player can look up.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			descriptors.add(fd);
			return "fd " + offset;
		});
		Robolectric.buildActivity(MusePadActivity.class).setup();
		// The static volume is set after setup; the tick started later is expected to use it for
		// its left channel.
		SimpleSoundFX.volume = 0.5f;

		StandInEngine.pushSoundEffect("missing");
		StandInEngine.pushSoundEffect("tick");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertEquals(1, players.size());
		ShadowMediaPlayer tick = shadowOf(players.get(0));
		assertEquals(State.STARTED, tick.getState());
		assertEquals(0.5f, tick.getLeftVolume(), 0f);
		// The player has its own copy, so the asset's descriptor is closed at once.
		assertFalse(descriptors.get(0).valid());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// END means the player was released after completing, and the unchanged count shows no new
		// player was made afterwards.
		assertEquals(State.END, tick.getState());
		assertEquals(1, players.size());
	}
}
