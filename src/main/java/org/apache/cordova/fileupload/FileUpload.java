/*
 * A Cordova plugin that uploads lists of files, or base64 JPEG data, and reports the outcome by
 * running JavaScript in the WebView. Each action parses args[0] into a job and runs it on an
 * AsyncTask. The task sends each list entry in order, through upOss (multipart form POST) or upS3
 * (raw PUT), and stops at the first failure. onPostExecute then calls sendFinishAction. That
 * method calls FileUpload.onEventDocument in the page with a '1' or '0' flag and the job's extra
 * object. Each entry can carry an optional cover file, which is uploaded after the main file and
 * counted in the same result.
 */
package org.apache.cordova.fileupload;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUpload extends CordovaPlugin {

    private Activity mActivity;
    private CordovaWebView mCordovaWebView;

    private static final String TAG = "FileUpload";

    /**
     * Only the first callback context is kept; later calls leave it unchanged. Upload results
     * reach the page through sendFinishAction, not through this context.
     */
    private CallbackContext mCallbackContext;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        mActivity = cordova.getActivity();
        mCordovaWebView = webView;
    }

    /**
     * execute returns true as soon as the task is queued. AsyncTask.execute uses the default
     * serial executor, so several upload calls run one after another.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (mCallbackContext == null) {
            mCallbackContext = callbackContext;
        }
        if (action.equals("uploadOss")) {
            JSONObject obj = new JSONObject(args.getString(0));
            new ossAsyncTask().execute(obj);
            return true;
        }else if(action.equals("uploadS3")){
            JSONObject obj = new JSONObject(args.getString(0));
            new s3AsyncTask().execute(obj);
            return true;
        }
        return false;
    }

    /**
     * Returns true only if the main upload returns HTTP 200 and, when a cover is given, the cover
     * upload also returns HTTP 200. Any exception returns false.
     */
    private boolean upOss(JSONObject info , JSONObject params){
        try{
            String url = info.optString("url");
            // isBase64 == 1 means url holds image data. Any other value, including a missing one
            // (0), treats url as a file path.
            int isBase64 = info.optInt("isBase64");

            JSONObject dir = params.optJSONObject("dir");
            // These four fields use getString, so a missing one throws and the method returns
            // false. A missing dir object also ends in the catch.
            String access_id = params.getString("access_id");
            String host = params.getString("host");
            String policy = params.getString("policy");
            String signature = params.getString("signature");
            String upload_type = params.getString("upload_type");

            RequestBody fileResourceBody;
            String oss_file_name;
            if(isBase64 == 1){
                // Only the exact JPEG data-URI prefix is removed. Any other prefix stays in the
                // string that is passed to the decoder.
                String data = url.replace("data:image/jpeg;base64,","");
                fileResourceBody = RequestBody.create(MediaType.parse(upload_type), Base64.decode(data , Base64.DEFAULT));
                oss_file_name = "oss.jpeg";
            }else {
                File file = new File(url);
                fileResourceBody = RequestBody.create(MediaType.parse(upload_type), file);
                oss_file_name = file.getName();
            }
            String boundaryStr = "94d11a9g56h68";
            // The form fields are the object key from dir.path, the access id, policy, signature,
            // the file part, and success_action_status 200. The file counts as uploaded only when
            // the response code is 200.
            MultipartBody multipartBody = new MultipartBody.Builder(boundaryStr)
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("key", dir.optString("path"))
                    .addFormDataPart("OSSAccessKeyId", access_id)
                    .addFormDataPart("policy", policy)
                    .addFormDataPart("signature", signature)
                    .addFormDataPart("file", oss_file_name, fileResourceBody)
                    .addFormDataPart("success_action_status","200")
                    .build();
            Request.Builder reqBuilder = new Request.Builder().url(host);
            reqBuilder.post(multipartBody);

            // Only the write timeout is raised, to two minutes. The same client is reused for the
            // cover request.
            OkHttpClient client = new OkHttpClient.Builder().writeTimeout(2, TimeUnit.MINUTES).build();
            Response it = client.newCall(reqBuilder.build()).execute();
            Log.e(TAG, "upOss file onResponse: '----> " + it.toString());
            boolean result = it.code() == 200;
            // The response is closed before the cover request so its connection is released.
            it.close();

            String coverUrl = info.optString("coverUrl", "");
            // The cover is sent whenever coverUrl is set, even if the main upload failed. result
            // stays true only if both responses return 200.
            if (!TextUtils.isEmpty(coverUrl)) {
                Log.e(TAG, "upOss: '----> up cover start ......");
                int isCoverBase64 = info.optInt("coverIsBase64");
                // The cover's media type and key come from dir, while access_id, policy and
                // signature are shared with the main file.
                String cover_upload_type = dir.optString("cover_upload_type");
                RequestBody cover_file;
                String oss_cover_file_name;
                if(isCoverBase64 == 1){
                    String data2 = coverUrl.replace("data:image/jpeg;base64,","");
                    cover_file = RequestBody.create(MediaType.parse(cover_upload_type),  Base64.decode(data2 , Base64.DEFAULT));
                    oss_cover_file_name = "cover.jpeg";
                }else {
                    File coverFile = new File(coverUrl);
                    cover_file = RequestBody.create(MediaType.parse(cover_upload_type),  coverFile);
                   oss_cover_file_name = coverFile.getName();
                }
                MultipartBody coverMultipartBody = new MultipartBody.Builder(boundaryStr)
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("key", dir.optString("cover_path"))
                        .addFormDataPart("OSSAccessKeyId", access_id)
                        .addFormDataPart("policy", policy)
                        .addFormDataPart("signature", signature)
                        .addFormDataPart("file", oss_cover_file_name, cover_file)
                        .addFormDataPart("success_action_status", "200")
                        .build();

                Request.Builder reqBuilder2 = new Request.Builder().url(host);
                reqBuilder2.post(coverMultipartBody);
                Response it2 = client.newCall(reqBuilder2.build()).execute();
                Log.e(TAG, "upOss coverFile onResponse: '----> " + it2.toString());
                result = result && it2.code() == 200;
                it2.close();
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the file as the raw PUT body to host followed by dir.path. The Content-Type,
     * Authorization and Date headers come from params. Returns true only if every request returns
     * 200.
     */
    private boolean upS3(JSONObject info, JSONObject params){
        try {
            String url = info.optString("url");
            int isBase64 = info.optInt("isBase64");

            JSONObject dir = params.optJSONObject("dir");
            // optString gives an empty string for a missing key instead of throwing. A missing dir
            // object still ends in the catch and returns false.
            String host = params.optString("host");
            String upload_type = params.optString("upload_type");
            String date = params.optString("date");
            String token = params.optString("token");

            RequestBody fileResourceBody;
            if(isBase64 == 1){
                String data = url.replace("data:image/jpeg;base64,","");
                fileResourceBody = RequestBody.create(MediaType.parse(upload_type),  Base64.decode(data , Base64.DEFAULT));
            }else {
                File file = new File(url);
                fileResourceBody = RequestBody.create(MediaType.parse(upload_type),  file);
            }
            String path = dir.optString("path");
            // host and path are joined with no separator, so one of them must carry the slash. For
            // example, host "H/" and path "a.jpg" give "H/a.jpg".
            Request.Builder reqBuilder = new Request.Builder().url(host + path);
            reqBuilder.addHeader("Content-Type", upload_type);
            reqBuilder.addHeader("Authorization",token);
            reqBuilder.addHeader("Date", date);
            reqBuilder.put(fileResourceBody);

            OkHttpClient client = new OkHttpClient.Builder().writeTimeout(2, TimeUnit.MINUTES).build();
            Response it = client.newCall(reqBuilder.build()).execute();
            Log.e(TAG, "upS3 file onResponse: '----> " + it.toString());
            boolean result = it.code() == 200;
            it.close();

            String coverUrl = info.optString("coverUrl", "");
            if (!TextUtils.isEmpty(coverUrl)) {
                Log.e(TAG, "upS3: '----> up cover start ......");
                int isCoverBase64 = info.optInt("coverIsBase64");
                String cover_upload_type = dir.optString("cover_upload_type");
                String cover_path = dir.optString("cover_path");
                // The cover uses its own cover_token but the same Date value as the main file.
                String cover_token = params.optString("cover_token");

                RequestBody cover_file;

                if(isCoverBase64 == 1){
                    String data2 = coverUrl.replace("data:image/jpeg;base64,","");
                    cover_file = RequestBody.create(MediaType.parse(cover_upload_type),  Base64.decode(data2 , Base64.DEFAULT));
                }else {
                    File coverFile = new File(coverUrl);
                    cover_file = RequestBody.create(MediaType.parse(cover_upload_type), coverFile);
                }

                Request.Builder reqBuilder2 = new Request.Builder().url(host + cover_path);
                reqBuilder2.addHeader("Content-Type", cover_upload_type);
                reqBuilder2.addHeader("Authorization",cover_token);
                reqBuilder2.addHeader("Date", date);
                reqBuilder2.put(cover_file);

                Response it2 = client.newCall(reqBuilder2.build()).execute();
                Log.e(TAG, "upS3 coverFile onResponse: '----> " + it2.toString());
                // As in upOss, the cover request runs even after a failed main upload, and both
                // must return 200 for a true result.
                result = result && it2.code() == 200;
                it2.close();
            }
            return result;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds a call such as FileUpload.onEventDocument('1', {"success":1}). The flag is passed as
     * a quoted string, and the object is inserted as its JSON text.
     */
    private void sendFinishAction(boolean response, JSONObject object){
        final String value = "'"+ (response ? 1 : 0)+"'";
        final String str = String.format("FileUpload.onEventDocument(%s, %s)",value ,object );
        // The loadUrl call on the WebView is posted to the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCordovaWebView.loadUrl("javascript:" + str);
            }
        });
    }

    /**
     * Expects {extra:{...}, list:[{info, params}, ...]} and uploads the list entries in order
     * through upOss.
     */
    private class ossAsyncTask extends AsyncTask<JSONObject, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(JSONObject... jsonObjects) {
            JSONObject obj = jsonObjects[0];
            // extra is the object returned to the page. It gains success 1 only when every entry
            // uploads.
            JSONObject result = obj.optJSONObject("extra");
            try {
                JSONArray fileUrlArr = obj.optJSONArray("list");
                for (int i = 0, len = fileUrlArr.length(); i < len; i++) {
                    JSONObject successObj = fileUrlArr.getJSONObject(i);
                    JSONObject info = successObj.optJSONObject("info");
                    JSONObject params = successObj.optJSONObject("params");
                    boolean reqResult = upOss(info , params);
                    if(reqResult){
                        continue;
                    }else {
                        // On the first failure, extra is returned without success, so the page
                        // receives '0' along with the caller's extra.
                        return result;
                    }
                }
                // An empty list also reaches this line and reports success. If extra is absent,
                // put throws, the catch returns null, and onPostExecute sends '0' with {}. If list
                // is absent, the catch returns extra without success.
                result.put("success" , 1);
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // A null result, caused by a missing extra, is reported as failure with an empty
            // object.
            if(result == null){
                Log.e(TAG, "ossAsyncTask finish : fail ......");
                sendFinishAction(false , new JSONObject());
                return;
            }
            // Success is read from the result object, so the page's flag is '1' only when success
            // is 1.
            int success = result.optInt("success" , 0);
            Log.e(TAG, "ossAsyncTask finish : '----> " + result.toString());
            sendFinishAction(success == 1 , result);
        }
    }

    /**
     * Follows the same flow as ossAsyncTask, including the same handling of empty and missing
     * input, but sends each entry through upS3.
     */
    private class s3AsyncTask extends AsyncTask<JSONObject, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(JSONObject... jsonObjects) {
            JSONObject obj = jsonObjects[0];
            JSONObject result = obj.optJSONObject("extra");
            try {
                JSONArray fileUrlArr = obj.optJSONArray("list");
                for (int i = 0, len = fileUrlArr.length(); i < len; i++) {
                    JSONObject successObj = fileUrlArr.getJSONObject(i);
                    JSONObject info = successObj.optJSONObject("info");
                    JSONObject params = successObj.optJSONObject("params");
                    boolean reqResult = upS3(info , params);
                    if(reqResult){
                        continue;
                    }else {
                        return result;
                    }
                }
                result.put("success" , 1);
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // As in ossAsyncTask, a null result reports '0' with an empty object.
            if(result == null){
                Log.e(TAG, "s3AsyncTask finish : fail ......");
                sendFinishAction(false , new JSONObject());
                return;
            }
            int success = result.optInt("success" , 0);
            Log.e(TAG, "s3AsyncTask finish : '----> " + result.toString());
            sendFinishAction(success == 1 , result);
        }
    }
}
