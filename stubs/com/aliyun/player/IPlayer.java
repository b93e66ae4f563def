/*
 * Stand-in for the Aliyun video player SDK (a renderer, not served by any registry here): the
 * listener interfaces and scale modes that VideoPlay uses.
 */
package com.aliyun.player;

import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;

public interface IPlayer {

    enum ScaleMode {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL
    }

    interface OnPreparedListener {
        void onPrepared();
    }

    interface OnRenderingStartListener {
        void onRenderingStart();
    }

    interface OnCompletionListener {
        void onCompletion();
    }

    interface OnInfoListener {
        void onInfo(InfoBean infoBean);
    }

    interface OnStateChangedListener {
        void onStateChanged(int newState);
    }

    interface OnErrorListener {
        void onError(ErrorInfo errorInfo);
    }
}
