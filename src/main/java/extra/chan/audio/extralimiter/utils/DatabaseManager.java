package extra.chan.audio.extralimiter.utils;

import android.content.Context;

import org.json.JSONObject;

/**
 * The app's settings: the equalizer (band count and comma-joined gains) and the last played
 * path, kept in the library's Setting table.
 */
public class DatabaseManager extends extra.chan.lib.utils.DatabaseManager {
	private static final String EQ_BAND = "eq_band";
	private static final String EQ_VALUE = "eq_value";
	private static final String LAST_PLAY_PATH = "last_play_path";

	public DatabaseManager(Context context) {
		super(context, "extralimiter.db");
	}

	/**
	 * band and value as updateEQ saved them, or null while nothing is saved.
	 */
	public JSONObject getEQ() throws Exception {
		JSONObject setting = selectSetting(new String[] { EQ_BAND, EQ_VALUE });
		if (!setting.has(EQ_BAND) || !setting.has(EQ_VALUE))
			return null;
		JSONObject eq = new JSONObject();
		eq.put("band", setting.getInt(EQ_BAND));
		eq.put("value", setting.getString(EQ_VALUE));
		return eq;
	}

	public void updateEQ(int band, String values) {
		putSetting(EQ_BAND, String.valueOf(band));
		putSetting(EQ_VALUE, values);
	}

	public String getLastPlayPath() {
		return selectSettingWithDefault(LAST_PLAY_PATH, "");
	}

	public void updateLastPlayPath(String path) {
		putSetting(LAST_PLAY_PATH, path);
	}

	private void putSetting(String name, String value) {
		database.execSQL("delete from Setting where name=?", new Object[] { name });
		database.execSQL("insert into Setting (name,value) values (?,?)", new Object[] { name, value });
	}
}
