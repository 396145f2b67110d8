/*
 * Drives MainActivity under Robolectric through AppTestBase's helpers to check the "From Mic"
 * source. Without the RECORD_AUDIO grant, picking it leaves the player in FILE mode and the button
 * label unchanged. With the grant, a loud tone is written to the file the player reads as its mic,
 * and the test waits until the speaker file holds as many bytes. It then checks that the second
 * half of that output is pulled well below the input level. The order matters: the input is
 * written, the old output deleted and the permission granted before the activity starts.
 */
package extra.chan.audio.extralimiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MicTest extends AppTestBase {
	// the native stand-in's files, named by the build's test environment
	private final File micIn = new File(System.getenv("EXTRA_OPENSL_MIC"));
	private final File speakerOut = new File(System.getenv("EXTRA_OPENSL_SPEAKER"));

	/**
	 * Opens the source chooser with btn_file, then clicks the view in the activity's decor view
	 * whose text is "From Mic".
	 */
	private void selectMic(MainActivity activity) {
		click("btn_file");
		clickText(activity.getWindow().getDecorView(), "From Mic");
	}

	@Test
	public void withoutRecordAudioFromMicChangesNothing() {
		MainActivity activity = start();
		selectMic(activity);
		// No permission was granted here, so the mic choice must not take effect: the mode stays
		// FILE and btn_file keeps its default label.
		assertEquals(FilterPlayer.Mode.FILE, player().getMode());
		assertEquals("Select\nSource", ((TextView) field(activity, "btn_file")).getText().toString());
	}

	@Test
	public void fromMicLimitsAndFiltersTheMicIntoTheSpeaker() throws Exception {
		// one second of a 500 Hz tone at half of full scale (RMS 11585), far above its band's limit
		ByteBuffer pcm = ByteBuffer.allocate(44100 * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 44100; i++)
			pcm.putShort((short) (16384 * Math.sin(2 * Math.PI * 500 * i / 44100)));
		Files.write(micIn.toPath(), pcm.array());
		// Without this, a speaker file left from an earlier run that already holds 88200 bytes
		// would end the wait at once.
		speakerOut.delete();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

		MainActivity activity = start();
		selectMic(activity);
		assertEquals(FilterPlayer.Mode.MIC, player().getMode());
		assertEquals("Mic", ((TextView) field(activity, "btn_file")).getText().toString());
		assertEquals(View.GONE, ((View) field(activity, "el_fileName")).getVisibility());
		waitUntil("the mic played", () -> speakerOut.length() == 44100 * 2);

		ByteBuffer out = ByteBuffer.wrap(Files.readAllBytes(speakerOut.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		List<Short> samples = new ArrayList<>();
		while (out.hasRemaining())
			samples.add(out.getShort());
		// Only samples 22050 to 44099, the last half second, are measured; the bound is 0.45 ×
		// 11585 ≈ 5213.
		assertTrue(rms(samples.subList(22050, 44100), 0, 1) < 0.45 * 11585);

		// loop modes are for files only
		click("btn_loop");
		assertEquals("Loop\nOne", ((TextView) field(activity, "btn_loop")).getText().toString());
	}
}
