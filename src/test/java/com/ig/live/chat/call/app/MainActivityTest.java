/*
 * Robolectric tests for the main window, run inside the HostedTest setup with TestHost helpers.
 * The first checks launch effects: start URL, window list, EventBus registration, notification
 * clearing and config.xml plugins. Two lifecycle tests check that start and stop reach the page
 * and toggle MyApp.isAppForeground, and that a rotation does not. The last sends socket payloads,
 * action, FCM and sync events, then compares each window's last loaded URL. That shows which
 * windows each event reaches and the JavaScript call it becomes.
 */
package com.ig.live.chat.call.app;

import static org.apache.cordova.TestHost.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;

import com.ig.live.chat.call.app.activity.WebJsActivity;
import com.ig.live.chat.call.app.entity.OpenParams;
import com.ig.live.chat.call.app.socket.ReceivePayloadBean;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.HostedTest;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.TestHost;
import org.apache.cordova.fcm.FCMAction;
import org.apache.cordova.jsaction.ActionEvent;
import org.apache.cordova.msgsync.MsgSyncEvent;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

public class MainActivityTest extends HostedTest {

    @Test
    public void launcherIntentStartsMainWindow() {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // A notification is posted before launch so the test can show that creating the main
        // window cancels it.
        notifications.createNotificationChannel(new NotificationChannel("Message", "Message", NotificationManager.IMPORTANCE_HIGH));
        notifications.notify(1, new Notification.Builder(app, "Message").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        // Only create runs here; the lifecycle test below uses setup to reach resume.
        ActivityController<MainActivity> controller = TestHost.track(Robolectric.buildActivity(MainActivity.class, launcher)).create();

        assertEquals("file:///android_asset/www/index.html", lastUrl(controller.get()));
        assertEquals("[main]", MyApp.appList.toString());
        assertTrue(EventBus.getDefault().isRegistered(controller.get()));
        assertEquals(0, shadowOf(notifications).size());
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(app);
        // config.xml declares seven plugins. Each one's service must resolve to an instance of
        // exactly the class the entry names.
        assertEquals(7, parser.getPluginEntries().size());
        for (PluginEntry entry : parser.getPluginEntries()) {
            assertEquals(entry.pluginClass, TestHost.webView(controller.get()).getPluginManager().getPlugin(entry.service).getClass().getName());
        }
    }

    @Test
    public void foregroundAndBackgroundReachTheTopPage() {
        ActivityController<MainActivity> controller = TestHost.track(Robolectric.buildActivity(MainActivity.class)).setup();
        // Resuming the top page sends document event 1 with an empty payload, and stopping it
        // sends 2.
        assertEquals("javascript:JsAction.onEventDocument(1, )", lastUrl(controller.get()));
        assertTrue(MyApp.isAppForeground);

        controller.pause().stop();
        assertEquals("javascript:JsAction.onEventDocument(2, )", lastUrl(controller.get()));
        assertFalse(MyApp.isAppForeground);

        controller.restart().resume();
        assertEquals("javascript:JsAction.onEventDocument(1, )", lastUrl(controller.get()));
    }

    @Test
    public void rotationPostsNeitherPauseNorResume() {
        // The web window is built directly from OpenParams here rather than opened through the
        // main window.
        ActivityController<WebJsActivity> web = TestHost.track(Robolectric.buildActivity(WebJsActivity.class,
                new Intent().putExtra("openParams", new OpenParams("https://h5/a.html", "a1", 0, new ArrayList<String>())))).create();
        TestHost.spinner(web.get());
        web.start().resume();
        assertTrue(MyApp.isAppForeground);
        Configuration landscape = new Configuration(web.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;

        // The configuration change must not count as leaving the foreground; only the real pause
        // and stop clear the flag.
        web.configurationChange(landscape);

        assertTrue(MyApp.isAppForeground);
        web.pause().stop();
        assertFalse(MyApp.isAppForeground);
    }

    @Test
    public void eventsReachEachWindowByItsOwnRules() throws Exception {
        MainActivity main = TestHost.launchMain();
        WebJsActivity web = TestHost.open(main, "{\"url\":\"https://h5/a.html\",\"isFullScreen\":1,\"actId\":\"a1\"}");
        TestHost.spinner(web);
        // Opening a web window tells the main page through an open event carrying the current
        // window ids.
        assertEquals("javascript:window.JsAction.onEvent(\"open\", [\"main\",\"a1\"])", lastUrl(main));

        // A type 5 payload reaches only the top web window; the main page's last URL stays the
        // open event.
        post(5, "{\"m\":1}");
        assertEquals("javascript:window.JsAction.onMqttMessage(5, {\"m\":1})", lastUrl(web));
        assertEquals("javascript:window.JsAction.onEvent(\"open\", [\"main\",\"a1\"])", lastUrl(main));

        // A type 9 payload goes to the main page instead, and the web window keeps its earlier
        // message.
        post(9, "{\"call\":2}");
        assertEquals("javascript:window.JsAction.onMqttMessage(9, {\"call\":2})", lastUrl(main));
        assertEquals("javascript:window.JsAction.onMqttMessage(5, {\"m\":1})", lastUrl(web));

        // An ActionEvent is broadcast, so both windows load the same onEvent call.
        EventBus.getDefault().post(new ActionEvent(2, "pay", new JSONObject("{\"ok\":true}")));
        assertEquals("javascript:window.JsAction.onEvent(\"pay\", {\"ok\":true})", lastUrl(main));
        assertEquals("javascript:window.JsAction.onEvent(\"pay\", {\"ok\":true})", lastUrl(web));

        // An FCMAction reaches only the top web window as an FCM document event.
        EventBus.getDefault().post(new FCMAction(7, new JSONObject("{\"x\":1}")));
        assertEquals("javascript:FCM.onEventDocument(7, {\"x\":1})", lastUrl(web));
        assertEquals("javascript:window.JsAction.onEvent(\"pay\", {\"ok\":true})", lastUrl(main));

        // SYNC_CLUB becomes MsgSync document event 1 on the main page. A sync event named close
        // with an array is rendered as a JsAction close event instead.
        EventBus.getDefault().post(new MsgSyncEvent(MsgSyncEvent.SYNC_CLUB, new JSONObject("{\"success\":1}")));
        assertEquals("javascript:MsgSync.onEventDocument(1, {\"success\":1})", lastUrl(main));
        EventBus.getDefault().post(new MsgSyncEvent("close", new JSONArray("[\"main\"]")));
        assertEquals("javascript:window.JsAction.onEvent(\"close\", [\"main\"])", lastUrl(main));
    }

    /**
     * Puts a payload bean with the given type and parsed JSON data on the default EventBus, the
     * same bus the windows listen on.
     */
    private static void post(int type, String data) throws Exception {
        ReceivePayloadBean bean = new ReceivePayloadBean();
        bean.type = type;
        bean.data = new JSONObject(data);
        EventBus.getDefault().post(bean);
    }
}
