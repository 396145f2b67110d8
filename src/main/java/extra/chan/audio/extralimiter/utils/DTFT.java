package extra.chan.audio.extralimiter.utils;

/**
 * The level, in dB, of a buffer of n samples at each of the 32 band centre frequencies (at 44.1
 * kHz): 20 log10 of the DTFT's magnitude there divided by n. Entry i belongs to band i.
 */
public class DTFT {
	private static final int SAMPLE_RATE = 44100;
	/**
	 * The 32 band centre frequencies, in Hz.
	 */
	public static final int[] FREQUENCIES = { 30, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 640,
			800, 950, 1100, 1300, 1600, 2000, 2400, 2900, 3400, 4000, 4800, 5800, 7000, 8400, 10000, 12800, 16000, 19000 };

	private final int n;
	private final float[][] cos;
	private final float[][] sin;

	public DTFT(int n) {
		this.n = n;
		cos = new float[FREQUENCIES.length][n];
		sin = new float[FREQUENCIES.length][n];
		for (int f = 0; f < FREQUENCIES.length; f++) {
			double w = 2 * Math.PI * FREQUENCIES[f] / SAMPLE_RATE;
			for (int k = 0; k < n; k++) {
				cos[f][k] = (float) Math.cos(w * k);
				sin[f][k] = (float) Math.sin(w * k);
			}
		}
	}

	public float[] transform(float[] samples) {
		float[] db = new float[FREQUENCIES.length];
		for (int f = 0; f < FREQUENCIES.length; f++) {
			double re = 0, im = 0;
			for (int k = 0; k < n; k++) {
				re += samples[k] * cos[f][k];
				im -= samples[k] * sin[f][k];
			}
			db[f] = (float) (20 * Math.log10(Math.sqrt(re * re + im * im) / n));
		}
		return db;
	}
}
