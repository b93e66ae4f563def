/*
 * Stand-in for Firebase Analytics (analytics, not served by any registry here): each event is
 * written to the device log under the tag FirebaseAnalytics, its parameters as JSON.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics sInstance = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, name + " " + toJson(params));
    }

    /**
     * The parameters as a JSON object: numbers stay numbers, text is quoted.
     */
    public static String toJson(Bundle params) {
        JSONObject json = new JSONObject();
        for (String key : new TreeSet<>(params.keySet())) {
            try {
                json.put(key, params.get(key));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return json.toString();
    }
}
