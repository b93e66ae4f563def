package com.ke.videoplay;

import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;

/**
 * 阿里云视频播放器各事件监听
 */
public interface VideoListener {
    /**
     * 准备监听
     * */
    void onVideoPrepared();
    /**
     * 播放监听
     * */
    void onVideoStart();

    /**
     * 播放结束
     * */
    void onVideoCompletion();

    /**
     * 播放器状态发生变化
     * @param newState 目前播放器的状态
     * */
    void onVideoStateChanged(int newState);

    /**
     * 播放异常
     * */
    void onVideoError(ErrorInfo errorInfo);

    /**
     * 播放信息
     * */
    void onVideoInfo(InfoBean infoBean);

    /**
     * 准备监听完成事件
     * */
    static final int EVENT_PREPARED = 2; // 准备播放事件

    /**
     * 播放监听
     */
    static final int EVENT_START = 1;

    /**
     * 播放异常错误
     */
    static final int EVENT_ERROR = -1;

    /**
     * 播放完成
     */
    static final int EVENT_COMPLETION = 3;

}
