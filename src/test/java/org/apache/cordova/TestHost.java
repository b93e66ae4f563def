package org.apache.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.ig.live.chat.call.app.MainActivity;
import com.ig.live.chat.call.app.MyApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ig.live.chat.call.app.activity.WebJsActivity;
import com.ig.live.chat.call.app.data.DataSource;
import com.ig.live.chat.call.app.util.GPSUtils;
import com.qw.soul.permission.SoulPermission;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.cordova.storage.SPUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app's windows under Robolectric and reaches their Cordova parts, which the framework
 * keeps protected.
 */
public final class TestHost {

    private static final List<ActivityController<? extends Activity>> sControllers = new ArrayList<>();

    private TestHost() {
    }

    public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        return track(Robolectric.buildActivity(type, intent)).setup();
    }

    /** A window that reset() will close. */
    public static <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        sControllers.add(controller);
        return controller;
    }

    /** The main window, started from the launcher intent. */
    public static MainActivity launchMain() {
        Context app = RuntimeEnvironment.getApplication();
        return launch(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
    }

    /** A web window opened by a page through JsAction open, its Intent passed through a parcel. */
    public static WebJsActivity open(Activity from, String json) throws JSONException {
        exec(from, "JsAction", "open", json);
        Intent intent = shadowOf(from).getNextStartedActivity();
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return launch(WebJsActivity.class, received).get();
    }

    /** What Cordova posts once a page has loaded. */
    public static void spinner(Activity activity) {
        webView(activity).getPluginManager().postMessage("spinner", "stop");
    }

    /** Destroys every window a test started and forgets the app's process-wide state. */
    public static void reset() throws ReflectiveOperationException {
        for (int i = sControllers.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = sControllers.get(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        sControllers.clear();
        Field instance = EventBus.class.getDeclaredField("defaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        MyApp.appList.clear();
        // FileProvider and the app's singletons hold the storage and application of an earlier test.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        for (Class<?> type : new Class<?>[] {SPUtils.class, DataSource.class, GPSUtils.class, FirebaseMessaging.class, SoulPermission.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Every URL (page or javascript:) that the window's web view was given, in order. */
    public static List<String> urls(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecordingWebView) Shadow.extract(webView(activity).getView())).urls;
    }

    /** Robolectric's web view, keeping every URL it is given. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }

    public static CordovaWebView webView(Activity activity) {
        return ((CordovaActivity) activity).appView;
    }

    /** The last URL (page or javascript:) that the window's web view was given. */
    public static String lastUrl(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((WebView) webView(activity).getView()).getLastLoadedUrl();
    }

    /** Calls a plugin as a page does: one JSON string argument. */
    public static Callback exec(Activity activity, String service, String action, String json) throws JSONException {
        CordovaWebView webView = webView(activity);
        Callback callback = new Callback(webView);
        webView.getPluginManager().getPlugin(service).execute(action, new JSONArray().put(json), callback);
        shadowOf(Looper.getMainLooper()).idle();
        return callback;
    }

    /** Keeps what the page would receive. */
    public static class Callback extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();

        Callback(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            if (!isFinished()) {
                results.add(pluginResult);
            }
            super.sendPluginResult(pluginResult);
        }

        public PluginResult last() {
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }
    }
}
