package extra.chan.audio.extralimiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;

import extra.chan.audio.extralimiter.abstracts.BandView;
import extra.chan.audio.extralimiter.abstracts.EqualizerView;
import extra.chan.audio.extralimiter.utils.DatabaseManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private EqualizerView lower() {
		return field(controller.get(), "eqv");
	}

	private EqualizerView upper() {
		return field(controller.get(), "eqv2");
	}

	/** Drags the view's handle of the band to where pos draws it, 0 the top and 1 the bottom. */
	private static void drag(EqualizerView view, int band, float pos) {
		View touch = field(view, "v_touch");
		int bandW = field(view, "bandW");
		Object handles = field(view, "hv");
		int paddingH = field(handles, "paddingH"), barH = field(handles, "barH");
		touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (band + 0.5f) * bandW, paddingH + pos * barH, 0));
		idle();
	}

	private static BandView.BarView bar(EqualizerView view, int band) {
		BandView[] bands = field(view, "bandViewArr");
		return (BandView.BarView) bands[band].getChildAt(0);
	}

	private double[] limits() {
		return field(player(), "filterGainArr");
	}

	@Test
	public void startShowsBothHalvesTheMenuAndTheAdPlace() throws Exception {
		MainActivity activity = start();
		// 16 band names after the scale (-60 ... -110, dB)
		List<String> lowerTexts = shownTexts(lower());
		assertEquals(List.of("-60", "-70", "-80", "-90", "-100", "-110", "dB", "30"), lowerTexts.subList(0, 8));
		assertEquals(7 + 16, lowerTexts.size());
		assertEquals("950", lowerTexts.get(22));
		List<String> upperTexts = shownTexts(upper());
		assertEquals(List.of("1.1k", "19k"), List.of(upperTexts.get(7), upperTexts.get(22)));
		assertTrue(shownTexts(activity.getWindow().getDecorView()).containsAll(List.of("Select Source", "Band", "Loop One")));

		View ad = field(activity, "adView");
		assertEquals(AdSize.BANNER.getHeightInPixels(activity), ad.getHeight());
		assertEquals(ad.getHeight(), ((FrameLayout.LayoutParams) lower().getLayoutParams()).topMargin);
		DatabaseManager db = new DatabaseManager(activity);
		assertNull(db.getEQ());
		assertEquals("", db.getLastPlayPath());
		db.close();
		assertFalse(player().isPlaying());
	}

	@Test
	public void handlesSetLimitsOnBothViewsAndAreRestoredWithTheLastFile() throws Exception {
		saveLastPath(copyAudio("tone-mono.mp3", tmp.getRoot(), "song.mp3"));
		start();
		drag(lower(), 2, 0.25f);
		drag(upper(), 3, 1f);
		// top -50 dB, bottom -120 dB
		assertEquals(-67.5, limits()[2], 0.5);
		assertEquals(-120, limits()[16 + 3], 0.5);

		controller.pause().stop().destroy();
		MainActivity activity = start();
		assertEquals(-67.5, limits()[2], 0.5);
		assertEquals(-120, limits()[16 + 3], 0.5);
		float[] lowerHandles = field(field(lower(), "hv"), "valueArr");
		assertEquals(0.25f, lowerHandles[2], 0.01f);
		TextView fileName = field(activity, "el_fileName");
		assertEquals(View.VISIBLE, fileName.getVisibility());
		assertEquals("Playing  song.mp3", fileName.getText().toString());
		assertFalse(player().isPlaying());

		// the upper view of 10 bands holds bands 5 to 9
		click("btn_band");
		drag(upper(), 1, 1f);
		assertEquals(-120, limits()[5 + 1], 0.5);
	}

	@Test
	public void playButtonTogglesAndAsksForASourceWithoutOne() throws Exception {
		start();
		click("btn_play");
		assertEquals("Please select source", ShadowToast.getTextOfLatestToast());
		assertFalse(player().isPlaying());
		controller.pause().stop().destroy();

		saveLastPath(copyAudio("tone-mono.mp3", tmp.getRoot(), "song.mp3"));
		start();
		click("btn_play");
		assertTrue(player().isPlaying());
		click("btn_play");
		assertFalse(player().isPlaying());
	}

	@Test
	public void loopButtonCyclesAndEachModeActsAtTheEndOfAFile() throws Exception {
		File folder = tmp.newFolder("album");
		File a = copyAudio("tone-mono.mp3", folder, "a.mp3");
		File b = copyAudio("tone-mono.mp3", folder, "b.MP3");
		copyAudio("tone-mono.mp3", folder, "notes.txt");
		saveLastPath(a);
		MainActivity activity = start();
		TextView loop = field(activity, "btn_loop");
		assertEquals("Loop\nOne", loop.getText().toString());
		click("btn_play");
		assertEquals(List.of(a.getPath(), a.getPath()), nextPlayers(2));

		click("btn_loop");
		assertEquals("Loop\nFolder", loop.getText().toString());
		// the folder's other supported file, then the wrap to the first
		assertEquals(List.of(b.getPath(), a.getPath()), nextPlayers(2));

		click("btn_loop");
		assertEquals("No Loop", loop.getText().toString());
		FilterPlayer last = player();
		waitUntil("the player ends", () -> last.getState() == Thread.State.TERMINATED);
		idle();
		assertSame(last, player());

		click("btn_loop");
		assertEquals("Loop\nOne", loop.getText().toString());
	}

	/** The paths of the next players that the activity makes. */
	private List<String> nextPlayers(int count) {
		List<String> paths = new ArrayList<>();
		FilterPlayer[] current = { player() };
		waitUntil(count + " players", () -> {
			if (player() != current[0]) {
				current[0] = player();
				paths.add(current[0].getPath());
			}
			return paths.size() == count;
		});
		return paths;
	}

	@Test
	public void bandButtonCyclesTheCountAndResetsAndSavesTheGains() throws Exception {
		MainActivity activity = start();
		drag(lower(), 2, 1f);
		int[] counts = { 10, 16, 32 };
		String[] firstLower = { "32", "20", "30" };
		for (int c = 0; c < counts.length; c++) {
			click("btn_band");
			int n = counts[c];
			assertEquals(n, player().getBandNum());
			List<String> texts = shownTexts(lower());
			assertEquals(7 + n / 2, texts.size());
			assertEquals(firstLower[c], texts.get(7));
			assertEquals(-50, limits()[2], 0.01);
			DatabaseManager db = new DatabaseManager(activity);
			JSONObject eq = db.getEQ();
			db.close();
			assertEquals(n, eq.getInt("band"));
			String[] values = eq.getString("value").split(",");
			assertEquals(n, values.length);
			for (String v : values)
				assertEquals(0, Double.parseDouble(v), 0);
		}
	}

	@Test
	public void metersShowEachChannelsGainReductionOnBothViews() throws Exception {
		// left: a loud 500 Hz tone (band 12 of 32); right: a quiet 4 kHz tone
		saveLastPath(copyAudio("tone-stereo.mp3", tmp.getRoot(), "tone.mp3"));
		start();
		click("btn_play");
		waitUntil("lower meter of band 12", () -> bar(lower(), 12).lv > 0.1);
		assertEquals(0, bar(lower(), 12).lv2, 0.01);

		// with 16 bands, band 12 is the upper view's fifth
		click("btn_band");
		click("btn_band");
		waitUntil("upper meter of band 12", () -> bar(upper(), 4).lv > 0.1);
	}

	@Test
	public void recordAudioDeniedAtStartClosesTheApp() {
		MainActivity activity = start();
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(1001, request.requestCode);
		assertEquals(List.of(Manifest.permission.RECORD_AUDIO), List.of(request.requestedPermissions));
		activity.onRequestPermissionsResult(1001, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		assertFalse(activity.isFinishing());
		activity.onRequestPermissionsResult(1001, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingTheScreenPausesAndTheWakeLockIsHeldOnlyWhileResumed() throws Exception {
		saveLastPath(copyAudio("tone-mono.mp3", tmp.getRoot(), "song.mp3"));
		start();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		click("btn_play");
		assertTrue(player().isPlaying());
		controller.pause();
		assertFalse(player().isPlaying());
		assertFalse(lock.isHeld());
		controller.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
