/*
 * Hosts one web page in a Cordova web view, set up from the OpenParams parcel in the launching
 * intent, and pushes native events into the page by loading javascript: URLs. Screens share the
 * static MyApp.appList as a stack of actIds whose last entry counts as the foreground screen. The
 * message, main-event and FCMAction handlers act only when this screen's actId is last. Each
 * change to that list is posted as a MsgSyncEvent and also sent to the page. init runs inside the
 * base onCreate, so mOpenParams is set before the plugin list and the rest of onCreate read it.
 */
package com.ig.live.chat.call.app.activity;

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
import android.widget.ProgressBar;

import com.ig.live.chat.call.app.MyApp;
import com.ig.live.chat.call.app.R;
import com.ig.live.chat.call.app.base.BaseActivity;
import com.ig.live.chat.call.app.entity.OpenParams;
import com.ig.live.chat.call.app.socket.ReceivePayloadBean;
import com.ig.live.chat.call.app.util.KeyBoardListener;
import com.ig.live.chat.call.app.util.StatusBarUtil;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.cordova.fcm.FCMAction;
import org.apache.cordova.jsaction.ActionClose;
import org.apache.cordova.jsaction.ActionEvent;
import org.apache.cordova.jsaction.JsAction;
import org.apache.cordova.msgsync.MsgSyncEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WebJsActivity extends BaseActivity {

    private static final String TAG = "WebJsActivity";
    /**
     * Filled by init from the "openParams" extra. isFullScreen 1 or 2 selects the full-screen
     * layout, and 2 also gives the web view a black background.
     */
    private OpenParams mOpenParams;
    private String mUrl;
    private FrameLayout fl_base;
    private ProgressBar pb_loading;
    /**
     * Stays 0 until the first layout pass whose height changed; once set, the layout listener
     * returns at once, so KeyBoardListener is set up only once.
     */
    private int mScreenHeight= 0;
    /**
     * True only for isFullScreen 1 or 2 on API 23 and above; it decides whether the layout
     * listener is registered.
     */
    private boolean isNeedKeyBoardListener = false;


    @Override
    protected void init() {
        // The base onCreate calls this before initConfig, and initConfig calls initPluginList, so
        // mOpenParams must be read here first; the lines below need the extra to be present.
        mOpenParams = getIntent().getParcelableExtra("openParams");
        Log.e(TAG, "onCreate: '-----> x" + mOpenParams.url);
        Log.e(TAG, "onCreate: '-----> x" + mOpenParams.isFullScreen);
        Log.e(TAG, "onCreate: '-----> x" + mOpenParams.pluginList.size());
        mUrl = mOpenParams.url;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);

        // Modes 1 and 2 pan the window over the keyboard instead of resizing it and, from API 23,
        // draw under a translucent status bar. Any other value resizes for the keyboard and uses a
        // white status bar with dark icons.
        if (mOpenParams.isFullScreen == 1 || mOpenParams.isFullScreen == 2) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StatusBarUtil.translucent(getWindow(), 0x40000000,  mOpenParams.isFullScreen == 2);
                isNeedKeyBoardListener = true;

            }
        } else {
            Log.e(TAG, "onCreate: -----> xxxx ImmersionBar ");
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            StatusBarUtil.setColor(this, getResources().getColor(R.color.white), 1);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        appView.loadUrl(mUrl);

        if ( mOpenParams.isFullScreen == 2){
            appView.getView().setBackgroundColor(Color.BLACK);
        }

        if ( mOpenParams.isFullScreen == 1 || mOpenParams.isFullScreen == 2){
            WindowManager windowManager = getWindowManager();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            int realHeight = displayMetrics.heightPixels;
            // Full-screen modes give the web view a fixed pixel height taken from the display
            // metrics rather than the parent's size; a 2340-pixel-tall display gives a
            // 2340-pixel-tall view.
            appView.getView().setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    realHeight
            ));
        }else {
            appView.getView().setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
        }

        if (isNeedKeyBoardListener){

            appView.getView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    //获取软键盘弹出高度的实际策略：当键盘弹出的时候Activity的高度会被压缩，压缩高度就等于软件盘的高度，那我们只需要在键盘弹出之前就拿到Activity的完整高度，
                    //再在键盘弹出后将实时的Activity高度与完整高度做差即可。
                    if(mScreenHeight!=0){
                        return;
                    }
                    // Example: the first layout goes from 0 to 2340 pixels tall, the heights
                    // differ, so 2340 is saved and the keyboard listener is set up. A pass with an
                    // unchanged height is skipped and the next one is checked.
                    int screenHeight = bottom-top;
                    if (screenHeight!=oldBottom-oldTop) {
                        mScreenHeight = screenHeight;//初始化完整测量Activity尺寸保存起来
                        // Stays 0 when getNavigationBarHeight11 reports no room for a navigation
                        // bar, so KeyBoardListener gets no offset.
                        int navigationBarHeight =0;
                        //判断root View的高度是否大于Activity尺寸
                        //如果大于，说明是可以显示NavigationBar的，我们保存这个NavigationBar的高度
                        if(StatusBarUtil.getNavigationBarHeight11(WebJsActivity.this,mScreenHeight)>0){
                            //不同手机获取NavigationBar高度的API有可能返回负值或者-1同样意味着没有NavigationBar
                            navigationBarHeight = StatusBarUtil.getNavigationBarHeight(WebJsActivity.this);
                        }
                        //键盘监听的初始化只能放在这，因为键盘监听的接口中将Activity完整尺寸作为固定参数，如果不是屏幕第一次初始化放入真实的Activity完整尺寸将影响键盘高度的计算
                        KeyBoardListener.getInstance(navigationBarHeight).init(appView.getView());
                    }
                }
            });
        }
    }


    @Override
    public Object onMessage(String id, Object data) {
        Log.e(TAG, "onMessage: ----->  " + id);
        if ("spinner".equals(id)) {
            appView.getView().setVisibility(View.VISIBLE);
            // The "spinner" message makes the page visible and pushes this screen's actId onto the
            // stack, once: a reload sends it again. The stack is then broadcast as "open".
            if (!MyApp.appList.contains(mOpenParams.actId)) {
                MyApp.appList.add(mOpenParams.actId);
            }
            Log.e(TAG, "onResume: ----> appList " + MyApp.appList);
            // 画面打开事件
            sendAppListEvent("open");
        }

        return super.onMessage(id, data);
    }

    @Override
    protected ArrayList<String> initPluginList() {
        ArrayList<String> initPluginList = getInitPluginList();
        // Extra services from the open parameters are added to the base set. Duplicates do no harm
        // because initConfig only tests membership.
        if (mOpenParams != null && mOpenParams.pluginList.size() > 0) {
            initPluginList.addAll(mOpenParams.pluginList);
        }
        return initPluginList;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActionEventMsg(ReceivePayloadBean msgBean) {
        // Types 9, 10 and 101 are never forwarded; every other type reaches only the foreground
        // page as window.JsAction.onMqttMessage(type, data).
        if (msgBean.type != 9 &&
                msgBean.type != 10 &&
                msgBean.type != 101
        ) {
            if (!MyApp.appList.get(MyApp.appList.size() - 1).equals(mOpenParams.actId)) {
                return;
            }
            Log.e(TAG, "onActionEventMsg: -----> " + msgBean.type);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Data that does not parse as a JSON value is logged and dropped rather than
                    // written into the script.
                    String data = toJsValue(msgBean.data);
                    if (data == null) {
                        Log.e(TAG, "onActionEventMsg: -----> invalid data " + msgBean.type);
                        return;
                    }
                    String template = "window.JsAction.onMqttMessage(%d, %s)";
                    String js = String.format(Locale.ENGLISH, template, msgBean.type, data);
                    appView.loadUrl("javascript:" + js);
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActionEvent(ActionEvent actionEvent) throws JSONException {

        // Main-type events become a document resume or pause call for the foreground page; any
        // event name other than "resume" counts as pause.
        if (actionEvent.type == JsAction.EVENT_TYPE_MAIN) {
            if (!MyApp.appList.get(MyApp.appList.size() - 1).equals(mOpenParams.actId)) {
                return;
            }

            String jsStr;
            if (actionEvent.event.equals("resume")) {
                jsStr = String.format(Locale.ENGLISH, "JsAction.onEventDocument(%d, %s)", JsAction.EVENT_DOCUMENT_ID_RESUME, "");
            } else {
                jsStr = String.format(Locale.ENGLISH, "JsAction.onEventDocument(%d, %s)", JsAction.EVENT_DOCUMENT_ID_PAUSE, "");
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    appView.loadUrl("javascript:" + jsStr);
                }
            });

        } else {
            // This branch has no foreground check, so every open WebJsActivity forwards these
            // events to its page.
            Log.e(TAG, "onActionEvent: -----> " + actionEvent.event);
            Log.e(TAG, "onActionEvent: -----> " + actionEvent.params);
            sendEvent(actionEvent.event, actionEvent.params);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActionEventClose(ActionClose actionEvent) {
        Log.e(TAG, "onActionEventClose: -----> " + actionEvent.actId);
        Log.e(TAG, "onActionEventClose: -----> " + actionEvent.params);
        // Reacts only to its own actId or to "all". With "all", every open screen resets the list
        // to just "main", broadcasts it and finishes.
        if (TextUtils.equals(mOpenParams.actId, actionEvent.actId) ||
                TextUtils.equals(actionEvent.actId, "all")
        ) {

            // 画面关闭事件
            if (TextUtils.equals(actionEvent.actId, "all")) {
                MyApp.appList.clear();
                MyApp.appList.add("main");
            } else {
                removeAppStr();
            }
            sendAppListEvent("close");
            // The onDestroy that follows finish calls removeAppStr again, which finds nothing left
            // to remove.
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFCMAction(FCMAction actionEvent) {
        if (!MyApp.appList.get(MyApp.appList.size() - 1).equals(mOpenParams.actId)) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both id and params go through toJsValue; if either fails to parse, nothing is
                // sent.
                String id = toJsValue(actionEvent.id);
                String params = toJsValue(actionEvent.params);
                if (id == null || params == null) {
                    Log.e(TAG, "onFCMAction: -----> invalid data");
                    return;
                }
                String template = "FCM.onEventDocument(%s, %s)";
                String js = String.format(template, id, params);
                appView.loadUrl("javascript:" + js);
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops this actId even when no close event ran, so a destroyed screen is not left on the
        // stack.
        removeAppStr();
        EventBus.getDefault().unregister(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: ----> appList " + MyApp.appList);
    }

    private void removeAppStr() {
        // onMessage keeps the ids unique, so removing one occurrence removes the screen entirely.
        if (MyApp.appList.contains(mOpenParams.actId)) {
            MyApp.appList.remove(mOpenParams.actId);
        }
    }

    private void sendEvent(String event, JSONObject params) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String template = "window.JsAction.onEvent(%s, %s)";
                // JSONObject.quote turns the event name into an escaped JS string literal; params
                // is written through its toString, or as null when absent.
                String js = String.format(template, JSONObject.quote(event), params);
                appView.loadUrl("javascript:" + js);
            }
        });
    }

    private static String toJsValue(Object value) {
        try {
            // Reparses the value's text so only a well-formed JSON value reaches the script.
            // Example: {"a":1} comes back as an object literal, plain abc is read as a string and
            // returned quoted, a null value becomes null, and an empty string throws, so the
            // method returns null.
            Object parsed = new JSONTokener(String.valueOf(value)).nextValue();
            if (parsed instanceof String) {
                return JSONObject.quote((String) parsed);
            }
            return String.valueOf(parsed);
        } catch (JSONException e) {
            return null;
        }
    }

    private void sendAppListEvent(String type) {
        // Copies the list into a JSONArray snapshot. The snapshot is posted for other subscribers
        // and also passed to this page as window.JsAction.onEvent('open' or 'close', [ids]).
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < MyApp.appList.size(); i++) {
            jsonArray.put(MyApp.appList.get(i));
        }

        EventBus.getDefault().post(new MsgSyncEvent(type, jsonArray));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String template = "window.JsAction.onEvent(%s, %s)";
                String js = String.format(template, "'" + type + "'", jsonArray);
                appView.loadUrl("javascript:" + js);
            }
        });
    }
}
