package extra.chan.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.drawable.ColorDrawable;

import extra.chan.lib.abstracts.ExLabel;
import extra.chan.lib.utils.Fun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibTest {
	@Test
	public void sampleConversionsAreInverseAndClampToSixteenBits() {
		short[] samples = { Short.MIN_VALUE, -1, 0, 1, 12345, Short.MAX_VALUE };
		assertArrayEquals(samples, Fun.doubleToShort(Fun.shortToDouble(samples)));
		assertArrayEquals(new short[] { Short.MAX_VALUE, Short.MIN_VALUE }, Fun.doubleToShort(new double[] { 1.5, -3 }));
	}

	private static int[] colours(ExLabel label) {
		return new int[] { label.getCurrentTextColor(), ((ColorDrawable) label.getBackground()).getColor() };
	}

	@Test
	public void labelStatesShowApartAndDisablingHoldsTheState() {
		ExLabel label = new ExLabel(RuntimeEnvironment.getApplication(), "Label");
		int[] off = colours(label);
		label.setOn(true);
		int[] on = colours(label);
		label.setEnable(false);
		int[] disabled = colours(label);
		assertNotEquals(off[1], on[1]);
		assertNotEquals(off[1], disabled[1]);
		assertNotEquals(on[1], disabled[1]);
		label.setOn(false);
		assertArrayEquals(disabled, colours(label));
		label.setEnable(true);
		assertArrayEquals(on, colours(label));

		label.setColor(0xff000000, 0xffffffff);
		label.setOn(false);
		assertArrayEquals(new int[] { 0xff000000, 0xffffffff }, colours(label));
	}
}
