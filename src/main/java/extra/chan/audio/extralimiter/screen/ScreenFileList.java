package extra.chan.audio.extralimiter.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import extra.chan.lib.abstracts.FilePickerView;
import extra.chan.lib.utils.ResolutionHandler;

/**
 * The file browser: a chosen file returns RESULT_OK with its path in the extra "path"; the cross
 * and Back return without one.
 */
public class ScreenFileList extends Activity {

	/**
	 * The extensions FilterPlayer plays.
	 */
	public static String[] supportedFileArr = { ".mp3" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ResolutionHandler.renew(this);

		FilePickerView picker = new FilePickerView(this, "Select file", new FilePickerView.Listener() {
			@Override
			public void onCancel() {
				finish();
			}

			@Override
			public void onFileSelect(String path) {
				setResult(RESULT_OK, new Intent().putExtra("path", path));
				finish();
			}
		});
		picker.setSupportedFile(supportedFileArr);
		setContentView(picker);
	}
}
