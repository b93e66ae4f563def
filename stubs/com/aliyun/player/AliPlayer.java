/*
 * Stand-in for the Aliyun video player SDK (a renderer, not served by any registry here): a
 * player that hands playback on to android.media.MediaPlayer, so that prepared, rendering-start,
 * completion, state and error events come from a real player.
 */
package com.aliyun.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;

import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.nativeclass.CacheConfig;
import com.aliyun.player.source.UrlSource;

import java.io.IOException;

public class AliPlayer implements IPlayer {

    private static final int IDLE = 0;
    private static final int INITIALIZED = 1;
    private static final int PREPARED = 2;
    private static final int STARTED = 3;
    private static final int PAUSED = 4;
    private static final int STOPPED = 5;
    private static final int COMPLETION = 6;
    private static final int ERROR = 7;

    private final Context mContext;
    private final MediaPlayer mPlayer = new MediaPlayer();
    private int mState = IDLE;
    private boolean mStartWhenPrepared;
    private int mScalingMode = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT;

    private OnPreparedListener mOnPreparedListener;
    private OnRenderingStartListener mOnRenderingStartListener;
    private OnCompletionListener mOnCompletionListener;
    private OnInfoListener mOnInfoListener;
    private OnStateChangedListener mOnStateChangedListener;
    private OnErrorListener mOnErrorListener;

    AliPlayer(Context context) {
        mContext = context;
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                setState(PREPARED);
                mPlayer.setVideoScalingMode(mScalingMode);
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared();
                }
                if (mStartWhenPrepared) {
                    start();
                }
            }
        });
        mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    if (mOnRenderingStartListener != null) {
                        mOnRenderingStartListener.onRenderingStart();
                    }
                } else if (mOnInfoListener != null) {
                    // Each event other than rendering start arrives as an empty InfoBean, without
                    // the code and value that Aliyun's InfoBean carries.
                    mOnInfoListener.onInfo(new InfoBean());
                }
                return true;
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setState(COMPLETION);
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion();
                }
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The listener gets MediaPlayer's own error code, not one of Aliyun's error codes.
                fail(what);
                return true;
            }
        });
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnRenderingStartListener(OnRenderingStartListener listener) {
        mOnRenderingStartListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mOnStateChangedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setScaleMode(ScaleMode scaleMode) {
        mScalingMode = scaleMode == ScaleMode.SCALE_ASPECT_FILL
                ? MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
                : MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT;
    }

    /**
     * MediaPlayer keeps no cache of its own.
     */
    public void setCacheConfig(CacheConfig cacheConfig) {
    }

    public void setDisplay(SurfaceHolder holder) {
        mPlayer.setDisplay(holder);
    }

    /**
     * MediaPlayer draws on its surface by itself.
     */
    public void redraw() {
    }

    public void setDataSource(UrlSource source) {
        mPlayer.reset();
        mStartWhenPrepared = false;
        setState(IDLE);
        try {
            mPlayer.setDataSource(mContext, Uri.parse(source.getUri()));
            setState(INITIALIZED);
        } catch (IOException | RuntimeException e) {
            fail(MediaPlayer.MEDIA_ERROR_UNKNOWN);
        }
    }

    public void setLoop(boolean loop) {
        mPlayer.setLooping(loop);
    }

    public void prepare() {
        if (mState == INITIALIZED || mState == STOPPED) {
            mPlayer.prepareAsync();
        }
    }

    public void start() {
        if (mState == PREPARED || mState == PAUSED || mState == COMPLETION) {
            mPlayer.start();
            setState(STARTED);
        } else {
            mStartWhenPrepared = true;
        }
    }

    public void pause() {
        if (mState == STARTED) {
            mPlayer.pause();
            setState(PAUSED);
        }
    }

    public void stop() {
        mStartWhenPrepared = false;
        if (mState >= PREPARED && mState <= COMPLETION) {
            mPlayer.stop();
            setState(STOPPED);
        }
    }

    public void release() {
        mPlayer.release();
        setState(IDLE);
    }

    public void setMute(boolean mute) {
        float volume = mute ? 0f : 1f;
        mPlayer.setVolume(volume, volume);
    }

    private void fail(int code) {
        setState(ERROR);
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(new ErrorInfo(code));
        }
    }

    private void setState(int state) {
        mState = state;
        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onStateChanged(state);
        }
    }
}
