/*
 * Robolectric tests that feed intents to MyFirebaseMessagingService and check what follows. An
 * incoming-call push starts AnswerCallActivity and records the call info, and the call window
 * loads a page from the user's local files and closes by its id. Other tests show that an open web
 * window gets messages again after a call, and that a push while in the background starts nothing.
 * Finally a new FCM token reaches the main page, and the Line callback screen starts without
 * finishing.
 */
package com.ig.live.chat.call.app.activity;

import static org.apache.cordova.TestHost.exec;
import static org.apache.cordova.TestHost.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.ig.live.chat.call.app.MainActivity;
import com.ig.live.chat.call.app.MyApp;
import com.ig.live.chat.call.app.lineapi.LineAuthenticationCallbackActivity;
import com.ig.live.chat.call.app.socket.MQTTCallBackBus;

import java.util.Collections;

import org.apache.cordova.HostedTest;
import org.apache.cordova.TestHost;
import org.apache.cordova.fcm.MyFirebaseMessagingService;
import org.apache.cordova.storage.SPUtils;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AnswerCallActivityTest extends HostedTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void incomingCallPushOpensTheCallWindow() throws Exception {
        // The stored user name becomes a path segment of the call page URL, u77 below.
        SPUtils.getInstance().put("l_name", "u77");
        push(callIntent());

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AnswerCallActivity.class.getName(), started.getComponent().getClassName());
        // The route carries the call type and caller from the push extras.
        assertEquals("/chat-view/video/1024/2/1/", started.getStringExtra("route"));
        assertEquals("1024", JSON.parseObject(SPUtils.getInstance().getString("call_bean_info")).getString("caller"));

        AnswerCallActivity call = TestHost.launch(AnswerCallActivity.class, started).get();
        // The call page is served on port 8080 of localhost from the app's files directory, under
        // app/<user name>/call_chat, with the route as a query parameter.
        assertEquals("http://localhost:8080/_app_file_/data/user/0/com.ig.live.chat.call.app/files/app/u77"
                + "/call_chat/index.html?route=/chat-view/video/1024/2/1/", lastUrl(call));

        TestHost.spinner(call);
        TestHost.spinner(call); // the page reloaded
        // After loading, the call window joins the window list under the id call_chat.
        assertEquals("[main, call_chat]", MyApp.appList.toString());
        assertEquals("javascript:window.JsAction.onEvent('open', [\"main\",\"call_chat\"])", lastUrl(call));
        // Closing with its own id finishes the call window and removes it from the list.
        exec(call, "JsAction", "close", "{\"actId\":\"call_chat\",\"params\":{}}");
        assertTrue(call.isFinishing());
        assertEquals("[main]", MyApp.appList.toString());
    }

    @Test
    public void afterACallTheOpenWebWindowGetsMessagesAgain() throws Exception {
        MainActivity main = TestHost.launchMain();
        WebJsActivity web = TestHost.open(main, "{\"url\":\"https://h5/a.html\",\"actId\":\"w1\"}");
        TestHost.spinner(web);
        push(callIntent());
        AnswerCallActivity call = TestHost.launch(AnswerCallActivity.class, shadowOf(app).getNextStartedActivity()).get();

        TestHost.spinner(call);
        assertEquals("[main, w1, call_chat]", MyApp.appList.toString());
        exec(call, "JsAction", "close", "{\"actId\":\"call_chat\",\"params\":{}}");
        assertEquals("[main, w1]", MyApp.appList.toString());

        // The message goes through the MQTT callback as raw JSON bytes. Its type and data are
        // split out and reach the remaining top web window.
        new MQTTCallBackBus().messageArrived("t", new MqttMessage("{\"type\":5,\"data\":{\"m\":1}}".getBytes()));
        assertEquals("javascript:window.JsAction.onMqttMessage(5, {\"m\":1})", lastUrl(web));
    }

    @Test
    public void callPushWhileInBackgroundStartsNothing() {
        // A fake task list with the main window at its base, plus a false foreground flag, makes
        // the app look backgrounded.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, MainActivity.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        MyApp.isAppForeground = false;

        push(callIntent());

        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void newTokenReachesTheMainPage() throws Exception {
        MainActivity main = TestHost.launchMain();
        exec(main, "FCM", "getToken", "{}");
        // getToken starts a service. Its intent is fed back into the messaging service to simulate
        // a fresh token.
        Intent tokenIntent = shadowOf(app).getNextStartedService();

        push(tokenIntent);

        // The token must be 36 characters of hex digits and dashes.
        assertTrue(lastUrl(main).matches("javascript:FCM\\.onEventDocument\\(1, \\{\"token\":\"[-0-9a-f]{36}\"}\\)"));
    }

    @Test
    public void lineCallbackScreenStarts() {
        LineAuthenticationCallbackActivity activity = TestHost.launch(LineAuthenticationCallbackActivity.class, new Intent()).get();
        assertFalse(activity.isFinishing());
    }

    /**
     * Extras of an incoming video call from caller 1024 with a room and token.
     */
    private Intent callIntent() {
        return new Intent().putExtra("msg_type", "28").putExtra("type", "video").putExtra("caller", "1024")
                .putExtra("room_id", "r9").putExtra("token", "rtc-token");
    }

    private static void push(Intent intent) {
        // startCommand with flags 0 and start id 1 makes the service handle the intent just as the
        // system would deliver it.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }
}
