/*
 * Event holding a numeric type, an event name and JSON params; JsAction posts it on the EventBus
 * for action code 1.
 */
package org.apache.cordova.jsaction;

import org.json.JSONObject;

public class ActionEvent {

    public int type;
    public String event;
    public JSONObject params;

    public ActionEvent(int type, String event, JSONObject params) {
        this.type = type;
        this.event = event;
        this.params = params;
    }
}
