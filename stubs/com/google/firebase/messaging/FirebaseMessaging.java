/*
 * Stand-in for Firebase Cloud Messaging (a push service that needs its maker's project and
 * servers): the registration token is made once per install and kept in the app's preferences;
 * a newly made token is handed to the app's messaging service, as a push service would.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    static final String EXTRA_TOKEN = "token";

    private static FirebaseMessaging sInstance;
    private final Application mApp;

    private FirebaseMessaging(Application app) {
        mApp = app;
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging(ActivityThread.currentApplication());
        }
        return sInstance;
    }

    public Task<String> getToken() {
        SharedPreferences preferences = mApp.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
        String token = preferences.getString(EXTRA_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(EXTRA_TOKEN, token).apply();
            Intent intent = new Intent(ACTION_MESSAGING_EVENT).setPackage(mApp.getPackageName());
            ResolveInfo service = mApp.getPackageManager().resolveService(intent, 0);
            if (service != null) {
                intent.setClassName(mApp, service.serviceInfo.name);
                mApp.startService(intent.setAction(ACTION_NEW_TOKEN).putExtra(EXTRA_TOKEN, token));
            }
        }
        return Tasks.forResult(token);
    }
}
