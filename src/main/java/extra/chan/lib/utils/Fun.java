package extra.chan.lib.utils;

import android.view.View;
import android.widget.TextView;

/**
 * Small helpers shared by the widgets, the player and the database.
 */
public class Fun {
	/**
	 * The width the view needs for its text and padding, widest line of a multi-line text.
	 */
	public static int getTextViewWidth(TextView tv) {
		tv.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		return tv.getMeasuredWidth();
	}

	/**
	 * 16-bit samples to doubles in -1..1.
	 */
	public static double[] shortToDouble(short[] in) {
		double[] out = new double[in.length];
		for (int i = 0; i < in.length; i++)
			out[i] = in[i] / 32768d;
		return out;
	}

	/**
	 * The inverse of shortToDouble; values past -1..1 are clamped to the 16-bit range, not
	 * wrapped.
	 */
	public static short[] doubleToShort(double[] in) {
		short[] out = new short[in.length];
		for (int i = 0; i < in.length; i++) {
			long v = Math.round(in[i] * 32768d);
			out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
		}
		return out;
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02X", b & 0xFF));
		return sb.toString();
	}
}
