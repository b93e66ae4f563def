/*
 * Cordova plugin that shows an AliPlayer video in a native SurfaceView layered under the page's
 * WebView and reports playback events back to JavaScript. execute maps each JavaScript action to a
 * method that does its view and player work on the UI thread. playVideo creates the player and
 * layout on first use and reuses them afterwards; closeVideo releases both, so the next playVideo
 * builds them again. Player events arrive through the VideoListener methods, and backEvent
 * forwards them as calls to window.videoplayer.onVideoPlayEvent.
 */
package com.ke.videoplay;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.source.UrlSource;
import com.ig.live.chat.call.app.R;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlay extends CordovaPlugin implements VideoListener {

    private static final String TAG = "VideoPlay";

    /**
     * The activity's content view. The video layout is added to it, and the WebView is taken as
     * its first child.
     */
    private ViewGroup mRootView;
    private WebView web_view;
    private RelativeLayout rl_base;
    private SurfaceView sv_video;

    /**
     * Null until the first playVideo and again after closeVideo; every player action checks it.
     */
    private AliPlayer mAliPlayer;
    private String mVideoUrl;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.e(TAG,"initialize: videoplayer 插件 开始初始化 ......");
        // The root's black background shows wherever the transparent WebView and the video leave
        // it uncovered.
        mRootView = cordova.getActivity().findViewById(android.R.id.content);
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRootView.setBackgroundColor(Color.BLACK);
            }
        });
        // Takes the content view's first child as the Cordova WebView; later code makes it
        // transparent and brings it above the video.
        web_view = (WebView) mRootView.getChildAt(0);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException{
        Log.e(TAG,"execute: ------> action " + action);
        Log.e(TAG,"execute: ------> " + mAliPlayer);
        // Options come as a JSON string in args[0]. Missing fields fall back: isLoop and isStart
        // to 0 (no loop, no autostart), width and height to 0, and isFill to true.
        if (action.equals("playVideo")){
            JSONObject json = new JSONObject(args.getString(0));
            mVideoUrl = json.optString("videoPath");
            int isLoop = json.optInt("isLoop");
            int isStart = json.optInt("isStart");
            int width = json.optInt("width");
            int height = json.optInt("height");
            boolean isFill = json.optBoolean("isFill", true);
            initPlayerAndPlay(isLoop, isStart, width, height, isFill);
            return true;
        }
        if (action.equals("closeVideo")){
            closeVideo();
            return true;
        }
        // initVideo only toggles the video surface's visibility through handleAction.
        if (action.equals("initVideo")){
            JSONObject json = new JSONObject(args.getString(0));
            handleAction(json);
            return true;
        }
        if (action.equals("pauseVideo")){
            pauseVideo();
            return true;
        }
        if (action.equals("replay")){
            replay();
            return true;
        }
        // A mute value of 0 mutes and any other value unmutes; a missing field reads as 0 and so
        // mutes. Example: {"mute":1} calls setMute(false).
        if (action.equals("mute")){
            JSONObject json = new JSONObject(args.getString(0));
            int mute = json.optInt("mute");
            setMute(mute == 0);
            return true;
        }
        // Returning false for an unknown action lets Cordova report it to the JavaScript caller as
        // an invalid action.
        return false;
    }

    /**
     * The player and layout are built only when mAliPlayer is null. Width, height and isFill reach
     * initVideoPlayer only on that first build, so later playVideo calls with other values do not
     * change them until closeVideo.
     */
    private void initPlayerAndPlay(final int isLoop, final int isStart, final int width, final int height, final boolean isFill){
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAliPlayer == null){
                    VideoPlayView playView = new VideoPlayView();
                    mAliPlayer = playView.initVideoPlayer(cordova.getActivity().getApplicationContext(), width, height, isFill, VideoPlay.this);
                    LayoutInflater inflater = LayoutInflater.from(cordova.getActivity());
                    // The layout is found by name at run time through _R, while the surface inside
                    // it is looked up by its generated R id.
                    rl_base = (RelativeLayout) inflater.inflate(_R("layout","view_video_play"), null);
                    sv_video = rl_base.findViewById(R.id.sv_video_view);

                    // The player is attached to the surface when it is created, redrawn on size
                    // changes and detached when the surface is destroyed. This way it is not left
                    // holding a destroyed surface.
                    sv_video.getHolder().addCallback(new SurfaceHolder.Callback() {
                        @Override
                        public void surfaceCreated(SurfaceHolder holder) {
                            if (mAliPlayer != null){
                                mAliPlayer.setDisplay(holder);
                                mAliPlayer.redraw();
                            }
                        }

                        @Override
                        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                            if (mAliPlayer != null){
                                mAliPlayer.redraw();
                            }
                        }

                        @Override
                        public void surfaceDestroyed(SurfaceHolder holder) {
                            if (mAliPlayer != null){
                                mAliPlayer.setDisplay(null);
                            }
                        }
                    });
                    // The layout is added on top of the WebView, so the WebView is made
                    // transparent and brought back to the front to draw the page over the video.
                    mRootView.addView(rl_base);
                    rl_base.setVisibility(View.VISIBLE);
                    web_view.setBackgroundColor(Color.TRANSPARENT);
                    web_view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    web_view.bringToFront();
                    web_view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
                // Runs on every playVideo, whether the player is new or reused, with the URL that
                // execute saved in mVideoUrl.
                startVideo(isLoop, isStart);
            }
        });
    }

    /**
     * Must run on the UI thread with mAliPlayer set, which initPlayerAndPlay ensures. prepare is
     * always called, but start runs only when isStart is 1; otherwise the video waits for replay
     * to start it.
     */
    private void startVideo(int isLoop, int isStart){
        UrlSource urlsource = new UrlSource();
        urlsource.setUri(mVideoUrl);
        // The player is reused, so looping is set on or off for each playVideo call.
        mAliPlayer.setDataSource(urlsource);
        mAliPlayer.setLoop(isLoop == 1);
        mAliPlayer.prepare();
        if (isStart == 1){
            sv_video.requestFocus();
            mAliPlayer.start();
        }
    }

    private void pauseVideo(){
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAliPlayer != null){
                    mAliPlayer.pause();
                }
            }
        });
    }

    /**
     * Does nothing before the first playVideo or after closeVideo. It calls start on the source
     * already set and does not reload it.
     */
    private void replay(){
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAliPlayer == null){
                    return;
                }
                sv_video.requestFocus();
                mAliPlayer.start();
            }
        });
    }

    /**
     * 静音
     * @param isMute true 静音 ； false 取消静音
     * */
    private void setMute(boolean isMute){
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAliPlayer == null){
                    return;
                }
                mAliPlayer.setMute(isMute);
            }
        });
    }

    /**
     * The player is stopped and detached from the surface before release, then nulled so the next
     * playVideo builds a fresh player and layout. sv_video still refers to the removed surface
     * afterwards.
     */
    private void closeVideo(){
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAliPlayer != null){
                    mAliPlayer.stop();
                    mAliPlayer.setDisplay(null);
                    mAliPlayer.release();
                    mAliPlayer = null;
                }
                if (rl_base != null){
                    mRootView.removeView(rl_base);
                    rl_base = null;
                }
                web_view.setBackgroundResource(0);
                web_view.setLayerType(View.LAYER_TYPE_HARDWARE ,null);
            }
        });
    }

    /**
     * Action 1 hides the surface and 2 shows it. Other values, including a missing field read as
     * 0, do nothing, as do calls before the first playVideo.
     */
    private void handleAction(final JSONObject json){
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int action = json.optInt("action");
                switch (action){
                    case 1:
                        if (sv_video == null){
                            return;
                        }
                        sv_video.setVisibility(View.GONE);
                        break;
                    case 2:
                        if (sv_video == null){
                            return;
                        }
                        sv_video.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

    }

    @Override
    public void onVideoPrepared() {
        Log.e(TAG,"onVideoPrepared: ----> 播放准备成功");
        backEvent(VideoListener.EVENT_PREPARED,new JSONObject());
    }

    @Override
    public void onVideoStart() {
        Log.e(TAG,"onVideoStart: ----> 视频开始播放");
        backEvent(VideoListener.EVENT_START,new JSONObject());
    }

    @Override
    public void onVideoCompletion() {
        Log.e(TAG,"onVideoCompletion: ----> 播放完成");
        backEvent(VideoListener.EVENT_COMPLETION,new JSONObject());
    }

    /**
     * State changes are only logged, and info events are ignored; neither is sent to JavaScript.
     */
    @Override
    public void onVideoStateChanged(int newState) {
        Log.e(TAG,"onVideoStateChanged: ----> 播放器状态改变事件 " + newState);
    }

    /**
     * Only the error code is logged. JavaScript receives EVENT_ERROR (-1) with an empty object and
     * no details.
     */
    @Override
    public void onVideoError(ErrorInfo errorInfo) {
        Log.e(TAG,"onVideoError: ----> 视频播放出错 " + errorInfo.getCode().getValue());
        backEvent(VideoListener.EVENT_ERROR,new JSONObject());
    }

    @Override
    public void onVideoInfo(InfoBean infoBean) {

    }

    /**
     * Resolves a resource ID by type and name in the application's package; getIdentifier returns
     * 0 when no such resource exists.
     */
    private int _R(String defType, String name) {
        return cordova.getActivity().getApplication().getResources().getIdentifier(name, defType,
                cordova.getActivity().getApplication().getPackageName());
    }

    /**
     * Builds a JavaScript call and runs it in the page on the UI thread. Example: EVENT_PREPARED
     * with an empty object gives window.videoplayer.onVideoPlayEvent(2, {}). Locale.ENGLISH keeps
     * the event number in ASCII digits.
     */
    private void backEvent(int event, JSONObject data) {
        final String jsStr = String.format(Locale.ENGLISH, "window.videoplayer.onVideoPlayEvent(%d, %s)",
                event,
                data.toString());
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // webView here is the CordovaPlugin field set by initialize, not the web_view
                // child used for layering.
                webView.loadUrl("javascript:" + jsStr);
            }
        });
    }
}
