/*
 * Exercises the shared library under Robolectric: the conversions between short and double
 * samples, ExLabel's colours across its on, off and disabled states, DatabaseManager's creation
 * hook failing and then succeeding on a second open, and a NetworkPingHandler scan without a port.
 * The scan test waits up to five seconds for the first host the scan reports.
 */
package extra.chan.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;

import extra.chan.lib.abstracts.ExLabel;
import extra.chan.lib.utils.DatabaseManager;
import extra.chan.lib.utils.Fun;
import extra.chan.lib.utils.NetworkPingHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibTest {
	@Test
	public void sampleConversionsAreInverseAndClampToSixteenBits() {
		short[] samples = { Short.MIN_VALUE, -1, 0, 1, 12345, Short.MAX_VALUE };
		// Converting to double and back must return every value, the two extremes included.
		assertArrayEquals(samples, Fun.doubleToShort(Fun.shortToDouble(samples)));
		// Out-of-range doubles clamp: 1.5 becomes Short.MAX_VALUE and −3 becomes Short.MIN_VALUE.
		assertArrayEquals(new short[] { Short.MAX_VALUE, Short.MIN_VALUE }, Fun.doubleToShort(new double[] { 1.5, -3 }));
	}

	/**
	 * Returns the text colour and the background colour; the cast fails unless the background is a
	 * ColorDrawable.
	 */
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
		// setOn(false) while disabled leaves the disabled colours as they were.
		assertArrayEquals(disabled, colours(label));
		label.setEnable(true);
		// After re-enabling, the label shows the on colours, so the setOn(false) made while
		// disabled did not take effect.
		assertArrayEquals(on, colours(label));

		// The new pair is text black on white, which shows once the label is off.
		label.setColor(0xff000000, 0xffffffff);
		label.setOn(false);
		assertArrayEquals(new int[] { 0xff000000, 0xffffffff }, colours(label));
	}

	@Test
	public void aFailedTableHookLeavesTheDatabaseToBeCreatedOnTheNextOpen() {
		Context context = RuntimeEnvironment.getApplication();
		// A one-element array lets the local class read a flag that the test changes later.
		boolean[] broken = { true };
		class ItemDatabase extends DatabaseManager {
			ItemDatabase() {
				super(context, "items.db");
			}

			@Override
			protected void onCreateDB() {
				// The truncated statement is invalid SQL, so the first construction fails inside
				// the hook.
				database.execSQL(broken[0] ? "create table Item (" : "create table Item (name VARCHAR(100))");
			}
		}
		assertThrows(RuntimeException.class, ItemDatabase::new);
		broken[0] = false;
		// The second open must run the hook again; the sqlite_master query then finds the Item
		// table exactly once.
		ItemDatabase db = new ItemDatabase();
		try (Cursor tables = db.getReadableDatabase().rawQuery("select name from sqlite_master where name = ?", new String[] { "Item" })) {
			assertEquals(1, tables.getCount());
		}
		db.close();
	}

	@Test
	public void aScanWithoutAPortFindsTheHostsWithoutConnecting() throws Exception {
		List<JSONObject> found = Collections.synchronizedList(new ArrayList<>());
		// The array lets the listener reach the handler it is passed to, so onFound can stop the
		// scan after the first host.
		NetworkPingHandler[] scan = new NetworkPingHandler[1];
		scan[0] = new NetworkPingHandler(RuntimeEnvironment.getApplication(), new JSONObject().put("ip", "127.0.0.1"),
				new NetworkPingHandler.NetworkPingListener() {
					@Override
					public void onFound(JSONObject json) {
						found.add(json);
						scan[0].stop();
					}

					@Override
					public void onComplete() {
					}

					@Override
					public void onError(int err_code) {
					}
				});
		scan[0].testLocalNetworkIp(scan[0].getIp().get(0));
		// each host is probed on its own thread
		for (long end = System.currentTimeMillis() + 5000; found.isEmpty() && System.currentTimeMillis() < end; )
			Thread.sleep(10);
		assertFalse(found.isEmpty());
		assertTrue(found.get(0).getString("ip").startsWith("127.0.0."));
		// No port was given, so the reported host carries no "port" key.
		assertFalse(found.get(0).has("port"));
	}
}
