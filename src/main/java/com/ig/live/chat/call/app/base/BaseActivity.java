/*
 * Sets up a Cordova activity in a fixed order that subclasses hook into. After the Cordova
 * onCreate, init lets a subclass read its inputs, and initConfig trims the configured plugin
 * entries to the names from initPluginList. Only then is the web view built and initialized with
 * that trimmed list, and setActView makes it the content view, which subclasses may replace.
 */
package com.ig.live.chat.call.app.base;

import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginEntry;

public class BaseActivity extends CordovaActivity {

    private static final String TAG = "BaseActivity";
    protected String  mLocalHost;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate: -----> time = " + System.currentTimeMillis());
        mLocalHost = "http://localhost:"+ preferences.getString("WKPort", "8080");
        init();
        initConfig();
        appView = makeWebView();
        // A view that already reports itself initialized is not initialized again.
        if (!appView.isInitialized()) {
            appView.init(cordovaInterface, pluginEntries, preferences);
        }
        cordovaInterface.onCordovaInit(appView.getPluginManager());

        // Wire the hardware volume controls to control media if desired.
        String volumePref = preferences.getString("DefaultVolumeStream", "");
        // The match ignores case, so "Media" also routes the volume keys to music volume; the
        // empty default leaves them unchanged.
        if ("media".equals(volumePref.toLowerCase(Locale.ENGLISH))) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        setActView();

    }


    @Override
    protected void init(){

    }

    protected void setActView(){
        Log.e(TAG, "setActView: '--------> dada dasdas ad ");
        setContentView(appView.getView());
        Log.e(TAG, "setActView: '--------> dada dasdas ad xxxx");
    }


    /**
     * Empty by default, so without an override initConfig drops every plugin entry.
     */
    protected ArrayList<String> initPluginList(){
        return new ArrayList<String>();
    }

    private void initConfig() {
        ArrayList<String> initPluginList = initPluginList();
        ArrayList<PluginEntry> filteredEntries = new ArrayList<>();
        for (int i = 0; i < pluginEntries.size(); i++) {
            PluginEntry pluginEntry = pluginEntries.get(i);
            // Entries whose service name is not in the list are dropped before appView.init, so
            // those plugins are never registered; null entries are skipped as well.
            if (pluginEntry != null && initPluginList.contains(pluginEntry.service)) {
                filteredEntries.add(pluginEntry);
                Log.e(TAG, "loadConfig: ----> service = " + pluginEntry.service);
                Log.e(TAG, "loadConfig: ----> pluginClass = " + pluginEntry.pluginClass);
            }
        }
        pluginEntries = filteredEntries;

    }

    /**
     * Base service names that subclasses extend; matching in initConfig is exact and
     * case-sensitive.
     */
    protected ArrayList<String> getInitPluginList(){
        ArrayList<String> initPluginList = new ArrayList<>();
        initPluginList.add("File");
        initPluginList.add("FileTransfer");
        initPluginList.add("IonicWebView");
        initPluginList.add("Whitelist");
        initPluginList.add("Device");
        initPluginList.add("NativeStorage");
        initPluginList.add("JsAction");
        initPluginList.add("SQLitePlugin");
        initPluginList.add("Media");
        initPluginList.add("Clipboard");
        initPluginList.add("NativePay");
        initPluginList.add("Adjust");
        initPluginList.add("FCM");
        initPluginList.add("CordovaHttpPlugin");
        return initPluginList;
    }

}
