package com.ig.live.chat.call.app.socket;

import static org.apache.cordova.TestHost.exec;
import static org.apache.cordova.TestHost.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.ig.live.chat.call.app.MainActivity;
import com.ig.live.chat.call.app.activity.WebJsActivity;
import com.ig.live.chat.call.app.data.DataSource;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.apache.cordova.HostedTest;
import org.apache.cordova.TestHost;
import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The MQTT link against a real broker: Debian's mosquitto on a free loopback port. */
public class MqttTest extends HostedTest {

    private static final String CLIENT_ID = "app-user-42";
    private static final String TOPIC = "user/42";

    private final Application app = RuntimeEnvironment.getApplication();
    private Process broker;
    private int port;
    private MainActivity main;

    @Before
    public void startBroker() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        broker = new ProcessBuilder("mosquitto", "-p", String.valueOf(port)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        TestHost.await(() -> {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        // The server keeps a persistent session for the app's client id: the app never subscribes.
        MqttClient server = client("server-setup");
        server.disconnect();
        MqttClient session = new MqttClient(url(), CLIENT_ID, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(false);
        session.connect(options);
        session.subscribe(TOPIC, 1);
        session.disconnect();
        session.close();
        // paho's service, bound the way the host binds it.
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), service.onBind(new Intent()));
        main = TestHost.launchMain();
    }

    @After
    public void stopBroker() throws Exception {
        try {
            MQTTManager.disconnect();
        } catch (RuntimeException e) {
            // the client's service belonged to this test's host
        }
        Field client = MQTTManager.class.getDeclaredField("mClient");
        client.setAccessible(true);
        client.set(null, null);
        broker.destroy();
        broker.waitFor();
    }

    @Test
    public void connectsReceivesAndDisconnects() throws Exception {
        connect();
        assertEquals("2", exec(main, "JsAction", "MQStatus", "{}").last().getMessage());

        publish("{\"type\":5,\"data\":{\"room\":7,\"tags\":[\"a\",\"b\"]}}");
        awaitMessage(main, 5, "{\"room\":7,\"tags\":[\"a\",\"b\"]}");

        WebJsActivity web = TestHost.open(main, "{\"url\":\"https://h5/live.html\",\"actId\":\"live\"}");
        TestHost.spinner(web);
        publish("{\"type\":9,\"data\":{\"call\":1}}");
        awaitMessage(main, 9, "{\"call\":1}");

        exec(main, "JsAction", "connectMQ", "{\"is_connect\":0}");
        assertEquals("0", exec(main, "JsAction", "MQStatus", "{}").last().getMessage());
        assertFalse(DataSource.getInstance().hasMqInfo());
        shadowOf(main).clearStartedServices();
        exec(main, "JsAction", "connectMQ", "{\"is_connect\":2}");
        assertNull(shadowOf(main).getNextStartedService());

        exec(main, "JsAction", "connectMQ", connectJson());
        shadowOf(main).getNextStartedService();
        exec(main, "JsAction", "connectMQ", "{\"is_connect\":2}");
        assertEquals(MQTTManager.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void lostBrokerIsReported() throws Exception {
        connect();
        broker.destroy();
        broker.waitFor();

        String lost = "javascript:window.JsAction.onMqttMessage(100, {})";
        TestHost.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return lost.equals(lastUrl(main));
        });
    }

    @Test
    public void retryAfterDisconnectDoesNothing() throws Exception {
        broker.destroy();
        broker.waitFor();
        exec(main, "JsAction", "connectMQ", connectJson());
        Intent start = shadowOf(main).getNextStartedService();
        MQTTManager service = Robolectric.buildService(MQTTManager.class, start).create().startCommand(0, 1).get();
        Field failures = MQTTManager.class.getDeclaredField("mFileCount");
        failures.setAccessible(true);
        // the first failure retries at once, the second in 5 s
        TestHost.await(() -> {
            try {
                return failures.getInt(service) == 2;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });

        exec(main, "JsAction", "connectMQ", "{\"is_connect\":0}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(MQTTManager.judgeConnect());
    }

    private void connect() throws Exception {
        exec(main, "JsAction", "connectMQ", connectJson());
        assertEquals(port, DataSource.getInstance().getMQTTInfo().mqtt_port);
        Intent start = shadowOf(main).getNextStartedService();
        assertEquals(MQTTManager.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(MQTTManager.class, start).create().startCommand(0, 1);
        TestHost.await(() -> "javascript:window.JsAction.onMqttMessage(102, {})".equals(lastUrl(main)));
    }

    private String connectJson() {
        return "{\"is_connect\":1,\"mqtt_host\":\"127.0.0.1\",\"mqtt_port_tcp\":" + port
                + ",\"username\":\"app\",\"password\":\"secret\",\"client_id\":\"" + CLIENT_ID + "\"}";
    }

    private void publish(String payload) throws Exception {
        MqttClient server = client("server");
        server.publish(TOPIC, payload.getBytes("UTF-8"), 1, false);
        server.disconnect();
        server.close();
    }

    private static void awaitMessage(MainActivity window, int type, String data) throws InterruptedException {
        String prefix = "javascript:window.JsAction.onMqttMessage(" + type + ", ";
        TestHost.await(() -> {
            String url = lastUrl(window);
            return url.startsWith(prefix) && JSON.parseObject(url.substring(prefix.length(), url.length() - 1)).equals(JSON.parseObject(data));
        });
    }

    private MqttClient client(String id) throws Exception {
        MqttClient client = new MqttClient(url(), id, new MemoryPersistence());
        client.connect();
        return client;
    }

    private String url() {
        return "tcp://127.0.0.1:" + port;
    }
}
