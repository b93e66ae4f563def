/*
 * Application class holding process-wide state: a static self reference, a foreground flag kept
 * current by an ApplicationListener, and appList. appList is the ordered list of open web windows
 * ("main" plus call ids). The activities use its last entry to decide which window handles events.
 */
package com.ig.live.chat.call.app;

import android.app.Activity;
import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.ig.live.chat.call.app.util.ApplicationListener;
import com.luck.picture.lib.app.IApp;
import com.luck.picture.lib.app.PictureAppMaster;
import com.luck.picture.lib.engine.PictureSelectorEngine;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.thumbpicker.PictureSelectorEngineImp;

public class MyApp extends MultiDexApplication implements IApp {

    /**
     * 判断是否在前台
     */
    public static boolean isAppForeground;

    /**
     * Assigned in onCreate, so get() returns null before the application has been created.
     */
    private static MyApp sMyApp;

    /**
     * A plain ArrayList with no locking, shared through a static field by every activity.
     */
    public static List<String> appList = new ArrayList<>();
    @Override
    public void onCreate() {
        super.onCreate();
        // Registers this instance with PictureAppMaster before anything asks it for the picture
        // selector engine.
        PictureAppMaster.getInstance().setApp(this);
        sMyApp = this;
        /*
         监听应用是否前台
         */
        registerActivityLifecycleCallbacks(new ApplicationListener(
                new ApplicationListener.IMyApplicationListener() {
                    @Override
                    public void onAppForegroundChange(boolean isBackground) {
                        isAppForeground = !isBackground;
                    }

                    @Override
                    public void onActivityChange(Activity activity) {

                    }


                }));
    }

    public static MyApp get() {
        return sMyApp;
    }

    public boolean isAppForeground() {
        return isAppForeground;
    }


    @Override
    public PictureSelectorEngine getPictureSelectorEngine() {
        // Creates a fresh engine on every call.
        return new PictureSelectorEngineImp();
    }


    @Override
    public Context getAppContext() {
        return this;
    }
}
