/*
 * Stores the settings object as a Gson JSON string under one preference key, and turns that string
 * back into an object when read.
 */
package com.brinozo.bus_driver.helper;

import com.brinozo.bus_driver.model.SettingResponse;
import com.google.gson.Gson;

/**
 * Keeps the school's settings in preferences as JSON.
 */
public class Helper {

    private static final String SETTINGS = "settings";

    public static void saveSettings(SharedPreferenceUtil sharedPreferenceUtil, SettingResponse settingResponse) {
        // Each save replaces the whole stored object. A successful reply with an empty body
        // arrives here as null, and Gson writes that as the text null.
        sharedPreferenceUtil.setStringPreference(SETTINGS, new Gson().toJson(settingResponse));
    }

    /**
     * The stored settings, or null when none are stored.
     */
    public static SettingResponse getSettings(SharedPreferenceUtil sharedPreferenceUtil) {
        return new Gson().fromJson(sharedPreferenceUtil.getStringPreference(SETTINGS, null), SettingResponse.class);
    }
}
