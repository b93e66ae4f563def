/*
 * Close request holding the target page's actId and its params; JsAction posts it on the EventBus
 * when JavaScript closes a page.
 */
package org.apache.cordova.jsaction;

import org.json.JSONObject;

public class ActionClose {

    public String actId;
    public JSONObject params; // 参数

    public ActionClose(String actId, JSONObject params) {
        this.actId = actId;
        this.params = params;
    }
}
