/*
 * Full-screen web window for one call, identified by its act id, that can appear over the lock
 * screen. init builds a local page URL from intent extras and the stored "l_name" value, and
 * onCreate loads it. When the page sends "spinner", the act id is pushed onto MyApp.appList and
 * the list is reported back to the page. While its id is the last entry, socket, lifecycle and FCM
 * events are forwarded into the page as JavaScript calls, and other action events are forwarded
 * regardless. An ActionClose for its id or for "all" trims appList, reports it and finishes;
 * onDestroy removes the id again.
 */
package com.ig.live.chat.call.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ig.live.chat.call.app.MyApp;
import com.ig.live.chat.call.app.base.BaseActivity;
import com.ig.live.chat.call.app.socket.ReceivePayloadBean;
import com.ig.live.chat.call.app.util.KeyBoardListener;
import com.ig.live.chat.call.app.util.StatusBarUtil;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.cordova.fcm.FCMAction;
import org.apache.cordova.jsaction.ActionClose;
import org.apache.cordova.jsaction.ActionEvent;
import org.apache.cordova.jsaction.JsAction;
import org.apache.cordova.storage.SPUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AnswerCallActivity extends BaseActivity {

    private static final String TAG = "AnswerCallActivity";
    /**
     * This window's key in MyApp.appList, taken from the "act_id" extra.
     */
    private String mActId;
    private String mUrl;
    private int mScreenHeight = 0;

    @Override
    protected void init() {
        Intent intent = getIntent();
        String route = intent.getStringExtra("route");
        String url = intent.getStringExtra("url");
        mActId = intent.getStringExtra("act_id");
        String identity = SPUtils.getInstance().getString("l_name");
        mUrl = "http://localhost:8080/_app_file_/data/user/0/"
                + cordovaInterface.getContext().getPackageName() + "/files/app/" + identity + url + "?route=" + route;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // show over the lock screen, wake and keep the screen on
        int windowFlags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().addFlags(windowFlags);

        EventBus.getDefault().register(this);
        // Keeps the keyboard hidden at start and pans the window instead of resizing it when the
        // keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarUtil.translucent(getWindow(), Color.argb(0x40, 0, 0, 0), true);
        }
        // mUrl is set only by init, which must have run by this point or a null URL is loaded.
        appView.loadUrl(mUrl);
        appView.getView().setBackgroundColor(Color.BLACK);
        WindowManager wm = getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenHeight));
        // Uses the same one-shot height measurement as the main window: only the first layout
        // whose height changes sets up the keyboard listener.
        appView.getView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mScreenHeight != 0) {
                    return;
                }
                int newHeight = bottom - top;
                if(newHeight != oldBottom - oldTop) {
                    mScreenHeight = newHeight;
                    boolean hasNavigationBar = StatusBarUtil.getNavigationBarHeight11(AnswerCallActivity.this, mScreenHeight) > 0;
                    int navigationBarHeight = hasNavigationBar ? StatusBarUtil.getNavigationBarHeight(AnswerCallActivity.this) : 0;
                    KeyBoardListener.getInstance(navigationBarHeight).init(appView.getView());
                }
            }
        });
    }

    @Override
    public Object onMessage(String id, Object data) {
        Log.e(TAG, "onMessage: ----->  " + id);
        // "spinner" makes the page visible and pushes mActId once (a reload sends it again), which
        // makes this window the last entry; "main" goes first only when the list is empty (a call
        // started without the main window). For act id "a1", ["main"] becomes ["main", "a1"], and
        // [] becomes the same.
        if ("spinner".equals(id)) {
            appView.getView().setVisibility(View.VISIBLE);
            if (MyApp.appList.isEmpty()) {
                MyApp.appList.add("main");
            }
            if (!MyApp.appList.contains(mActId)) {
                MyApp.appList.add(mActId);
            }
            sendAppListEvent("open");
        } else if ("onPageFinished".equals(id)) {

        }
        // The base class result is returned for every id, including "spinner".
        return super.onMessage(id, data);
    }

    @Override
    protected ArrayList<String> initPluginList() {
        // Starts from the base plugin list and adds the two plugins this page needs.
        ArrayList<String> strings = getInitPluginList();
        strings.add("ChatCall");
        strings.add("CDVIonicKeyboard");
        return strings;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActionEventMsg(final ReceivePayloadBean msgBean) {
        // Only the window whose id is last in appList receives socket messages. An empty list
        // makes this lookup throw.
        if (!MyApp.appList.get(MyApp.appList.size() - 1).equals(mActId)) {
            return;
        }
        Log.e(TAG, "onActionEventMsg: -----> " + msgBean.type);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = String.format(Locale.ENGLISH, "window.JsAction.onMqttMessage(%d, %s)", msgBean.type, toJsValue(msgBean.data));
                appView.loadUrl("javascript:" +
                        url);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActionEvent(final ActionEvent event) throws JSONException {
        if (event.type == JsAction.EVENT_TYPE_MAIN) {
            if (!MyApp.appList.get(MyApp.appList.size() - 1).equals(mActId)) {
                return;
            }
            final String jsStr = String.format(Locale.ENGLISH, "JsAction.onEventDocument(%d, %s)",
                    event.event.equals("resume") ? JsAction.EVENT_DOCUMENT_ID_RESUME : JsAction.EVENT_DOCUMENT_ID_PAUSE, "");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    appView.loadUrl("javascript:" +
                            jsStr);
                }
            });
        } else {
            // Non-lifecycle events are forwarded through sendEvent without the top-window check.
            Log.e(TAG, "onActionEvent: -----> " + event.event);
            Log.e(TAG, "onActionEvent: -----> " + event.params);
            sendEvent(event.event, event.params);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActionEventClose(final ActionClose close) {
        Log.e(TAG, "onActionEventClose: -----> " + close.actId);
        Log.e(TAG, "onActionEventClose: -----> " + close.params);
        // "all" resets the list, so ["main","a1","a2"] becomes ["main"]. An exact id match removes
        // only that id, so closing a1 leaves ["main","a2"]. The list is sent before finish so the
        // page sees the trimmed state.
        if (TextUtils.equals(mActId, close.actId) || TextUtils.equals(close.actId, "all")) {
            if (TextUtils.equals(close.actId, "all")) {
                MyApp.appList.clear();
                MyApp.appList.add("main");
            } else {
                removeAppStr();
            }
            sendAppListEvent("close");
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFCMAction(final FCMAction actionEvent) {
        if (!MyApp.appList.get(MyApp.appList.size() - 1).equals(mActId)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = String.format("FCM.onEventDocument(%s, %s)", toJsValue(actionEvent.id), toJsValue(actionEvent.params));
                appView.loadUrl("javascript:" +
                        url);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After a close has already removed the id this is a no-op, and it also covers windows
        // destroyed without a close event.
        removeAppStr();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: ----> appList " + MyApp.appList);
    }

    private void removeAppStr() {
        if (MyApp.appList.contains(mActId)) {
            // remove(Object) drops only the first matching entry.
            MyApp.appList.remove(mActId);
        }
    }

    /**
     * Converts a value to a JavaScript literal the same way as the main window. Parseable JSON is
     * re-serialised, strings are quoted, and text that fails to parse is quoted whole.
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

    private void sendEvent(final String event, final JSONObject params) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The event name is quoted with JSONObject.quote, and params go through toJsValue.
                String url = String.format("window.JsAction.onEvent(%s, %s)", JSONObject.quote(String.valueOf(event)), toJsValue(params));
                appView.loadUrl("javascript:" +
                        url);
            }
        });
    }

    // 通知开启父窗口和当前窗口列表集合
    private void sendAppListEvent(final String action) {
        // Copies appList at call time. The page receives, for example,
        // window.JsAction.onEvent('open', ["main","a1"]).
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < MyApp.appList.size(); i++) {
            jsonArray.put(MyApp.appList.get(i));
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // JSONArray's toString yields JSON text, so the list arrives as an array literal.
                // The action is wrapped in single quotes as given.
                String url = String.format("window.JsAction.onEvent(%s, %s)", "'" + action + "'", jsonArray);
                appView.loadUrl("javascript:" +
                        url);
            }
        });
    }
}
