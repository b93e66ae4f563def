/*
 * Drives the FCM plugin through TestHost.exec on a freshly launched main activity and checks what
 * it answers or leaves behind. It checks the push token and its reuse across calls, the
 * notification channels present afterwards, and the analytics events, read back from Robolectric's
 * ShadowLog under their log tags.
 */
package org.apache.cordova.fcm;

import static org.apache.cordova.TestHost.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import com.ig.live.chat.call.app.MainActivity;

import org.apache.cordova.HostedTest;
import org.apache.cordova.TestHost;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class FCMTest extends HostedTest {

    @Test
    public void tokenAndNotificationChannels() throws Exception {
        MainActivity main = TestHost.launchMain();
        String token = exec(main, "FCM", "getToken", "{}").last().getStrMessage();

        // The pattern accepts exactly 36 characters drawn from digits, lowercase a to f and
        // dashes. A second getToken call on the same activity must answer the identical string, so
        // the token holds steady between calls.
        assertTrue(token.matches("[-0-9a-f]{36}"));
        assertEquals(token, exec(main, "FCM", "getToken", "{}").last().getStrMessage());
        // The two channels exist once the activity is up, without any plugin call; the channel
        // named Message must carry high importance.
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("tik_park"));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("Message").getImportance());
    }

    @Test
    public void eventsReachTheAnalytics() throws Exception {
        MainActivity main = TestHost.launchMain();
        exec(main, "FCM", "face_event", "{\"event\":\"purchase\",\"valueToSum\":\"9.99\",\"params\":{\"item\":\"gold\",\"count\":\"2\"}}");
        exec(main, "FCM", "face_event", "{\"event\":\"open\",\"params\":{}}");
        exec(main, "FCM", "fire_event", "{\"event\":\"level_up\",\"params\":{\"value\":\"3.5\",\"level\":\"7\"}}");

        // face_event logs the event name, then valueToSum, then the params as JSON with keys in
        // sorted order: count comes before item.
        assertEquals("purchase 9.99 {\"count\":\"2\",\"item\":\"gold\"}", ShadowLog.getLogsForTag("AppEventsLogger").get(0).msg);
        // With no valueToSum and empty params, only the bare event name is logged.
        assertEquals("open", ShadowLog.getLogsForTag("AppEventsLogger").get(1).msg);
        // On the fire_event path, value 3.5 is logged as an unquoted JSON number while level keeps
        // its quotes.
        assertEquals("level_up {\"level\":\"7\",\"value\":3.5}", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
        // An empty event name on fire_event, or no event key at all on face_event, gets message 1
        // instead of being logged.
        assertEquals("1", exec(main, "FCM", "fire_event", "{\"event\":\"\",\"params\":{}}").last().getMessage());
        assertEquals("1", exec(main, "FCM", "face_event", "{\"params\":{}}").last().getMessage());
    }
}
