/*
 * Builds a configured AliPlayer for VideoPlay: it registers six listeners that forward player
 * events to a VideoListener, picks the scale mode and turns on a disk cache. Each listener is a
 * small static class that holds the VideoListener through a WeakReference, so the player does not
 * keep it alive, and events are dropped once it has been collected. The player is returned without
 * a data source or display; the caller sets those and starts playback.
 */
package com.ke.videoplay;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.nativeclass.CacheConfig;

import java.io.File;
import java.lang.ref.WeakReference;

public class VideoPlayView {
    /**
     * Hidden subfolder appended to the directory from getDir to form the cache path.
     */
    private static final String CACHE_DIR_PATH = ".videoCache" + File.separator;

    AliPlayer initVideoPlayer(Context context, int width, int height, boolean isFill, VideoListener videoListener){
        AliPlayer aliPlayer = AliPlayerFactory.createAliPlayer(context);
        aliPlayer.setOnPreparedListener(new VideoPreparedListener(videoListener));
        // Rendering start, not the start call, is what the VideoListener receives as onVideoStart.
        aliPlayer.setOnRenderingStartListener(new VideoRenderingStartListener(videoListener));
        aliPlayer.setOnCompletionListener(new VideoCompletionListener(videoListener));
        aliPlayer.setOnInfoListener(new VideoInfoListener(videoListener));
        aliPlayer.setOnStateChangedListener(new VideoStateChangedListener(videoListener));
        aliPlayer.setOnErrorListener(new VideoErrorListener(videoListener));

        // true fills the view and may crop the picture; false fits the whole picture inside the
        // view, possibly leaving bars.
        if (isFill){
            aliPlayer.setScaleMode(IPlayer.ScaleMode.SCALE_ASPECT_FILL);
        }else {
            aliPlayer.setScaleMode(IPlayer.ScaleMode.SCALE_ASPECT_FIT);
        }

        CacheConfig cacheConfig = new CacheConfig();
        cacheConfig.mEnable = true;
        // Example: on Android 10 or later this becomes the app's external files directory followed
        // by /Media/.videoCache/.
        cacheConfig.mDir = getDir(context) + CACHE_DIR_PATH;
        // The cache limits are 30 in the seconds field and 240 in the megabytes field.
        cacheConfig.mMaxDurationS = 30;
        cacheConfig.mMaxSizeMB = 240;
        aliPlayer.setCacheConfig(cacheConfig);

        return aliPlayer;
    }

    /**
     * From Android 10 (Q) onward, the app-specific external files directory is used; earlier
     * versions use DCIM/Camera under shared external storage. The returned path ends with a
     * separator, so CACHE_DIR_PATH can be appended directly. The base folder is created if absent,
     * but the .videoCache subfolder is not created here.
     */
    private String getDir(Context context){
        String dir = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            dir = context.getExternalFilesDir("") + File.separator + "Media" + File.separator;
        }else {
            dir = Environment.getExternalStorageDirectory() + File.separator + "DCIM" + File.separator + "Camera" + File.separator;
        }
        File file = new File(dir);
        if (!file.exists()){
            file.mkdirs();
        }
        return dir;
    }

    /**
     * 播放准备监听
     * */
    static class VideoPreparedListener implements IPlayer.OnPreparedListener{
        /**
         * Cleared once the VideoListener is collected; from then on onPrepared does nothing.
         */
        private WeakReference<VideoListener> mWeakReference;
        public VideoPreparedListener(VideoListener videoListener) {
            mWeakReference = new WeakReference<>(videoListener);
        }

        @Override
        public void onPrepared() {
            VideoListener videoListener = mWeakReference.get();
            if (videoListener != null){
                videoListener.onVideoPrepared();
            }
        }
    }

    /**
     * Turns the player's first-frame rendering into onVideoStart, so JavaScript's start event
     * fires when a picture appears rather than when start is called.
     */
    static class VideoRenderingStartListener implements IPlayer.OnRenderingStartListener{
        private WeakReference<VideoListener> mWeakReference;
        public VideoRenderingStartListener(VideoListener videoListener) {
            mWeakReference = new WeakReference<>(videoListener);
        }

        @Override
        public void onRenderingStart() {
            VideoListener videoListener = mWeakReference.get();
            if (videoListener != null){
                videoListener.onVideoStart();
            }
        }
    }

    /**
     * 播放完成监听
     * */
    static class VideoCompletionListener implements IPlayer.OnCompletionListener{
        private WeakReference<VideoListener> mWeakReference;
        public VideoCompletionListener(VideoListener videoListener) {
            mWeakReference = new WeakReference<>(videoListener);
        }

        @Override
        public void onCompletion() {
            VideoListener videoListener = mWeakReference.get();
            if (videoListener != null){
                videoListener.onVideoCompletion();
            }
        }
    }

    /**
     * Info events are forwarded, but VideoPlay's onVideoInfo ignores them.
     */
    static class VideoInfoListener implements IPlayer.OnInfoListener{
        private WeakReference<VideoListener> mWeakReference;
        public VideoInfoListener(VideoListener videoListener) {
            mWeakReference = new WeakReference<>(videoListener);
        }
        @Override
        public void onInfo(InfoBean infoBean) {
            VideoListener videoListener = mWeakReference.get();
            if (videoListener != null){
                videoListener.onVideoInfo(infoBean);
            }
        }
    }

    /**
     * newState is passed through unchanged as the player's numeric state.
     */
    static class VideoStateChangedListener implements IPlayer.OnStateChangedListener{
        private WeakReference<VideoListener> mWeakReference;
        public VideoStateChangedListener(VideoListener videoListener) {
            mWeakReference = new WeakReference<>(videoListener);
        }

        @Override
        public void onStateChanged(int newState) {
            VideoListener videoListener = mWeakReference.get();
            if (videoListener != null){
                videoListener.onVideoStateChanged(newState);
            }
        }
    }

    /**
     * The ErrorInfo object is passed on as is; VideoPlay reads only its code.
     */
    static class VideoErrorListener implements IPlayer.OnErrorListener{
        private WeakReference<VideoListener> mWeakReference;
        public VideoErrorListener(VideoListener videoListener) {
            mWeakReference = new WeakReference<>(videoListener);
        }

        @Override
        public void onError(ErrorInfo errorInfo) {
            VideoListener videoListener = mWeakReference.get();
            if (videoListener != null){
                videoListener.onVideoError(errorInfo);
            }
        }
    }
}
