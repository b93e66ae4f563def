/*
 * A Cordova plugin with three actions. The first gets the Firebase messaging token and sets up
 * notification channels. The second logs an event to the Facebook AppEventsLogger. The third logs
 * an event to Firebase Analytics. Each call passes its arguments as a JSON string in args[0]. Each
 * result goes back through the CallbackContext of that call: success on the happy path, or an
 * integer error code. The code is 0 when the token fetch fails, 1 when the event name is empty,
 * and -1 for any exception while logging. EVENT_TOKEN is the id used when other code posts a
 * refreshed token.
 */
package org.apache.cordova.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FCM extends CordovaPlugin {
    private static final String TAG = "FCM";

    public static final int EVENT_TOKEN = 1;

    /**
     * Each handled branch returns true once its work has started, and the result arrives later
     * through the callback. If args[0] is not a valid JSON string, the JSONException leaves
     * execute. An unknown action returns false, which Cordova reports as an invalid action.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext _callbackContext) throws JSONException {
        if (action.equals("getToken")) {
            this.getToken(_callbackContext);
            // This runs on every getToken call. On API 26+, creating a channel whose ID already
            // exists updates that channel and does not add a second one.
            this.createNotificationChannel();
            return true;
        } else if (action.equals("face_event")) {
            JSONObject obj = new JSONObject(args.getString(0));
            faceEvent( obj,_callbackContext);
            return true;
        } else if (action.equals("fire_event")) {
            JSONObject obj = new JSONObject(args.getString(0));
            fireEvent(obj , _callbackContext);
            return true;
        }

        return false;
    }

    /**
     * The token fetch is asynchronous, so this method returns at once. The listener later calls
     * either success with the token string or error(0).
     */
    private void getToken(final CallbackContext callbackContext) {
        // Retrieve the current registration token.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            callbackContext.error(0);
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        Log.e(TAG, "getToken: ------> aasd get xxxxx token result received");
                        callbackContext.success(token);
                    }
                });
    }

    /**
     * 创建通知渠道
     */
    private void createNotificationChannel() {
        // Notification channels exist only from API 26, so older devices create nothing. Two
        // channels are made: one at default importance whose ID equals its name, and one named
        // Message at high importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "tik_park";
            String description = "TikPark Notification";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(name.toString(), name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = cordova.getContext().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

            CharSequence nameMessage = "Message";
            NotificationChannel channelMessage = new NotificationChannel(nameMessage.toString(), nameMessage, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channelMessage);
        }
    }

    /**
     * Picks one of four AppEventsLogger.logEvent overloads, based on whether params has entries
     * and whether valueToSum is set.
     */
    private void faceEvent(JSONObject obj, CallbackContext callbackContext) {
        try {
            String event = obj.optString("event");
            String valueToSum = obj.optString("valueToSum");
            // params is required. A missing key throws here, before the event check, so a call
            // with no params gets -1 even when the event is empty.
            JSONObject paramsObject = obj.getJSONObject("params");
            if (TextUtils.isEmpty(event)) {
                callbackContext.error(1);
                return;
            }

            Log.e(TAG, "faceEvent: -----> valueToSum = " + valueToSum);
            Log.e(TAG, "faceEvent: -----> paramsObject.length() = " + paramsObject.length());
            AppEventsLogger logger = AppEventsLogger.newLogger(cordova.getContext());
            Bundle parameters = null;
            // Example: event "x", valueToSum "9.99" and params {} take this branch and log "x"
            // with the sum 9.99 and no bundle.
            if (paramsObject.length() <= 0) {
                if (TextUtils.isEmpty(valueToSum)) {
                    logger.logEvent(event);
                } else {
                    // A non-numeric valueToSum throws NumberFormatException. The catch below turns
                    // that into error(-1), and nothing is logged.
                    logger.logEvent(event, Double.parseDouble(valueToSum));
                }
            } else {
                parameters = new Bundle();

                Iterator<String> keys = paramsObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getString returns the string form of values that are not strings, so {"n":5}
                    // is stored in the bundle as the string "5".
                    String value = paramsObject.getString(key);
                    parameters.putString(key, value);
                    Log.e(TAG, "faceEvent: -----> params key = " + key + "   value = " + value);
                }

                if (TextUtils.isEmpty(valueToSum)) {
                    logger.logEvent(event, parameters);
                } else {
                    logger.logEvent(event, Double.parseDouble(valueToSum), parameters);
                }
            }
            callbackContext.success();
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(-1);
        }
    }

    /**
     * Copies params into a Bundle and logs it under the event name through FirebaseAnalytics.
     * Every value is sent as a string except the one under the key "value".
     */
    private void fireEvent(JSONObject obj, CallbackContext callbackContext) {
        try {
            String event = obj.optString("event");
            if (TextUtils.isEmpty(event)) {
                callbackContext.error(1);
                return;
            }

            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(cordova.getContext());
            // Unlike faceEvent, the empty-event check runs before params is read, so an empty
            // event returns 1 even when params is missing.
            JSONObject paramsObject = obj.getJSONObject("params");
            Bundle parameters = new Bundle();

            Iterator<String> keys = paramsObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = paramsObject.getString(key);
                // Example: {"value":"12.5","item":"a"} puts 12.5 as a double and "a" as a string.
                // A non-numeric value throws, so the call ends with -1 and no event is logged.
                if(key.equals("value")){
                    parameters.putDouble("value" ,Double.parseDouble(value));
                }else {
                    parameters.putString(key, value);
                }
                Log.e(TAG, "fireEvent: -----> params key = " + key + "   value = " + value);
            }
            firebaseAnalytics.logEvent(event, parameters);
            callbackContext.success();
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(-1);
        }
    }

}
