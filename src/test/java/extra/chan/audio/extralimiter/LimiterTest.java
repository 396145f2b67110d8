package extra.chan.audio.extralimiter;

import static org.junit.Assert.assertEquals;

import extra.chan.audio.extralimiter.utils.BiQuadraticBandPassFilter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The limiter's rules, one update per frame: attack, hold, release and recovery, per channel.
 */
@RunWith(RobolectricTestRunner.class)
public class LimiterTest {
	private final FilterPlayer player = new FilterPlayer(32, FilterPlayer.Mode.FILE, "", null);

	/** One update of the channel with band 12 at the level and every other band silent. */
	private double update(int channel, float band12Level) {
		float[] level = new float[32];
		Arrays.fill(level, -120);
		level[12] = band12Level;
		ReflectionHelpers.setField(player, "dtft_output" + channel, level);
		ReflectionHelpers.callInstanceMethod(player, "updateFilter" + channel);
		double[] gains = ReflectionHelpers.getField(player, channel == 1 ? "finalFilterGainArr" : "finalFilterGain2Arr");
		assertEquals(0, gains[11], 0);
		return gains[12];
	}

	private void endHold(int channel) {
		long[] hold = ReflectionHelpers.getField(player, channel == 1 ? "limiterReleaseTimeArr" : "limiterReleaseTime2Arr");
		hold[12] -= 800;
	}

	@Test
	public void aLoudBandIsPulledDownThenReleasedAfterItsHold() {
		// limit -50 dB; a level of -18 dB aims at -50 + 10 tanh(16) + 18 = -22 dB
		player.setGain(12, 0);
		assertEquals(-10, update(1, -18), 0.01);
		assertEquals(-20, update(1, -18), 0.01);
		assertEquals(-22, update(1, -18), 0.01);
		BiQuadraticBandPassFilter[] filters = ReflectionHelpers.getField(player, "bFilterArr");
		assertEquals(-28, filters[12].getGain(), 0.01);

		// above the limit but quieter: held for 700 ms, then a slow rise
		assertEquals(-22, update(1, -40), 0.01);
		endHold(1);
		assertEquals(-21.95, update(1, -40), 0.01);
		// below the limit: 1 dB a frame, up to 0
		assertEquals(-20.95, update(1, -60), 0.01);

		// the second channel keeps its own state and releases as slowly
		for (int i = 0; i < 3; i++)
			update(2, -18);
		endHold(2);
		assertEquals(-21.95, update(2, -40), 0.01);
	}
}
