/*
 * Wraps one private preferences file named "bus_driver", so every instance built from any Context
 * reads and writes the same values. Getters return the given default when a key is absent.
 */
package com.brinozo.bus_driver.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's shared preferences.
 */
public class SharedPreferenceUtil {

    private SharedPreferences sharedPreferences;

    public SharedPreferenceUtil(Context context) {
        sharedPreferences = context.getSharedPreferences("bus_driver", Context.MODE_PRIVATE);
    }

    public String getStringPreference(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    public void setStringPreference(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read straight after the call already sees the new value.
        sharedPreferences.edit().putString(key, value).apply();
    }

    public boolean getBooleanPreference(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public void setBooleanPreference(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }
}
