/*
 * Checks the band-pass filter and the DTFT band reader against pure sine tones at 44.1 kHz, by
 * measured amplitude and by decibel level.
 */
package extra.chan.audio.extralimiter.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FilterRulesTest {
	/** The steady peak of the filter's answer to a unit tone. */
	private static double answer(BiQuadraticBandPassFilter filter, double frequency) {
		double peak = 0;
		for (int i = 0; i < 44100; i++) {
			double y = filter.filter(Math.sin(2 * Math.PI * frequency * i / 44100));
			// The first 22050 outputs are skipped so that the filter's start-up transient does not
			// count toward the peak.
			if (i > 22050)
				peak = Math.max(peak, Math.abs(y));
		}
		return peak;
	}

	@Test
	public void bandpassPassesItsCentreCutsFarAndScalesByItsGain() {
		assertEquals(1, answer(new BiQuadraticBandPassFilter(1000, 44100, 4.36, 0), 1000), 0.01);
		assertTrue(answer(new BiQuadraticBandPassFilter(1000, 44100, 4.36, 0), 100) < 0.05);
		assertTrue(answer(new BiQuadraticBandPassFilter(1000, 44100, 4.36, 0), 10000) < 0.05);
		// A gain of −6.0206 dB is 20·log10(0.5), so the centre-frequency answer halves from 1 to
		// 0.5.
		assertEquals(0.5, answer(new BiQuadraticBandPassFilter(1000, 44100, 4.36, -6.0206), 1000), 0.01);
	}

	@Test
	public void dtftReadsAToneAtItsBandInDecibels() {
		float[] samples = new float[1152];
		for (int k = 0; k < samples.length; k++)
			samples[k] = (float) (0.25 * Math.sin(2 * Math.PI * 1100 * k / 44100));
		float[] level = new DTFT(samples.length).transform(samples);
		// The transform reports one level per band, 32 in all.
		assertEquals(32, level.length);
		// band 16 is 1.1 kHz: amplitude 0.25 reads 20 log10(0.25 / 2)
		assertEquals(-18.06, level[16], 0.5);
		assertTrue(level[0] < -45 && level[31] < -45);
	}
}
