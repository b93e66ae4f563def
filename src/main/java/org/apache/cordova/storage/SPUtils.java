/*
 * Process-wide string store over one private SharedPreferences file, created on first use from
 * MyApp's context.
 */
package org.apache.cordova.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.ig.live.chat.call.app.MyApp;

/**
 * String values kept in the app's SharedPreferences.
 */
public class SPUtils {

    private static SPUtils sInstance;
    private final SharedPreferences mPreferences;

    private SPUtils(Context context) {
        mPreferences = context.getSharedPreferences("sp_utils", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized, so two threads making the first call still share one instance.
     */
    public static synchronized SPUtils getInstance() {
        if (sInstance == null) {
            sInstance = new SPUtils(MyApp.get());
        }
        return sInstance;
    }

    /**
     * A missing key reads as the empty string.
     */
    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public void put(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a getString right
        // after sees the new value.
        mPreferences.edit().putString(key, value).apply();
    }
}
