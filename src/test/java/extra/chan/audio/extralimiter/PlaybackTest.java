package extra.chan.audio.extralimiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlaybackTest extends AppTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Plays the file once through MainActivity; returns the second half of what was written. */
	private List<Short> playOnce(String name) throws Exception {
		if (controller != null)
			controller.pause().stop().destroy();
		written.clear();
		saveLastPath(copyAudio(name, tmp.getRoot(), name));
		start();
		// No Loop, so the file plays once
		click("btn_loop");
		click("btn_loop");
		click("btn_play");
		FilterPlayer player = player();
		waitUntil("the file ends", () -> player.getState() == Thread.State.TERMINATED);
		assertTrue(written.size() > 44100);
		return written.subList(written.size() / 4 * 2, written.size());
	}

	@Test
	public void stereoAndMonoMp3PlayThroughTheLimiter() throws Exception {
		// left: a 500 Hz tone at half of full scale (RMS 11585), far above its band's limit;
		// right: a 4 kHz tone at RMS 70, below its band's limit
		List<Short> stereo = playOnce("tone-stereo.mp3");
		// the loud tone is pulled down; the quiet one passes the bandpass sum at almost 0 dB
		assertTrue(rms(stereo, 0, 2) < 0.45 * 11585);
		assertTrue(rms(stereo, 1, 2) > 0.6 * 70);

		List<Short> mono = playOnce("tone-mono.mp3");
		assertTrue(rms(mono, 0, 2) < 0.45 * 11585);
		assertEquals(rms(mono, 0, 2), rms(mono, 1, 2), 0);
	}

	@Test
	public void aLastFileThatIsGoneEndsItsPlayer() throws Exception {
		File song = copyAudio("tone-mono.mp3", tmp.getRoot(), "song.mp3");
		saveLastPath(song);
		song.delete();
		start();
		FilterPlayer player = player();
		waitUntil("the player ends", () -> player.getState() == Thread.State.TERMINATED);
		// so that play builds a new player
		assertFalse(player.isRunning());
	}
}
