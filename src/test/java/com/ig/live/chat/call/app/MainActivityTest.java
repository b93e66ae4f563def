package com.ig.live.chat.call.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityThread;
import android.content.Intent;

import org.apache.cordova.TestHost;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() throws Exception {
        TestHost.reset();
    }

    @Test
    public void launcherIntentStartsMainWindow() throws Exception {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = TestHost.launch(MainActivity.class, launcher).get();

        System.out.println("APP " + ActivityThread.currentApplication());
        Object at = ActivityThread.currentActivityThread();
        java.lang.reflect.Field f = ActivityThread.class.getDeclaredField("mActivities");
        f.setAccessible(true);
        System.out.println("ACTS " + f.get(at));
        for (Object r : ((java.util.Map<?,?>) f.get(at)).values()) { for (String n : new String[]{"paused","stopped","activity"}) { java.lang.reflect.Field g = r.getClass().getDeclaredField(n); g.setAccessible(true); System.out.println("REC " + n + "=" + g.get(r)); } }
        TestHost.launch(com.ig.live.chat.call.app.lineapi.LineAuthenticationCallbackActivity.class, new Intent());
        for (Object r : ((java.util.Map<?,?>) f.get(at)).values()) { for (String n : new String[]{"paused","stopped","activity"}) { java.lang.reflect.Field g = r.getClass().getDeclaredField(n); g.setAccessible(true); System.out.println("REC2 " + n + "=" + g.get(r)); } }
        android.webkit.WebView wv = (android.webkit.WebView) TestHost.webView(activity).getView();
        System.out.println("HIST " + wv.copyBackForwardList().getCurrentItem().getUrl() + " " + wv.getUrl());
        assertEquals("file:///android_asset/www/index.html", TestHost.lastUrl(activity));
        assertEquals("[main]", MyApp.appList.toString());
        assertTrue(EventBus.getDefault().isRegistered(activity));
        assertNotNull(TestHost.webView(activity).getPluginManager().getPlugin("VideoPlay"));

    }
}
