/*
 * Carries one sync outcome to EventBus subscribers: the message tasks use the first constructor
 * with SYNC_CLUB or SYNC_PRV and their status object, while the second sets event 0 with an action
 * name and array.
 */
package org.apache.cordova.msgsync;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgSyncEvent {
    public int event;
    public JSONObject params;
    public JSONArray appList;
    public String action;

    // 群消息
    public static final int SYNC_CLUB = 1;
    public static final int SYNC_PRV = 2;

    public MsgSyncEvent(int event, JSONObject params) {
        this.event = event;
        this.params = params;
    }

    public MsgSyncEvent(String action, JSONArray appList) {
        this.event = 0;
        this.action = action;
        this.appList = appList;
    }
}
