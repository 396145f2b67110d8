package extra.chan.audio.extralimiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import extra.chan.audio.extralimiter.screen.ScreenFileList;
import extra.chan.audio.extralimiter.utils.DatabaseManager;
import extra.chan.lib.abstracts.ExIconButton;
import extra.chan.lib.abstracts.FilePickerView;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

public class FileSourceTest extends AppTestBase {
	private static final String STORAGE = "android.permission.READ_EXTERNAL_STORAGE";

	private File song;

	@Before
	public void makeFolders() throws Exception {
		// the browser reopens at the last folder it showed; each test starts at external storage
		ReflectionHelpers.setStaticField(FilePickerView.class, "currentPath", "");
		File album = new File(Environment.getExternalStorageDirectory(), "music/album");
		song = copyAudio("tone-mono.mp3", album, "song.mp3");
		copyAudio("tone-mono.mp3", album, "cover.txt");
		copyAudio("tone-mono.mp3", Environment.getExternalStorageDirectory(), "notes.txt");
	}

	private IntentForResult selectFromFile(MainActivity activity) {
		click("btn_file");
		clickText(activity.getWindow().getDecorView(), "From file");
		return nextBrowser(activity);
	}

	/** The next file browser that the activity opened, or null; other started activities are skipped. */
	private static IntentForResult nextBrowser(Activity activity) {
		for (IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; )
			if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(ScreenFileList.class.getName()))
				return next;
		return null;
	}

	@Test
	public void fromFileAsksForStorageThenBrowsesAndPlaysTheChosenFile() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
		MainActivity activity = start();
		assertNull(selectFromFile(activity));
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(1003, request.requestCode);
		assertEquals(STORAGE, request.requestedPermissions[0]);
		// the user's denial opens no browser; the grant opens it
		activity.onRequestPermissionsResult(1003, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		assertNull(nextBrowser(activity));
		activity.onRequestPermissionsResult(1003, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		IntentForResult browse = nextBrowser(activity);
		assertEquals(1002, browse.requestCode);

		ScreenFileList list = Robolectric.buildActivity(ScreenFileList.class, browse.intent).setup().get();
		View screen = list.getWindow().getDecorView();
		assertTrue(shownTexts(screen).contains("music"));
		assertFalse(shownTexts(screen).contains("notes.txt"));
		clickText(screen, "music");
		clickText(screen, "album");
		List<String> texts = shownTexts(screen);
		assertTrue(texts.containsAll(List.of("../", "song.mp3")));
		assertFalse(texts.contains("cover.txt"));
		clickText(screen, "../");
		clickText(screen, "album");
		clickText(screen, "song.mp3");
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		Intent result = shadowOf(list).getResultIntent();
		assertEquals(song.getPath(), result.getStringExtra("path"));

		shadowOf(activity).receiveResult(browse.intent, Activity.RESULT_OK, result);
		idle();
		assertEquals(song.getPath(), player().getPath());
		assertTrue(player().isPlaying());
		TextView fileName = field(activity, "el_fileName");
		assertEquals("Playing  song.mp3", fileName.getText().toString());
		waitUntil("audio written", () -> written.size() > 0);
		DatabaseManager db = new DatabaseManager(activity);
		assertEquals(song.getPath(), db.getLastPlayPath());
		db.close();
	}

	@Test
	public void theBrowsersCrossLeavesTheSourceAsItWas() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		saveLastPath(song);
		MainActivity activity = start();
		FilterPlayer before = player();
		IntentForResult browse = selectFromFile(activity);
		ScreenFileList list = Robolectric.buildActivity(ScreenFileList.class, browse.intent).setup().get();
		findIcon(list.getWindow().getDecorView()).performClick();
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());

		shadowOf(activity).receiveResult(browse.intent, Activity.RESULT_CANCELED, shadowOf(list).getResultIntent());
		idle();
		assertSame(before, player());
		assertEquals(song.getPath(), player().getPath());
	}

	private static View findIcon(View view) {
		if (view instanceof ExIconButton)
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View icon = findIcon(((ViewGroup) view).getChildAt(i));
			if (icon != null)
				return icon;
		}
		return null;
	}
}
