/*
 * Builds Cordova configuration without a Cordova activity. initView stores the context and intent,
 * parses config.xml into preferences and plugin entries, and layers the intent extras over the
 * preferences. preferences and pluginEntries stay null until initView runs, and appView and
 * cordovaInterface are never assigned in this class. Each call parses the file again and replaces
 * the previous values.
 */
package com.ig.live.chat.call.app.activity;

import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.apache.cordova.Config;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;

public class MyAppView {
    protected CordovaWebView appView;
    protected CordovaInterfaceImpl cordovaInterface;
    protected ArrayList<PluginEntry> pluginEntries;
    protected CordovaPreferences preferences;
    private Context mContext;
    private Intent mIntent;
    public void initView(Context context, Intent intent) {
        mContext = context;
        mIntent = intent;
        loadConfig();
    }

    /**
     * Loads preferences and plugin entries from config.xml.
     */
    private void loadConfig() {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(mContext);
        preferences = parser.getPreferences();
        // Intent extras are laid over the parsed preferences; an intent without extras passes
        // null.
        preferences.setPreferencesBundle(mIntent.getExtras());
        pluginEntries = parser.getPluginEntries();
        // Publishes this parser through the static Config.parser, so later readers of Config see
        // this config.xml. Cordova keeps that field package-private, hence reflection.
        try {
            Field field = Config.class.getDeclaredField("parser");
            field.setAccessible(true);
            field.set(null, parser);
        } catch (ReflectiveOperationException e) {
            // If the field is absent or cannot be set, initView fails with an
            // IllegalStateException wrapping the cause.
            throw new IllegalStateException(e);
        }
    }
}
