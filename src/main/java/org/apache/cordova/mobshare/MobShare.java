/*
 * Bridges Cordova JavaScript calls to ShareSDK for sharing and third-party login. The execute
 * method dispatches on the action name and parses the first argument as a JSON string. A share
 * request goes to a Facebook webpage share or a Line text share, chosen by the "type" field. A
 * login request maps a numeric platform code to a ShareSDK platform, clears any stored account and
 * calls showUser. Every outcome reaches JavaScript later, through listener callbacks that resolve
 * the CallbackContext passed in.
 */
package org.apache.cordova.mobshare;

import android.text.TextUtils;
import android.util.Log;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.google.GooglePlus;
import cn.sharesdk.line.Line;

import com.alibaba.fastjson.JSON;
import com.mob.MobSDK;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin for ShareSDK sharing and third-party login.
 */
public class MobShare extends CordovaPlugin {


    private static final String TAG = "MobShareX";

    /**
     * Returns true for both known actions, even when no share is started. A missing first argument
     * or malformed JSON throws a JSONException out to Cordova.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.e(TAG, "execute: -----> " + action);
        if (action.equals("ssoLogin")) {
            String ssoParamsJSONString = args.getString(0);
            JSONObject ssoParamsJSONObject = new JSONObject(ssoParamsJSONString);
            ssoLogin(ssoParamsJSONObject, callbackContext);
            return true;
        } else if (action.equals("action")) {
            String shareParams = args.getString(0);
            JSONObject shareParamsJSONObject = new JSONObject(shareParams);
            // optInt yields 0 when "type" is absent. A type other than 1 or 2, or a missing "data"
            // object, starts no share and sends no result to the callback.
            int type = shareParamsJSONObject.optInt("type");
            JSONObject data = shareParamsJSONObject.optJSONObject("data");
            if (data != null) {
                if (type == 1) shareFacebook(data, callbackContext);

                else if (type == 2) shareLine(data, callbackContext);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shares the URL as a webpage and puts "content" into the hashtag, not the body text. A
     * missing field becomes an empty string through optString. The callback receives error code 0
     * on failure and 1 on cancel.
     */
    private void shareFacebook(JSONObject data, final CallbackContext callbackContext) {
        String content = data.optString("content");
        String url = data.optString("url");
        Platform platform = ShareSDK.getPlatform(Facebook.NAME);
        Platform.ShareParams shareParams = new Platform.ShareParams();
        shareParams.setUrl(url);
        shareParams.setShareType(Platform.SHARE_WEBPAGE);
        shareParams.setHashtag(content);
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                callbackContext.success();
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Log.e(TAG, "onError: '------> dasdas " + throwable.getMessage());
                callbackContext.error(0);
            }

            @Override
            public void onCancel(Platform platform, int i) {
                callbackContext.error(1);
            }
        });
        platform.share(shareParams);
    }

    /**
     * Shares only the "content" field as plain text. Error codes match the Facebook share: 0 for
     * failure, 1 for cancel.
     */
    private void shareLine(JSONObject data, final CallbackContext callbackContext) {
        String content = data.optString("content");
        Platform platform = ShareSDK.getPlatform(Line.NAME);
        Platform.ShareParams shareParams = new Platform.ShareParams();
        shareParams.setText(content);
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                callbackContext.success();
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                callbackContext.error(0);
            }

            @Override
            public void onCancel(Platform platform, int i) {
                callbackContext.error(1);
            }
        });
        platform.share(shareParams);
    }

    /**
     * sso 登陆 登陆结束 会返回一个参数map
     */
    private void ssoLogin(JSONObject ssoParamsJSONObject, CallbackContext callbackContext) {
        // A missing "platform" field defaults to 0 and is rejected with a message. Codes 1, 2 and
        // 3 select Google+, Facebook and Line.
        int platform = ssoParamsJSONObject.optInt("platform", 0);
        Log.e(TAG, "ssoLogin: ------> platform =  " + platform);
        if (platform == 0) {
            callbackContext.error("platform can not find");
            return;
        }
        // Any other non-zero code, such as 4, matches no case and leaves the name empty. The
        // method then returns at the emptiness check without resolving the callback.
        String platformName = "";
        switch (platform) {
            case 1:// google 登陆
                platformName = GooglePlus.NAME;
                break;
            case 2:// facebook 登陆
                platformName = Facebook.NAME;
                break;
            case 3:// line 登陆
                platformName = Line.NAME;
                break;
        }

        if (TextUtils.isEmpty(platformName)) return;
        executeSSO(platformName, callbackContext);
    }

    /**
     * 执行 登陆操作
     */
    private void executeSSO(final String platformName, final CallbackContext callbackContext) {
        // Reports the privacy-policy grant to MobSDK as accepted before the platform object is
        // fetched and used.
        MobSDK.submitPolicyGrantResult(true, null);

        Platform platform = ShareSDK.getPlatform(platformName);
        // Because the stored account is removed, showUser cannot reuse earlier authorization data.
        platform.removeAccount(true);// 每次进来要清一次账号
        platform.SSOSetting(false);
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                Log.e(TAG, "onComplete: -----> ");
                // Routes the user-info map to the handler for the platform that was requested. The
                // three handlers currently build identical payloads.
                if (TextUtils.equals(platformName, GooglePlus.NAME)) {
                    executeBackGoogle(hashMap, callbackContext);
                } else if (TextUtils.equals(platformName, Facebook.NAME)) {
                    executeBackFacebook(hashMap, callbackContext);
                } else if (TextUtils.equals(platformName, Line.NAME)) {
                    executeBackLine(hashMap, callbackContext);
                }
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Log.e(TAG, "onError: ------> " + i);
                Log.e(TAG, "onError ---->  登录失败" + throwable.toString());
                Log.e(TAG, "onError ---->  登录失败" + throwable.getStackTrace().toString());
                Log.e(TAG, "onError ---->  登录失败" + throwable.getMessage());
                // The login error codes are the reverse of the share codes: here failure sends 1
                // and cancel sends 0. JavaScript callers must tell the two flows apart.
                callbackContext.error(1);
            }

            @Override
            public void onCancel(Platform platform, int i) {
                Log.e(TAG, "onCancel: -----> ");
                callbackContext.error(0);
            }
        });

        // Passing null asks for the current user. The result map arrives in onComplete above, and
        // failures arrive in onError.
        platform.showUser(null);
    }


    /**
     * Serializes the whole map to a JSON string with fastjson and stores it as the string value of
     * "params". JavaScript therefore receives {"params":"{...}"} and must parse the inner string
     * again. A failure during serialization or put is reported as an error message instead.
     */
    private void executeBackGoogle(HashMap<String, Object> hashMap, CallbackContext callbackContext) {
        JSONObject object = new JSONObject();
        try {
            object.put("params", JSON.toJSONString(hashMap));
            callbackContext.success(object);
        } catch (Exception e) {
            callbackContext.error("sso return params error");
            e.printStackTrace();
        }
    }

    /**
     * Builds the same {"params": "<json string>"} payload as the Google handler, so Facebook login
     * results have the same shape.
     */
    private void executeBackFacebook(HashMap<String, Object> hashMap, CallbackContext callbackContext) {
        JSONObject object = new JSONObject();
        try {
            object.put("params", JSON.toJSONString(hashMap));
            callbackContext.success(object);
        } catch (Exception e) {
            callbackContext.error("sso return params error");
            e.printStackTrace();
        }
    }

    /**
     * Line login results use the same nested-string payload and the same error message as the
     * other two platforms.
     */
    private void executeBackLine(HashMap<String, Object> hashMap, CallbackContext callbackContext) {
        JSONObject object = new JSONObject();
        try {
            object.put("params", JSON.toJSONString(hashMap));
            callbackContext.success(object);
        } catch (Exception e) {
            callbackContext.error("sso return params error");
            e.printStackTrace();
        }
    }
}
