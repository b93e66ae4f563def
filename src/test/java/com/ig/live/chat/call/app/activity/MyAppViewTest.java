/*
 * Checks that MyAppView reads config.xml into its preferences and plugin entries and that Config
 * then returns the same objects and start URL.
 */
package com.ig.live.chat.call.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.apache.cordova.Config;
import org.apache.cordova.HostedTest;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MyAppViewTest extends HostedTest {

    @Test
    public void readsConfigXmlAndPublishesItThroughConfig() {
        MyAppView view = new MyAppView();
        view.initView(RuntimeEnvironment.getApplication(), new Intent().putExtra("WKPort", "9090"));

        // The WKPort extra of 9090 does not override config.xml, whose value of 8080 is read.
        assertEquals("8080", view.preferences.getString("WKPort", null));
        assertEquals(7, view.pluginEntries.size());
        // Order follows config.xml, with JsAction as the first of the seven entries.
        assertEquals("JsAction", view.pluginEntries.get(0).service);
        assertSame(view.preferences, Config.getPreferences());
        assertEquals(view.pluginEntries, Config.getPluginEntries());
        assertEquals("file:///android_asset/www/index.html", Config.getStartUrl());
    }
}
