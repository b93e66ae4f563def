/*
 * Exposes the private "app_config" SharedPreferences through call(). Callers read, write and
 * remove string values by method name, with the key and value packed into the extras Bundle.
 */
package com.ig.live.chat.call.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Preferences provider, read & write preferences data
 */
public class PreferencesProvider extends BasePreferencesProvider {

	public static final String METHOD_PUT_STRING = "put_string",
			METHOD_GET_STRING = "get_string",
			METHOD_REMOVE = "remove";

	public static final String EXTRA_DEFAULT_VALUE = "default_value",
			EXTRA_KEY = "key",
			EXTRA_VALUE = "value";

	private SharedPreferences mPreferences;

	@Override
	public boolean onCreate() {
		// Without a context mPreferences stays null, and call() depends on it being set.
		if (getContext() != null) {
			mPreferences = getContext().getSharedPreferences("app_config", Context.MODE_PRIVATE);
		}
		return false;
	}

	@Override
	public Bundle call(String method, String key, Bundle extras) {
		if (TextUtils.equals(METHOD_PUT_STRING, method)) {
			String k = extras.getString(EXTRA_KEY);
			String v = extras.getString(EXTRA_VALUE);
			mPreferences.edit().putString(k, v).apply();
		} else if (TextUtils.equals(METHOD_GET_STRING, method)) {
			String k = extras.getString(EXTRA_KEY);
			String defaultValue = extras.getString(EXTRA_DEFAULT_VALUE);
			String res = mPreferences.getString(k, defaultValue);
			Bundle b = new Bundle();
			b.putString(EXTRA_VALUE, res);
			return b;
		} else if (TextUtils.equals(METHOD_REMOVE, method)) {
			String k = extras.getString(EXTRA_KEY);
			mPreferences.edit().remove(k).apply();
		}
		return null;
	}
}
