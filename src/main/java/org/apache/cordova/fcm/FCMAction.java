/*
 * Pairs an integer event id with a JSON object stored as its string.
 */
package org.apache.cordova.fcm;

import org.json.JSONObject;

public class FCMAction {
    public int id;
    public String params;

    public FCMAction(int id , JSONObject object){
        this.id = id;
        this.params = object.toString();
    }
}
