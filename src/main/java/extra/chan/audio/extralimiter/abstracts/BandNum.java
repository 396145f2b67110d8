/*
 * Holds the three band counts the equalizer view can switch between.
 */
package extra.chan.audio.extralimiter.abstracts;

public class BandNum {
	public static int BAND_10 = 10;
	public static int BAND_16 = 16;
	public static int BAND_32 = 32;
}
