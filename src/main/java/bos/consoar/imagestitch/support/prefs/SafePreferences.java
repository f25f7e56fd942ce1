/*
 * Wraps SharedPreferences so that a typed read does not fail when the stored value has another
 * type. The read falls back to the given default and deletes the offending key, so later reads
 * return the default without the exception.
 */
package bos.consoar.imagestitch.support.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class SafePreferences {
    private final SharedPreferences preferences;

    private SafePreferences(SharedPreferences prefs) {
        preferences = prefs;
    }

    public SharedPreferences.Editor openEditor() {
        return preferences.edit();
    }

    /**
     * If the key holds another type, say the String "true", getBoolean throws ClassCastException;
     * the key is then removed and the default returned. The other readers follow the same pattern.
     */
    public boolean readBoolean(String key, boolean defaultValue) {
        boolean result = defaultValue;
        try {
            result = preferences.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            // apply updates the in-memory map at once and writes to disk in the background.
            preferences.edit().remove(key).apply();
        }
        return result;
    }

    public float readFloat(String key, float defaultValue) {
        float result = defaultValue;
        try {
            result = preferences.getFloat(key, defaultValue);
        } catch (ClassCastException e) {
            preferences.edit().remove(key).apply();
        }
        return result;
    }

    public int readInt(String key, int defaultValue) {
        int result = defaultValue;
        try {
            result = preferences.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            preferences.edit().remove(key).apply();
        }
        return result;
    }

    public String readString(String key, String defaultValue) {
        String result = defaultValue;
        try {
            result = preferences.getString(key, defaultValue);
        } catch (ClassCastException e) {
            preferences.edit().remove(key).apply();
        }
        return result;
    }

    public static SafePreferences open(Context context, String prefsName, int prefsMode) {
        SharedPreferences sp = context.getSharedPreferences(prefsName, prefsMode);
        // Returns null rather than a wrapper when no preferences object is obtained.
        if (sp == null) {
            return null;
        }
        return new SafePreferences(sp);
    }
}
