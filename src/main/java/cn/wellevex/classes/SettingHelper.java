/*
 * Wraps a single private preferences file named "setting" in which every value is a string. Writes
 * go through apply(), which updates the in-memory copy at once and saves to disk in the
 * background.
 */
package cn.wellevex.classes;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the app's settings as text in SharedPreferences. A key that was never stored reads as "".
 */
public class SettingHelper {
    private SharedPreferences preferences;

    public SettingHelper(Context context) {
        preferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    public String GetSetting(String key) {
        return preferences.getString(key, "");
    }

    public void PutSetting(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
