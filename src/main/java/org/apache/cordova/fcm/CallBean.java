/*
 * Holds the call fields that the push handler reads by key from a message Bundle. The constructor
 * copies each field once, and a field stays null when its key is missing.
 */
package org.apache.cordova.fcm;

import android.os.Bundle;

public class CallBean {
    public String app_id;
    public String type;
    public String token;
    public String room_id;
    public String screenshot_time;
    public String caller;
    public String hangup_tips;
    public String user_info;

    public CallBean(Bundle bundle) {
        app_id = bundle.getString("app_id");
        type = bundle.getString("type");
        token = bundle.getString("token");
        room_id = bundle.getString("room_id");
        screenshot_time = bundle.getString("screenshot_time");
        caller = bundle.getString("caller");
        hangup_tips = bundle.getString("hangup_tips");
        user_info = bundle.getString("user_info");
    }

}
