/*
 * Stand-in for Firebase Cloud Messaging: a push message read from the Intent's extras. String
 * extras are its data; "from" names the sender and "gcm.notification.body" a notification's body.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private static final String KEY_FROM = "from";
    private static final String KEY_BODY = "gcm.notification.body";

    private final String mFrom;
    private final Map<String, String> mData = new HashMap<>();
    private final Notification mNotification;

    RemoteMessage(Bundle extras) {
        Bundle bundle = extras == null ? new Bundle() : extras;
        mFrom = bundle.getString(KEY_FROM);
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Only from and the body are held back; other gcm. or google. keys end up in the data,
            // which Firebase's getData leaves out.
            if (value instanceof String && !key.equals(KEY_FROM) && !key.equals(KEY_BODY)) {
                mData.put(key, (String) value);
            }
        }
        mNotification = bundle.containsKey(KEY_BODY) ? new Notification(bundle.getString(KEY_BODY)) : null;
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        private final String mBody;

        Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }
}
