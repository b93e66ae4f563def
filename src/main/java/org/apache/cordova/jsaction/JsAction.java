/*
 * Cordova plugin that dispatches JavaScript calls by action name. Each call parses its first
 * argument as a JSON object. "open" starts a WebJsActivity. "close" and "sendMessage" post events
 * on the EventBus. "action" switches on a numeric code covering reverse geocoding, APK download,
 * permission queries, settings screens and a retry dialog. "connectMQ" stores or clears MQTT
 * credentials and starts or stops the MQTT service. Results return either through the
 * CallbackContext or, for download progress, by evaluating JsAction.onEventDocument in the WebView
 * through backEvent.
 */
package org.apache.cordova.jsaction;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.ig.live.chat.call.app.R;
import com.ig.live.chat.call.app.activity.WebJsActivity;
import com.ig.live.chat.call.app.data.DataSource;
import com.ig.live.chat.call.app.data.MQTTInfo;
import com.ig.live.chat.call.app.entity.OpenParams;
import com.ig.live.chat.call.app.socket.MQTTManager;
import com.ig.live.chat.call.app.socket.ReceivePayloadBean;
import com.qw.soul.permission.SoulPermission;
import com.qw.soul.permission.bean.Permission;
import com.qw.soul.permission.bean.Permissions;
import com.qw.soul.permission.callbcak.CheckRequestPermissionsListener;
import com.qw.soul.permission.callbcak.GoAppDetailCallBack;
import com.zallario.DownloadManager;
import com.zallario.UploadUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.geolocation.LocationObj;
import org.apache.cordova.geolocation.LocationUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 返回js调用本地接口 交互定义
 */
public class JsAction extends CordovaPlugin {

    private static final String TAG = "JsAction";

    /**
     * EVENT_TYPE_PAGE is the type given to ActionEvent for action code 1. EVENT_DOCUMENT_ID_APK is
     * the id passed to onEventDocument for download updates.
     */
    public final static int EVENT_TYPE_MAIN = 1; // 客户端
    public final static int EVENT_TYPE_PAGE = 2; // 上一个页面
    public final static int EVENT_DOCUMENT_ID_APK = 100;// apk

    public final static int EVENT_DOCUMENT_ID_RESUME = 1;//  onResume
    public final static int EVENT_DOCUMENT_ID_PAUSE = 2;  // onPause

    public final static int EVENT_ID_PAGE = 1;

    /**
     * Returning true marks the action as handled; false lets Cordova report the action as unknown.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.e(TAG, "execute: '-------> " + action);
        // args.getString(0) is read here, before any dispatch, so every action, including
        // MQStatus, needs at least one argument or a JSONException is thrown.
        Log.e(TAG, "execute: '-------> " + args.getString(0));
        //  注意，传递是参数，只能传递 一个，并且类型是JsonObject
        //  1 打开一个新的H5页面:{"url":"xxxx","pluginList":["nativePlugin01","Unity"],"isFullScreen":0,"actId":"123"}
        if (action.equals("open")) {
            // The first argument's string form is parsed as a JSON object. Invalid text throws
            // JSONException out of execute.
            openActivity(new JSONObject(args.getString(0)));
            return true;
        }

        //  2 关闭一个H5页面: {"actId":"213","params":{"data":""}}
        if (action.equals("close")) {
            sendCloseBus(new JSONObject(args.getString(0)));
            return true;
        }

        // 3 发送事件：{"type":2,"params":{"data":""}}
        if (action.equals("sendMessage")) {
            sendEventBus(new JSONObject(args.getString(0)));
            return true;
        }

        // 系统实现执行
        if(action.equals("action")){
            executeAction(new JSONObject(args.getString(0)),callbackContext);
            return true;
        }

        // 自动连接MQTT服务
        if(action.equals("connectMQ")){
            executeConnectMQ(new JSONObject(args.getString(0)));
            return true;
        }

        // 查询MQTT连接状态
        if(action.equals("MQStatus")){
             // Answers 2 when MQTTManager reports a connection and 0 otherwise; no other value is
             // sent.
             if(MQTTManager.judgeConnect()){
                 callbackContext.success(2);   // 连接中
             }else{
                 callbackContext.success(0);  // 未连接
             }
            return true;
        }
        return false;
    }

    /**
     * An empty or missing url returns without starting anything and without a reply. isFullScreen
     * defaults to 1 and is passed as the orientation. A missing pluginList gives an empty list.
     */
    private void openActivity(JSONObject obj) {
        String url = obj.optString("url");
        if (TextUtils.isEmpty(url)) return;
        int orientation = obj.optInt("isFullScreen", 1);
        String actId = obj.optString("actId");
        JSONArray array = obj.optJSONArray("pluginList");
        ArrayList<String> listPlugins = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                listPlugins.add(array.optString(i));
            }
        }
        OpenParams params = new OpenParams(url, actId, orientation, listPlugins);
        Intent intent = new Intent(cordova.getActivity().getApplicationContext(), WebJsActivity.class);
        intent.putExtra("openParams", params);
        // Registering this plugin with request code 500 makes Cordova route the activity's result
        // back to this plugin.
        cordova.startActivityForResult(this, intent, 500);
    }

    private void sendEventBus(JSONObject object) throws JSONException {
        // A missing type becomes -1000. A missing params object makes getJSONObject throw, so no
        // event is posted.
        int type = object.optInt("type", -1000);
        JSONObject params = object.getJSONObject("params");
        ReceivePayloadBean eventMsg = new ReceivePayloadBean();
        eventMsg.type = type;
        eventMsg.data = params;
        EventBus.getDefault().post(eventMsg);
    }

    private void sendCloseBus(JSONObject object) throws JSONException {
        // A missing actId becomes "". params is required: getJSONObject throws when it is absent.
        String actId = object.optString("actId", "");
        JSONObject params = object.getJSONObject("params");
        ActionClose event = new ActionClose(actId, params);
        EventBus.getDefault().post(event);
    }

    /**
     * A missing action code reads as 0 and matches no case. Unmatched codes, and codes 1, 100, 110
     * and 111, never answer callbackContext.
     */
    private void executeAction(JSONObject object,final CallbackContext callbackContext) throws JSONException {
        int action = object.optInt("action");
        Log.e(TAG, "executeAction: '------.>"+ action );
        switch (action){

            case 1: // 调用客户端事件，并通过EventBus转发到调用页面
                Log.e(TAG, "executeAction: 'dasdasdasdsadasdasd xxxxx " );
                String event = object.optString("event");
                JSONObject params = object.optJSONObject("params");
                // Always posted with EVENT_TYPE_PAGE; params is null when absent.
                ActionEvent eventMsg = new ActionEvent(EVENT_TYPE_PAGE, event, params);
                EventBus.getDefault().post(eventMsg);
                break;
            case 2: // 根据经纬度解析地址
                // lat and lng must be present as numeric strings; optString gives "" when a key is
                // missing, and parseDouble then throws NumberFormatException. Geocoding runs
                // synchronously on this thread.
                LocationObj obj =  LocationUtils.parseLocation(Double.parseDouble(object.optString("lat")),Double.parseDouble(object.optString("lng")));
                JSONObject jsobj = LocationUtils.parseJsBackObj(obj);
                // A failed or empty lookup answers with an error carrying "".
                if(jsobj==null)
                    callbackContext.error("");
                else{
                    callbackContext.success(jsobj);
                }

                break;
            case 100:
                String downloadUrl = object.optString("url");
                String filename = object.optString("file_name");
                Log.e(TAG, "---- download action " + object.toString());
                // Progress and the final result reach JavaScript through backEvent, not through
                // callbackContext.
                downLoadApk(downloadUrl, filename);
                break;
            // 询问相机权限,语音录制权限,电话状态权限,内存读写权限
            case 101:
                // Answers through checkPermission: success only if all four permissions are
                // granted.
                checkPermission(callbackContext, "android.permission.CAMERA", "android.permission.RECORD_AUDIO","android.permission.READ_PHONE_STATE","android.permission.WRITE_EXTERNAL_STORAGE");
                break;
            case 102: // 请求 语音录制权限,电话状态权限,内存读写权限
                checkPermission(callbackContext, "android.permission.RECORD_AUDIO","android.permission.READ_PHONE_STATE","android.permission.WRITE_EXTERNAL_STORAGE" );
                break;
            case 103:
                checkPermission(callbackContext, "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
                // 询问 定位权限
                break;
            case 104:
                checkPermission(callbackContext, "android.permission.READ_PHONE_STATE","android.permission.WRITE_EXTERNAL_STORAGE");
                // 请求 电话状态权限,内存读写权限
                break;
            // Answers 1 if the app's notifications are enabled, otherwise 0.
            case 105 : // 查询通知开关是否打开   1 开启 0 未开启
                   if(NotificationManagerCompat.from(cordova.getContext()).areNotificationsEnabled()){
                       callbackContext.success(1);
                   }else{
                       callbackContext.success(0);
                   }
                break;
            case 106:// 询问 是否悬浮授权 1 开启 0 未开启
                 // Answers 1 or 0 from hasDrawOverlays, which is always 1 below API 23.
                 if(hasDrawOverlays())
                      callbackContext.success(1);
                 else
                     callbackContext.success(0);
                break;
            case 110: // 返回到权限设置页面
                gotoPermissionSetting();
                break;
            case 111: // 去悬浮设置打开悬浮权限的页面
                // Opens the overlay-permission screen for this package; no result is reported
                // back.
                cordova.getContext().startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + cordova.getContext().getPackageName())));
                break;
            case 200: // 查询所有权限及悬浮授权状态
                hasPermissionAll(callbackContext);
                break;
            case 1000: // 展示重试弹框
                showNetErrorDialog(callbackContext);
                break;
        }
    }

    /**
     * Answers one JSON object with six booleans: notice, camera, voice, storage, location and
     * drawOverlays. storage and location are true only when both of their permissions are granted.
     * Indexes 0 and 1 assume one result per requested permission, in request order. If anything
     * throws, the trace is printed and callbackContext is not answered.
     */
    private void hasPermissionAll(CallbackContext callbackContext){
        try {
            boolean notice = NotificationManagerCompat.from(cordova.getContext()).areNotificationsEnabled();
            Permission[] permissions = SoulPermission.getInstance().checkPermissions("android.permission.CAMERA");
            Permission[] audioPermission = SoulPermission.getInstance().checkPermissions("android.permission.RECORD_AUDIO");
            Permission[] storagePermission = SoulPermission.getInstance().checkPermissions("android.permission.READ_PHONE_STATE","android.permission.WRITE_EXTERNAL_STORAGE");
            Permission[] locationPermission = SoulPermission.getInstance().checkPermissions("android.permission.ACCESS_COARSE_LOCATION","android.permission.ACCESS_FINE_LOCATION");
            boolean drawOverlays = hasDrawOverlays();
            boolean camera = permissions[0].isGranted();
            boolean voice = audioPermission[0].isGranted();
            boolean storage = storagePermission[0].isGranted() && storagePermission[1].isGranted();
            boolean location = locationPermission[0].isGranted() && locationPermission[1].isGranted();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("notice",notice);
            jsonObject.put("camera",camera);
            jsonObject.put("voice",voice);
            jsonObject.put("storage",storage);
            jsonObject.put("location",location);
            jsonObject.put("drawOverlays",drawOverlays);
            callbackContext.success(jsonObject);
        }catch (Exception exception){
            exception.printStackTrace();
        }
    }

    private void checkPermission(final CallbackContext callbackContext, String... permission) {
        // Checks the permissions and requests any that are missing. Success has no payload. On
        // denial, the answer is error(1) as soon as any refused permission has shouldRationale()
        // false, and error(0) only if every refused one is still rationale-eligible. Example: two
        // refused, the second with false, gives 1.
        SoulPermission.getInstance().checkAndRequestPermissions(Permissions.build(permission), new CheckRequestPermissionsListener() {
            @Override
            public void onAllPermissionOk(Permission[] allPermissions) {
                callbackContext.success();
            }

            @Override
            public void onPermissionDenied(Permission[] refusedPermissions) {
                for (int i = 0; i < refusedPermissions.length; i++) {
                    boolean flag = refusedPermissions[i].shouldRationale();
                    if (!flag) {
                        callbackContext.error(1);
                        return;
                    }
                }
                callbackContext.error(0);
            }
        });
    }

    // 去权限设置页面
    private void gotoPermissionSetting(){
        // Opens the app's system settings screen. Returning from it does nothing, so JavaScript
        // must re-query any status it needs.
        SoulPermission.getInstance().goApplicationSettings(new GoAppDetailCallBack() {
            @Override
            public void onBackFromAppDetail(Intent data) {

            }
        });
    }

    /**
     * 自动连接MQTT服务
     */
    private void executeConnectMQ(JSONObject object){
        // 1 saves the credentials and starts the MQTT service. 0 clears the saved info and
        // disconnects. 2 restarts the service only if saved info exists. A missing is_connect
        // reads as 0 and disconnects. Any other value does nothing, and no case answers a
        // callback.
        int isConnect = object.optInt("is_connect");
        if(isConnect==1){ // 连接
            MQTTInfo info = new MQTTInfo();
            info.client_id = object.optString("client_id");
            info.mqtt_host = object.optString("mqtt_host");
            // The port is read from the "mqtt_port_tcp" key and defaults to 0 when absent.
            info.mqtt_port = object.optInt("mqtt_port_tcp");
            info.password = object.optString("password");
            info.username = object.optString("username");
            // The info is saved before the service is started; reconnect (2) depends on it still
            // being saved.
            DataSource.getInstance().putMQTTInfo(info);
            Log.e(TAG, "executeConnectMQ: -----> start connect ");
            Intent intent = new Intent(cordova.getActivity(), MQTTManager.class);
            cordova.getActivity().startService(intent);
        }else if(isConnect==0){ // 断开连接
            Log.e(TAG, "executeConnectMQ: -----> stop connect stop");
            DataSource.getInstance().clearMqInfo();
            MQTTManager.disconnect();
        }else if(isConnect==2){ // 重新连接
            Log.e(TAG, "executeConnectMQ: -----> 重新连接 connect ");
            if(DataSource.getInstance().hasMqInfo()){
                Intent intent = new Intent(cordova.getActivity(), MQTTManager.class);
                cordova.getActivity().startService(intent);
            }
        }
    }

    /**
     * 下载APk
     *
     * @param downloadUrl 下载地址
     */
    private void downLoadApk(String downloadUrl, final String filename) {

        // Files are saved under "banban/download" in external storage.
        final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/banban/download";
        // A non-empty file name must resolve inside the download folder. For example, "../x.apk"
        // is rejected, logged, and reported to no one. An empty name skips this check.
        if (!TextUtils.isEmpty(filename) && !isInsideFolder(path, filename)) {
            Log.e(TAG, "downLoadApk: invalid file name " + filename);
            return;
        }
        // Each listener event sends one onEventDocument update. Progress events send success 0
        // with the reported progress. Success sends progress 1000 and success 1, then starts
        // installation. Failure sends progress -1 and success 2.
        DownloadManager.download(downloadUrl, path, filename, new DownloadManager.OnDownloadListener() {
            @Override
            public void onSuccess(File file) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("progress", 1000);
                    jsonObject.put("success", 1);
                    backEvent(EVENT_DOCUMENT_ID_APK, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Installation runs even if building the JSON update threw, because that exception
                // is caught above.
                UploadUtil.installApp(file.getPath());
            }

            @Override
            public void onProgress(int progress) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("progress", progress);
                    jsonObject.put("success", 0);
                    backEvent(EVENT_DOCUMENT_ID_APK, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("progress", -1);
                    jsonObject.put("success", 2);
                    backEvent(EVENT_DOCUMENT_ID_APK, jsonObject);
                    // 下载失败
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Compares canonical paths so that ".." segments and symlinks are resolved first. Appending
     * the separator stops a sibling like "/a/download2/x" from passing for folder "/a/download". A
     * name that resolves to the folder itself, such as ".", also fails. An IOException counts as
     * outside.
     */
    private static boolean isInsideFolder(String folder, String name) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(base, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void backEvent(final int id, JSONObject jsonObject) {
        // Locale.ENGLISH keeps %d in ASCII digits. The JSON text is inserted as a JavaScript
        // object literal, giving for example JsAction.onEventDocument(100,
        // {"progress":1000,"success":1}).
        final String jsStr = String.format(Locale.ENGLISH, "JsAction.onEventDocument(%d, %s)", id, jsonObject.toString());
        // WebView.loadUrl must run on the UI thread, while listener callbacks may arrive on
        // another thread.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + jsStr);
            }
        });
    }

    // 判断是否允许悬浮授权
    private boolean hasDrawOverlays(){
        // Before Android M there is no overlay permission check, so true is returned.
        boolean floating = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
           floating = Settings.canDrawOverlays(cordova.getContext());
        }
        return floating;
    }


    /**
     * 网络错误弹框.
     *
     */
    private void showNetErrorDialog(final CallbackContext callbackContext) {
        // Builds and shows the dialog on the UI thread. It cannot be cancelled by back or an
        // outside touch, so the user must press a button.
        Log.e(TAG, "showNetErrorDialog: '-------> show");
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(cordova.getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setTitle(cordova.getContext().getString(R.string.tip))
                        .setMessage(cordova.getContext().getString(R.string.network_tip))
                        .setNegativeButton(cordova.getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                // Cancel ends the whole process with System.exit(0);
                                // callbackContext is never answered on this path.
                                System.exit(0);
                                dialog.dismiss();
                            }
                        }).setPositiveButton(cordova.getContext().getString(R.string.retry), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry answers OK with the value 1 and closes the dialog;
                                // JavaScript decides what to retry.
                                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 1));
                                dialog.dismiss();
                            }
                        }).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.show();
            }
        });

    }

}
