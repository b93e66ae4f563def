/*
 * Hosts the main Cordova page and relays native events into it. EventBus delivers socket payloads,
 * JS action events, FCM actions and message-sync events to the subscriber methods. Each handler
 * formats them as JavaScript calls such as window.JsAction.onMqttMessage and runs them through
 * appView.loadUrl("javascript:..."). The static MyApp.appList records the open web windows, and
 * several handlers forward only when its last entry is "main", so those events reach only the
 * topmost window. onCreate registers with EventBus and onDestroy unregisters, which bounds the
 * period during which the handlers fire.
 */
package com.ig.live.chat.call.app;

import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ig.live.chat.call.app.socket.ReceivePayloadBean;
import com.ig.live.chat.call.app.util.KeyBoardListener;
import com.ig.live.chat.call.app.util.SoundHelper;
import com.ig.live.chat.call.app.util.StatusBarUtil;

import java.util.Locale;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.fcm.FCMAction;
import org.apache.cordova.jsaction.ActionEvent;
import org.apache.cordova.jsaction.JsAction;
import org.apache.cordova.msgsync.MsgSyncEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends CordovaActivity
{
    private static final String TAG = "MainActivity";

    /**
     * Stays 0 until the first layout change that alters the view height. Once it is set, the
     * listener returns early, so the keyboard listener is set up only once.
     */
    private int mScreenHeight = 0;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // Pushes "main" so that handlers checking the last appList entry treat this window as the
        // top one until another window adds its id.
        MyApp.appList.add("main");
        // enable Cordova apps to be started in the background
        Bundle extras = getIntent().getExtras();

        // With the cdvStartInBackground extra set to true, the task goes behind other tasks while
        // the page still loads.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false))
        {
            moveTaskToBack(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The status bar tint is black at alpha 0x40, about a quarter opacity.
            StatusBarUtil.translucent(getWindow(), Color.argb(0x40, 0, 0, 0), false);
        }
        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);

        WindowManager wm = getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        // Pins the web view height to the display height in pixels from DisplayMetrics instead of
        // letting it fill its parent.
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenHeight));
        appView.getView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mScreenHeight != 0) {
                    return;
                }
                int newHeight = bottom - top;
                // On the first real layout the old bounds are 0, so a view laid out from 0 to 2200
                // gives newHeight 2200, which differs from 0 and is recorded.
                if(newHeight != oldBottom - oldTop) {
                    mScreenHeight = newHeight;
                    Log.e(TAG, "onLayoutChange: '----> mScreenHeight " + mScreenHeight);
                    // A positive result from getNavigationBarHeight11 for the measured height
                    // counts as a navigation bar, and only then is its real height fetched and
                    // passed to the KeyBoardListener singleton.
                    boolean hasNavigationBar = StatusBarUtil.getNavigationBarHeight11(MainActivity.this, mScreenHeight) > 0;
                    Log.e(TAG, "onLayoutChange: '----> hasNavigationBar " + hasNavigationBar);
                    int navigationBarHeight = hasNavigationBar ? StatusBarUtil.getNavigationBarHeight(MainActivity.this) : 0;
                    Log.e(TAG, "onLayoutChange: '----> navigationBarHeight " + navigationBarHeight);
                    KeyBoardListener.getInstance(navigationBarHeight).init(appView.getView());
                }
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // getSystemService(Class) needs API 23, hence the version check; this clears every
            // notification the app has posted when the main window is created.
            NotificationManager manager = cordovaInterface.getContext().getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.cancelAll();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActionEventMsg(final ReceivePayloadBean msgBean) {
        Log.e(TAG, "onActionEventMsg: -----> " + msgBean.type);
        // Types 9, 10 and 101 are forwarded even when another window is on top, and any other type
        // only when "main" is last. Because of short-circuit evaluation the appList lookup runs
        // only for other types, and it throws IndexOutOfBoundsException if the list is empty.
        if (msgBean.type == 9 ||
                msgBean.type == 10 ||
                msgBean.type == 101 ||
        MyApp.appList.get(MyApp.appList.size() - 1).equals("main")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Locale.ENGLISH keeps %d in ASCII digits. For example, type 9 with data
                    // {"a":1} becomes window.JsAction.onMqttMessage(9, {"a":1}).
                    String url = String.format(Locale.ENGLISH, "window.JsAction.onMqttMessage(%d, %s)", msgBean.type, toJsValue(msgBean.data));
                    appView.loadUrl("javascript:" +
                            url);
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActionEvent(final ActionEvent actionEvent) throws JSONException {
        Log.e(TAG, "onActionEvent: -----> " + actionEvent.event);
        Log.e(TAG, "onActionEvent: -----> " + actionEvent.params);
        // Lifecycle events: "resume" maps to EVENT_DOCUMENT_ID_RESUME and any other name to the
        // pause id. The second %s receives an empty string, so only the id is passed.
        if (actionEvent.type == JsAction.EVENT_TYPE_MAIN) {
            if (!MyApp.appList.get(MyApp.appList.size() - 1).equals("main")) {
                return;
            }
            final String jsStr = String.format(Locale.ENGLISH, "JsAction.onEventDocument(%d, %s)",
                    actionEvent.event.equals("resume") ? JsAction.EVENT_DOCUMENT_ID_RESUME : JsAction.EVENT_DOCUMENT_ID_PAUSE, "");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    appView.loadUrl("javascript:" +
                            jsStr);
                }
            });
        } else {
            // Non-lifecycle events skip the top-window check. For example, event "login" with
            // params {"x":1} becomes window.JsAction.onEvent("login", {"x":1}).
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String url = String.format("window.JsAction.onEvent(%s, %s)", JSONObject.quote(String.valueOf(actionEvent.event)), toJsValue(actionEvent.params));
                    appView.loadUrl("javascript:" +
                            url);
                }
            });
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFCMAction(final FCMAction actionEvent) {
        if (!MyApp.appList.get(MyApp.appList.size() - 1).equals("main")) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both arguments go through toJsValue, so an id of 42 stays numeric while an id
                // like abc arrives as the string "abc".
                String url = String.format("FCM.onEventDocument(%s, %s)", toJsValue(actionEvent.id), toJsValue(actionEvent.params));
                appView.loadUrl("javascript:" +
                        url);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActionEventSync(final MsgSyncEvent msgSyncEvent) {
        // Event 0 reports the action name and the app list to JsAction.onEvent. Any other value
        // calls MsgSync.onEventDocument with the event number and params.
        if (msgSyncEvent.event == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String url = String.format("window.JsAction.onEvent(%s, %s)", JSONObject.quote(String.valueOf(msgSyncEvent.action)), toJsValue(msgSyncEvent.appList));
                    appView.loadUrl("javascript:" +
                            url);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String url = String.format(Locale.ENGLISH, "MsgSync.onEventDocument(%d, %s)", msgSyncEvent.event, toJsValue(msgSyncEvent.params));
                    appView.loadUrl("javascript:" +
                            url);
                }
            });
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Stops whatever SoundHelper is playing when the activity comes back from the stopped
        // state.
        SoundHelper.get().stopSound();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This removes nothing from appList, so the "main" entry outlives this activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: ----> appList " + MyApp.appList);
    }

    /**
     * Turns a value into a JavaScript literal by re-parsing its text. For example, 12 gives 12,
     * {"a":1} gives the re-serialised object, a bare word like hello gives "hello", and null gives
     * null. Text that fails to parse, such as {a, is returned quoted as a whole.
     */
    private static String toJsValue(Object value) {
        String text = String.valueOf(value);
        try {
            Object parsed = new JSONTokener(text).nextValue();
            if (parsed instanceof String) {
                return JSONObject.quote((String) parsed);
            }
            return String.valueOf(parsed);
        } catch (JSONException e) {
            return JSONObject.quote(text);
        }
    }
}
