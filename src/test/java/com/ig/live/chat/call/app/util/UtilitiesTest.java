package com.ig.live.chat.call.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.ig.live.chat.call.app.MainActivity;
import com.ig.live.chat.call.app.data.DataSource;
import com.ig.live.chat.call.app.data.MQTTInfo;

import chat1v1.chatcall.ChatCall.ConvertYUVTask;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.HostedTest;
import org.apache.cordova.TestHost;
import org.apache.cordova.geolocation.LocationUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

public class UtilitiesTest extends HostedTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void preferencesGoThroughTheProvider() {
        PreferencesUtils.putString("lang", "ja");
        PreferencesUtils.putString(app, "theme", "dark");

        assertEquals("ja", PreferencesUtils.getString(app, "lang", "en"));
        assertEquals("dark", PreferencesUtils.getString("theme", "light"));
        assertEquals("light", PreferencesUtils.getString("missing", "light"));
        PreferencesUtils.remove("lang");
        PreferencesUtils.remove(app, "theme");
        assertEquals("en", PreferencesUtils.getString("lang", "en"));
        assertEquals("light", PreferencesUtils.getString(app, "theme", "light"));
    }

    @Test
    public void mostAccurateLastKnownFixOrNull() {
        LocationManager manager = app.getSystemService(LocationManager.class);
        List<Location> results = new ArrayList<>();
        GPSUtils.OnLocationResultListener listener = new GPSUtils.OnLocationResultListener() {
            @Override
            public void onLocationResult(Location location) {
                results.add(location);
            }

            @Override
            public void OnLocationChange(Location location) {
            }
        };
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        GPSUtils.getInstance(app).getLngAndLat(listener);

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 5f));
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 40f));
        GPSUtils.getInstance(app).getLngAndLat(listener);

        assertNull(results.get(0));
        assertEquals(LocationManager.GPS_PROVIDER, results.get(1).getProvider());
    }

    @Test
    public void ringtonePlaysOnceAndStopsOnRestart() {
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30_000, 0));
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ActivityController<MainActivity> main = TestHost.track(Robolectric.buildActivity(MainActivity.class)).setup();

        SoundHelper.get().playSound(main.get());
        SoundHelper.get().playSound(main.get());
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());

        main.pause().stop().restart();
        assertTrue(shadowOf(players.get(0)).getState() != ShadowMediaPlayer.State.STARTED);
    }

    @Test
    public void yuvFrameBecomesRotatedJpeg() throws Exception {
        List<String> paths = new ArrayList<>();
        for (boolean front : new boolean[] {true, false}) {
            ConvertYUVTask task = new ConvertYUVTask(plane(8 * 4, 200), plane(8, 90), plane(8, 170), 8, 4);
            task.setShowFrontCamera(front);
            task.setIOnConvertListener(paths::add);
            task.execute();
        }
        ConvertYUVTask empty = new ConvertYUVTask(plane(4, 200), plane(1, 90), plane(1, 170), 0, 4);
        empty.setIOnConvertListener(paths::add);
        empty.execute();
        TestHost.await(() -> paths.size() >= 2);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, paths.size());
        for (String path : paths) {
            assertTrue(path.startsWith(ConvertYUVTask.getTempDir(app)));
            Bitmap jpeg = BitmapFactory.decodeFile(path);
            assertEquals(4, jpeg.getWidth());
            assertEquals(8, jpeg.getHeight());
        }
    }

    @Test
    public void distancesBetweenKnownPoints() {
        float metres = LocationUtils.getLineDistanceM("39.9042", "116.4074", "31.2304", "121.4737");
        assertEquals(1_068_000f, metres, 3_000f);
        assertEquals(metres / 1000, LocationUtils.getLineDistanceKm("39.9042", "116.4074", "31.2304", "121.4737"), 0.001f);
        assertEquals(0f, LocationUtils.getLineDistanceKm("35.0", "139.0", "35.0", "139.0"), 0f);
    }

    @Test
    public void mqttInfoIsKeptClearedAndTopicSet() throws Exception {
        MQTTInfo info = new MQTTInfo();
        info.mqtt_host = "127.0.0.1";
        info.mqtt_port = 1883;
        info.client_id = "c1";
        info.username = "u";
        info.password = "p";
        DataSource.getInstance().putMQTTInfo(info);
        DataSource.getInstance().putMQTTInfo(null);
        Field memory = DataSource.class.getDeclaredField("mMQTTInfo");
        memory.setAccessible(true);
        memory.set(DataSource.getInstance(), null);

        MQTTInfo stored = DataSource.getInstance().getMQTTInfo();
        assertEquals("127.0.0.1:1883 c1 u p", stored.mqtt_host + ":" + stored.mqtt_port + " " + stored.client_id + " " + stored.username + " " + stored.password);
        DataSource.getInstance().clearMqInfo();
        assertFalse(DataSource.getInstance().hasMqInfo());
        assertNull(DataSource.getInstance().getMQTTInfo());

        DataSource.getInstance().setMQTTTopic();
        assertEquals(DataSource.MQTT_TOPIC, DataSource.getInstance().getMQTTTopic());
    }

    @Test
    public void keyboardResizesTheContent() {
        Activity activity = TestHost.track(Robolectric.buildActivity(Activity.class)).setup().get();
        VisibleFrameView content = new VisibleFrameView(activity);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 100));
        activity.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idle();
        int rootHeight = content.getRootView().getHeight();
        KeyBoardListener.getInstance(48).init(content);

        content.visibleBottom = rootHeight / 2;
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(rootHeight / 2, content.getLayoutParams().height);

        content.visibleBottom = rootHeight - 10;
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(rootHeight - 48, content.getLayoutParams().height);
    }

    private static ByteBuffer plane(int size, int value) {
        byte[] bytes = new byte[size];
        java.util.Arrays.fill(bytes, (byte) value);
        return ByteBuffer.wrap(bytes);
    }

    private static Location fix(String provider, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(35.68);
        location.setLongitude(139.76);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** A content view whose visible window frame ends where the test says. */
    static class VisibleFrameView extends View {
        int visibleBottom;

        VisibleFrameView(Context context) {
            super(context);
        }

        @Override
        public void getWindowVisibleDisplayFrame(Rect outRect) {
            outRect.set(0, 0, getRootView().getWidth(), visibleBottom);
        }
    }
}
