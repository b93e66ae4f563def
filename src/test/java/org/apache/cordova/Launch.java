package org.apache.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app the way a launcher does, with Robolectric as its host: the application from the
 * manifest, then the launcher activity from the launcher intent. Run it with the README's start
 * command; it prints what the main window loaded and the plugin services it registered.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launcher).create();
        CordovaActivity activity = (CordovaActivity) controller.get();
        System.out.println("application: " + app.getClass().getName());
        System.out.println("activity: " + type.getName());
        System.out.println("web view loaded: " + shadowOf((WebView) activity.appView.getView()).getLastLoadedUrl());
        for (PluginEntry entry : activity.pluginEntries) {
            CordovaPlugin plugin = activity.appView.getPluginManager().getPlugin(entry.service);
            System.out.println("plugin service " + entry.service + " -> " + plugin.getClass().getName());
        }
        controller.start().resume().pause().stop().destroy();
    }
}
