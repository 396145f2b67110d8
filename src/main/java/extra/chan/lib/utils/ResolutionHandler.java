package extra.chan.lib.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

/**
 * Screen measures shared by the widgets. renew reads the display; sizes are in px, the font sizes
 * are what setTextSize takes.
 */
public class ResolutionHandler {
	private static int viewPortW = 0;
	private static int viewPortH = 0;

	// width of a centred dialog box, four fifths of the shorter side
	public static int contentW = 0;

	public static float fontsize_default = 16;
	public static float fontsize_small = 12;
	public static float fontsize_mid = 22;

	public static Typeface defaultFont = Typeface.DEFAULT;
	public static Typeface iconFont = Typeface.DEFAULT;

	public static void renew(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		viewPortW = dm.widthPixels;
		viewPortH = dm.heightPixels;
		contentW = Math.min(viewPortW, viewPortH) * 4 / 5;
		iconFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
	}

	public static int getViewPortW() {
		return viewPortW;
	}

	public static int getViewPortH() {
		return viewPortH;
	}

	public static int getPaddingW() {
		return (int) getWByPercentage(0.02f);
	}

	public static int getPaddingH() {
		return (int) (viewPortH * 0.02f);
	}

	/**
	 * A share of the screen width: 0.1f gives a tenth of it.
	 */
	public static float getWByPercentage(float percentage) {
		return viewPortW * percentage;
	}
}
