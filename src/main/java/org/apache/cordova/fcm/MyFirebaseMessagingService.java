/*
 * A Firebase messaging service with two jobs. handleIntent reads msg_type from every incoming
 * intent, and for type 28 it opens the answer-call activity. Before opening it, the full call data
 * is serialized and stored through SPUtils, and the route values are passed as intent extras.
 * onNewToken wraps the refreshed token in an FCMAction with FCM.EVENT_TOKEN and posts it on the
 * default EventBus. Whether the call screen opens depends on isAppRunning and the static
 * MyApp.isAppForeground flag.
 */
package org.apache.cordova.fcm;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ig.live.chat.call.app.MyApp;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.cordova.storage.SPUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMessaging";

    /**
     * 处理推送意图，msg_type 为 28 时打开来电接听界面
     * @param intent 传入的意图（用于获取 extras 数据）
     */
    @Override
    public void handleIntent(Intent intent) {
        // The base class handles the intent first; the extras are checked afterwards.
        super.handleIntent(intent);
        Bundle bundle = intent.getExtras();
        if(bundle == null){
            return;
        }

        String msgType = bundle.getString("msg_type", "-1");
        // msg_type defaults to "-1" when absent, which lands in the default case. A value that is
        // present must parse as an int, or parseInt throws here.
        int pushMsgType = Integer.parseInt(msgType);
        Log.e(TAG, "handleIntent: '------> "+pushMsgType);
        switch (pushMsgType){
            case 28: // 来电
                // The screen opens when no task of this package is found, or when the app is in
                // the foreground. If the app is running in the background, nothing happens.
                if(isAppRunning(getApplicationContext() , getApplicationContext().getPackageName())){
                    if(!MyApp.isAppForeground){
                        return;
                    }
                    startAnswerActivity(bundle);
                }else {
                    startAnswerActivity(bundle);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // This only logs the sender, the data payload and the notification body; no action is
        // taken.
        Log.d(TAG, "From: " + message.getFrom());

        if (message.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + message.getData());
        }

        if (message.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + message.getNotification().getBody());
        }
    }

    /**
     * 令牌刷新时调用，通过 EventBus 发送新令牌。
     *
     * @param token  由 Firebase 重新生成的新 FCM 令牌
     */
    @Override
    public void onNewToken(String token) {
        // The token is sent as {"token": token}. A failure while building or posting the event is
        // printed and then ignored.
        try {
            Log.d(TAG, "Refreshed token received");
            JSONObject object = new JSONObject();
            object.put("token" , token);
            EventBus.getDefault().post(new FCMAction(FCM.EVENT_TOKEN, object));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void sendNotification(String messageBody) {
    }

    /**
     * 判断app 是否启动
     */
    public static boolean isAppRunning(Context context, String packageName ) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Checks up to 100 running tasks and matches the package of each task's base activity. An
        // empty list returns false.
        List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(100);
        if(tasksInfo.size() <= 0){
            return false;
        }
        for (ActivityManager.RunningTaskInfo taskInfo : tasksInfo){
            if(taskInfo.baseActivity.getPackageName().equals(packageName)){
                return true;
            }
        }
        return false;
    }

    private void startMyActivity(String activity) {
        startMyActivity(activity , null);
    }

    /**
     * 启动应用界面
     */
    private void startMyActivity(String activity, HashMap<String,String> data) {
        Context context = getApplicationContext();
        String packName = context.getPackageName();
        Intent mainIntent = new Intent();
        // The activity argument is appended directly to the package name, so it must begin with a
        // dot. ".activity.AnswerCallActivity" becomes packName followed by that suffix.
        ComponentName cn = new ComponentName(packName, packName + activity);
        // NEW_TASK is required when an activity is started from a context that is not an activity,
        // such as this service's application context.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.setComponent(cn);
        if(data != null){
            Set<String> scheme = data.keySet();
            // Each map entry becomes a string extra under the same key.
            for(String key : scheme){
                mainIntent.putExtra(key , data.get(key));
            }
        }

        context.startActivity(mainIntent);
    }

    private void startAnswerActivity(Bundle bundle) {
        Log.e(TAG, "startAnswerActivity: '------> xxxxxxxxxxxxx " );
        CallBean bean = new CallBean(bundle);
        // Example: type "1" and caller "abc" give "/chat-view/1/abc/2/1/". A null field appears as
        // the text "null".
        String chatView = "/chat-view/"+bean.type+"/"+bean.caller+"/2/1/";
        HashMap<String,String> data = new HashMap<>();
        data.put("url" , "/call_chat/index.html");
        data.put("route" , chatView);
        data.put("act_id" , "call_chat");
        String jsonStr = JSON.toJSONString(bean);
        // The bean is stored as JSON under call_bean_info before startMyActivity runs, so the data
        // is already saved when the screen opens.
        SPUtils.getInstance().put("call_bean_info" , jsonStr);
        startMyActivity(".activity.AnswerCallActivity" , data);
    }
}
