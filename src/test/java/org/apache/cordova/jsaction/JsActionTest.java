/*
 * Exercises the JsAction plugin's numbered actions and its sendMessage call through a launched
 * main activity. A loopback HttpServer serves a 200,000-byte body at /app.apk, and the
 * HostGeocoder shadow answers Geocoder lookups from a static list. The tests cover reverse
 * geocoding (2), APK download with progress events and an install intent (100), permission state
 * and requests (101, 103, 105, 106, 200), settings screens (110, 111) and a network-error dialog
 * (1000). Permission requests are settled by answer(), which feeds a result back for the
 * activity's latest activity-for-result start.
 */
package org.apache.cordova.jsaction;

import static org.apache.cordova.TestHost.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.ig.live.chat.call.app.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.HostedTest;
import org.apache.cordova.PluginResult;
import org.apache.cordova.TestHost;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

/**
 * Installs HostGeocoder so that Geocoder.getFromLocation serves the addresses a test has put in
 * its static list.
 */
@Config(shadows = JsActionTest.HostGeocoder.class)
public class JsActionTest extends HostedTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            // Zero-filled bytes are enough, since the tests check only the saved file's length and
            // the progress events.
            byte[] body = new byte[200_000];
            // Sending a fixed length gives the response a Content-Length of 200,000.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        main = TestHost.launchMain();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // The address list is static and outlives a single test, so it must be emptied here or the
        // next test would see leftover addresses.
        HostGeocoder.addresses.clear();
    }

    @Test
    public void reverseGeocodesCoordinates() throws Exception {
        Address address = new Address(Locale.US);
        address.setCountryName("Japan");
        address.setCountryCode("JP");
        address.setAdminArea("Tokyo");
        address.setLocality("Shibuya");
        address.setThoroughfare("Dogenzaka");
        address.setAddressLine(0, "1-2 Dogenzaka, Shibuya");
        address.setAddressLine(1, "Tokyo 150-0043");
        HostGeocoder.addresses.add(address);

        JSONObject found = (JSONObject) new JSONObject(exec(main, "JsAction", "action",
                "{\"action\":2,\"lat\":\"35.6581\",\"lng\":\"139.6975\"}").last().getMessage());

        // lola puts longitude before latitude, each printed with six decimals; for example,
        // 139.6975 becomes 139.697500.
        assertEquals("139.697500,35.658100", found.getString("lola"));
        assertEquals("Tokyo", found.getString("prov"));
        assertEquals("Shibuya", found.getString("city"));
        assertEquals("1-2 Dogenzaka, Shibuya", found.getString("address"));
        assertEquals("Tokyo 150-0043", found.getString("addressTwo"));
        // area is present as an empty string rather than left out.
        assertEquals("", found.getString("area"));
        assertEquals("Dogenzaka", found.getString("feature"));

        HostGeocoder.addresses.clear();
        // With the list emptied the geocoder finds nothing, and the action answers with ERROR
        // status.
        PluginResult none = exec(main, "JsAction", "action", "{\"action\":2,\"lat\":\"0\",\"lng\":\"0\"}").last();
        assertEquals(PluginResult.Status.ERROR.ordinal(), none.getStatus());
    }

    @Test
    public void downloadsApkWithProgressThenInstalls() throws Exception {
        exec(main, "JsAction", "action", "{\"action\":100,\"url\":\"" + url("/app.apk") + "\",\"file_name\":\"app.apk\"}");
        // Progress 1000 with success 1 marks completion. The download runs in the background, so
        // the test waits for that URL.
        TestHost.await(() -> TestHost.urls(main).contains("javascript:JsAction.onEventDocument(100, {\"progress\":1000,\"success\":1})"));

        // Counts the intermediate events, whose progress runs from 1 to 99 with success 0. More
        // than one shows that progress is reported during the transfer, not only at its end.
        long progressEvents = TestHost.urls(main).stream()
                .filter(u -> u.matches("javascript:JsAction\\.onEventDocument\\(100, \\{\"progress\":[1-9][0-9]?,\"success\":0}\\)")).count();
        assertTrue(progressEvents > 1);
        File apk = new File(Environment.getExternalStorageDirectory(), "banban/download/app.apk");
        assertEquals(200_000, apk.length());
        // After the download the application records an ACTION_VIEW activity start pointing at the
        // saved file.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent carries a content URI, not a file path, with the file's place under
        // external storage in its path.
        assertEquals("content://com.ig.live.chat.call.app.upProvider/external/banban/download/app.apk", install.getData().toString());
    }

    @Test
    public void downloadWithoutNameInstallsTheFileTheUrlNames() throws Exception {
        // Without file_name, the saved and installed file takes its name from the URL's last
        // segment, app.apk.
        exec(main, "JsAction", "action", "{\"action\":100,\"url\":\"" + url("/app.apk") + "\"}");
        TestHost.await(() -> TestHost.urls(main).contains("javascript:JsAction.onEventDocument(100, {\"progress\":1000,\"success\":1})"));

        assertEquals("content://com.ig.live.chat.call.app.upProvider/external/banban/download/app.apk",
                shadowOf(app).getNextStartedActivity().getData().toString());
    }

    @Test
    public void eventsKeepLatinDigitsUnderAnArabicLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // Under an Arabic default locale, locale-sensitive number formatting can produce non-Latin
        // digits; the callback URLs must still carry -1, 2 and 6 as plain Latin digits.
        Locale.setDefault(new Locale("ar"));
        try {
            exec(main, "JsAction", "action", "{\"action\":100,\"url\":\"" + url("/missing.apk") + "\",\"file_name\":\"m.apk\"}");
            // No context serves /missing.apk, so the server answers 404, and the download ends
            // with progress -1 and success 2.
            TestHost.await(() -> TestHost.lastUrl(main).equals("javascript:JsAction.onEventDocument(100, {\"progress\":-1,\"success\":2})"));
            exec(main, "JsAction", "sendMessage", "{\"type\":6,\"params\":{}}");
            assertEquals("javascript:window.JsAction.onMqttMessage(6, {})", TestHost.lastUrl(main));
        } finally {
            // Restores the default locale so that later tests are not affected.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void failedDownloadAndEscapingNameReport() throws Exception {
        exec(main, "JsAction", "action", "{\"action\":100,\"url\":\"" + url("/missing.apk") + "\",\"file_name\":\"m.apk\"}");
        TestHost.await(() -> TestHost.lastUrl(main).equals("javascript:JsAction.onEventDocument(100, {\"progress\":-1,\"success\":2})"));

        int before = TestHost.urls(main).size();
        // A file_name that climbs out of the download directory is refused silently: no event is
        // added and nothing is written one level up.
        exec(main, "JsAction", "action", "{\"action\":100,\"url\":\"" + url("/app.apk") + "\",\"file_name\":\"../x.apk\"}");
        // No event arrives in this case, so a fixed pause gives any background work time to act
        // before the checks.
        Thread.sleep(300);
        assertEquals(before, TestHost.urls(main).size());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "banban/x.apk").exists());
    }

    @Test
    public void permissionsGrantedOrAskedOfThePlatform() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With these four permissions already granted, action 101 answers OK at once without
        // asking.
        assertEquals(PluginResult.Status.OK.ordinal(), exec(main, "JsAction", "action", "{\"action\":101}").last().getStatus());

        TestHost.Callback denied = exec(main, "JsAction", "action", "{\"action\":103}");
        // Results follow the order of the requested names: first denied and second granted gives
        // message 1.
        answer(main, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertEquals("1", denied.last().getMessage());

        // Once the rationale flag is set for both location permissions, a full denial is answered
        // with 0 instead.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        TestHost.Callback rationale = exec(main, "JsAction", "action", "{\"action\":103}");
        answer(main, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        assertEquals("0", rationale.last().getMessage());

        TestHost.Callback granted = exec(main, "JsAction", "action", "{\"action\":103}");
        answer(main, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        // When both permissions are granted, the request answers with OK status.
        assertEquals(PluginResult.Status.OK.ordinal(), granted.last().getStatus());
    }

    @Test
    public void reportsNotificationOverlayAndPermissionState() throws Exception {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);

        // Action 105 reports notifications as off with 0, and action 106 reports the overlay
        // permission as on with 1.
        assertEquals("0", exec(main, "JsAction", "action", "{\"action\":105}").last().getMessage());
        assertEquals("1", exec(main, "JsAction", "action", "{\"action\":106}").last().getMessage());
        JSONObject all = new JSONObject(exec(main, "JsAction", "action", "{\"action\":200}").last().getMessage());
        // Action 200 gathers every state into one object. Only camera and the two location
        // permissions were granted, so voice and storage are false.
        assertEquals("{\"notice\":false,\"camera\":true,\"voice\":false,\"storage\":false,\"location\":true,\"drawOverlays\":true}",
                all.toString());
    }

    @Test
    public void opensSettingsScreens() throws Exception {
        exec(main, "JsAction", "action", "{\"action\":110}");
        // Action 110 opens the app's details settings page, addressed by a package: URI.
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.ig.live.chat.call.app", details.getDataString());

        exec(main, "JsAction", "action", "{\"action\":111}");
        // Action 111 opens the overlay permission screen.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void networkErrorDialogRetries() throws Exception {
        TestHost.Callback callback = exec(main, "JsAction", "action", "{\"action\":1000}");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();

        assertEquals(app.getString(com.ig.live.chat.call.app.R.string.tip), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(com.ig.live.chat.call.app.R.string.network_tip), shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(com.ig.live.chat.call.app.R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(app.getString(com.ig.live.chat.call.app.R.string.retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Nothing is answered while the dialog stays open.
        assertNull(callback.last());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper, so the callback holds its result
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing Retry answers OK with message 1.
        assertEquals(PluginResult.Status.OK.ordinal(), callback.last().getStatus());
        assertEquals("1", callback.last().getMessage());
    }

    /** The platform's answer to the last permission request of the activity. */
    static void answer(Activity activity, int... results) {
        // Robolectric records a permission request as an activity start for result. The permission
        // names are read from that intent and sent back with the given results, which must match
        // those names in order and count.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The host's geocoder, holding the addresses a test gives it. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * Robolectric creates shadow instances itself, so tests reach this data through a static
         * list that setUp-time tests fill and stopServer clears.
         */
        static final List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Returns at most maxResults leading entries; subList is a view over the shared static
            // list, not a copy.
            return addresses.isEmpty() ? Collections.<Address>emptyList() : addresses.subList(0, Math.min(maxResults, addresses.size()));
        }
    }
}
