/*
 * Shows a scrollable listing of one folder and lets the user move into folders, go up to the
 * parent, or pick a file whose name ends with a supported extension. Each move rebuilds the whole
 * list through genLayout. genLayout stores the folder's entries in a static array and tags each
 * row with its index there, so the click handlers look up the entry by that tag. Path, title,
 * filters and listing are static and shared by every instance, so a new picker reopens the last
 * folder with the last filters. Cancel and file choice go to the Listener.
 */
package extra.chan.lib.abstracts;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import extra.chan.lib.utils.Theme;

import java.io.File;
import java.util.Locale;

/**
 * extend from scrollview to pick file
 * 
 */
public class FilePickerView extends ScrollView {
	/**
	 * Empty until the first picker is built, which then starts at the external storage root.
	 */
	private static String				currentPath						= "";
	private static String				title							= "";
	private static String[]				supportedFileArr				= new String[0];
	/**
	 * Entries of the folder last listed. Row tags index into this array, and they stay matched
	 * because all rows are rebuilt whenever it is replaced.
	 */
	private static File[]				fList;
	private LinearLayout				layout;
	private Context						context;
	private Listener					listener;

	private OnClickListener				onClick_file					= new OnClickListener() {
																			@Override
																			public void onClick(View v) {
																				try {
																					int i = (Integer) v.getTag();
																					// Tags are indexes into fList; an index outside its
																					// range is ignored.
																					if (i >= 0 && i < fList.length)
																						listener.onFileSelect(fList[i].getAbsolutePath());
																				} catch (Exception e) {
																					e.printStackTrace();
																				}
																			}
																		};

	private OnClickListener				onClick_parentBtn				= new OnClickListener() {
																			@Override
																			public void onClick(View v) {
																				File fCurrentPath = new File(currentPath);
																				// Goes up only when a parent exists and is readable,
																				// the same test genLayout uses to decide whether to
																				// show the "../" row.
																				if (fCurrentPath.getParentFile() != null && fCurrentPath.getParentFile().canRead()) {
																					currentPath = fCurrentPath.getParentFile().getAbsolutePath();
																					genLayout(currentPath);
																				}
																			}
																		};

	private OnClickListener				onClick_dir						= new OnClickListener() {
																	@Override
																	public void onClick(View v) {
																		try {
																			int i = (Integer) v.getTag();
																			if (i >= 0 && i < fList.length) {
																				// The chosen folder becomes the shared current path,
																				// so later pickers open there too.
																				currentPath = fList[i].getAbsolutePath();
																				genLayout(currentPath);
																			}
																		} catch (Exception e) {
																			e.printStackTrace();
																		}catch(Error e){
																			e.printStackTrace();
																		}
																	}
																};

	public FilePickerView(Context context, String title, Listener listener) {
		super(context);
		this.context = context;
		FilePickerView.title = title;
		this.listener = listener;
		if (currentPath.contentEquals(""))
			currentPath = Environment.getExternalStorageDirectory().getPath()+"/";
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layout = new LinearLayout(this.context);
		layout.setOrientation(LinearLayout.VERTICAL);
		addView(layout, lp);
		genLayout(currentPath);
	}

	/**
	 * generate list based on specific path
	 */
	private void genLayout(String path) {
		try {
			// Every rebuild starts from an empty layout and recreates the title and path label.
			layout.removeAllViews();
			ExTitle title = new ExTitle(context, FilePickerView.title, ExIconButton.BTN_CROSS, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onCancel();
				}
			}, 0, null);
			layout.addView(title);
			ExLabel currentPathLabel = new ExLabel(context, "Location: " + path);
			currentPathLabel.setColor(Color.WHITE, 0xFF555555);
			currentPathLabel.setSingleLine();
			// Ellipsizing at the start keeps the end of a long path, the innermost folders,
			// visible.
			currentPathLabel.setEllipsize(TextUtils.TruncateAt.START);
			layout.addView(currentPathLabel);
			File fCurrentPath = new File(path);
			if (fCurrentPath.getParentFile() != null && fCurrentPath.getParentFile().canRead()) {
				ExLabel label = new ExLabel(context, "../");
				label.setColor(0xFF454545, Theme.listItemBgColor);
				label.setOnClickListener(onClick_parentBtn);
				layout.addView(label);
				ExLine line = new ExLine(context);
				layout.addView(line);
			}
			File f = new File(path);
			if (f.canRead()) {
				fList = f.listFiles();
				for (int i = 0; i < fList.length; i++) {
					// Names starting with a dot, empty names and unreadable entries get no row,
					// but i still counts them, so tags match positions in fList rather than row
					// order.
					if (!fList[i].getName().startsWith(".") && !fList[i].getName().contentEquals("") && fList[i].canRead())
						if (fList[i].isDirectory()) {
							ExLabel label = new ExLabel(context, fList[i].getName());
							label.setColor(0xFF454545, Theme.listItemBgColor);
							label.setTag(i);
							label.setOnClickListener(onClick_dir);
							layout.addView(label);
							ExLine line = new ExLine(context);
							layout.addView(line);
						} else if (fList[i].isFile() && isSupportedFile(fList[i].getName())) {
							ExLabel label = new ExLabel(context, fList[i].getName());
							label.setColor(0xFF454545, Theme.listItemBgColor);
							label.setTag(i);
							label.setOnClickListener(onClick_file);
							layout.addView(label);
							ExLine line = new ExLine(context);
							layout.addView(line);
						}
				}
			}
		} catch (Exception e) {
			// Any exception or error while listing is printed, and the rows added so far stay on
			// screen.
			e.printStackTrace();
		}catch(Error e){
			e.printStackTrace();
		}
	}

	/**
	 * setup which file types is supported, and list the current folder again with them
	 */
	public void setSupportedFile(String[] fileArr) {
		// Keeps and changes the caller's array in place: each entry is lowercased and given a
		// leading dot, so "PDF" becomes ".pdf".
		FilePickerView.supportedFileArr = fileArr;
		for (int i = 0; i < supportedFileArr.length; i++) {
			supportedFileArr[i] = supportedFileArr[i].toLowerCase(Locale.ENGLISH);
			if (!supportedFileArr[i].startsWith("."))
				supportedFileArr[i] = "." + supportedFileArr[i];
		}
		genLayout(currentPath);
	}

	/**
	 * check file is supported
	 */
	private boolean isSupportedFile(String name) {
		// An empty filter accepts every file.
		if (supportedFileArr.length == 0)
			return true;
		// Matching ignores case: "Report.PDF" becomes "report.pdf", which ends with ".pdf".
		name = name.toLowerCase(Locale.ENGLISH);
		for (int i = 0; i < supportedFileArr.length; i++) {
			if (name.endsWith(supportedFileArr[i]))
				return true;
		}
		return false;
	}

	public interface Listener {
		/**
		 * call when user press cross
		 */
		public void onCancel();

		/**
		 * call when user choose a file
		 */
		public void onFileSelect(String path);
	}
}
