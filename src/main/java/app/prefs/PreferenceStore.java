package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings file that AppSettings reads and writes. It is not the default shared preferences:
 * the settings screens use those as a mirror and clear them when they close. Each put is applied
 * at once; clear, which AppSettings.resetPreferences calls after a group of setters, and commit
 * write the settings to disk before they return.
 */
public class PreferenceStore {

	private final SharedPreferences prefs;

	public PreferenceStore(Context context) {
		this.prefs = context.getSharedPreferences(context.getPackageName() + "_ajustes", Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	public long getLong(String key, long defValue) {
		return prefs.getLong(key, defValue);
	}

	public void putString(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	public void putBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	public void putInt(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	public void putLong(String key, long value) {
		prefs.edit().putLong(key, value).apply();
	}

	public void clear() {
		prefs.edit().commit();
	}

	public boolean commit() {
		return prefs.edit().commit();
	}
}
