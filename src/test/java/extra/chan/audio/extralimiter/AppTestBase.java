package extra.chan.audio.extralimiter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import extra.chan.audio.extralimiter.utils.DatabaseManager;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts MainActivity as the launcher does, records what reaches the AudioTrack, and ends the
 * activity (and so its player thread) after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/** Interleaved stereo samples written to the AudioTrack, in order. */
	protected final List<Short> written = Collections.synchronizedList(new ArrayList<>());
	protected ActivityController<MainActivity> controller;

	@Before
	public void recordAudioTrack() {
		// The source mode is static in FilterPlayer; each test starts from a fresh app's FILE.
		ReflectionHelpers.setStaticField(FilterPlayer.class, "mode", FilterPlayer.Mode.FILE);
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			ByteBuffer bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			List<Short> samples = new ArrayList<>();
			while (bytes.remaining() > 1)
				samples.add(bytes.getShort());
			written.addAll(samples);
		});
	}

	@After
	public void endActivity() throws InterruptedException {
		if (controller != null && !controller.get().isDestroyed())
			controller.pause().stop().destroy();
		// a file that ends as the activity goes starts one more player: end them all
		for (boolean alive = true; alive; ) {
			alive = false;
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (thread instanceof FilterPlayer) {
					((FilterPlayer) thread).end();
					thread.join();
					alive = true;
				}
		}
	}

	protected MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		// a player ended before its thread runs still plays, so let it run first
		FilterPlayer player = player();
		waitUntil("the player runs", () -> player.isRunning() || player.getState() == Thread.State.TERMINATED);
		return controller.get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds, failing after ten seconds. The condition is
	 * checked before each run, so what a player thread posts waits for the next one.
	 */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean())
				return;
			idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("timed out waiting: " + what);
	}

	protected static File copyAudio(String name, File dir, String as) throws Exception {
		dir.mkdirs();
		File file = new File(dir, as);
		try (InputStream in = AppTestBase.class.getResourceAsStream("/audio/" + name)) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	/** Saves the file as the last played one, as a play of it does. */
	protected static void saveLastPath(File file) {
		DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
		db.updateLastPlayPath(file.getPath());
		db.close();
	}

	protected void click(String viewField) {
		View view = field(controller.get(), viewField);
		view.performClick();
		idle();
	}

	/** Clicks the shown TextView below root whose text, newlines as spaces, is the given one. */
	protected static void clickText(View root, String text) {
		List<View> found = new ArrayList<>();
		root.findViewsWithText((ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found)
			if (view.isShown() && ((TextView) view).getText().toString().replace('\n', ' ').equals(text)) {
				view.performClick();
				idle();
				return;
			}
		fail("no view shows " + text);
	}

	protected FilterPlayer player() {
		return ReflectionHelpers.getField(controller.get(), "filterPlayer");
	}

	protected static <T> T field(Object owner, String name) {
		return ReflectionHelpers.getField(owner, name);
	}

	/** Root mean square of one channel of interleaved samples. */
	protected static double rms(List<Short> samples, int channel, int channels) {
		double sum = 0;
		int n = 0;
		for (int i = channel; i < samples.size(); i += channels, n++)
			sum += (double) samples.get(i) * samples.get(i);
		return Math.sqrt(sum / Math.max(n, 1));
	}

	/** The texts of the shown TextViews below the view, newlines as spaces. */
	protected static List<String> shownTexts(View view) {
		List<String> texts = new ArrayList<>();
		if (view.isShown() && view instanceof TextView)
			texts.add(((TextView) view).getText().toString().replace('\n', ' '));
		if (view.isShown() && view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}
}
