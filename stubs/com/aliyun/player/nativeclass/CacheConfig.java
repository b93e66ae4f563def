/*
 * Stand-in for the Aliyun video player SDK: cache settings. MediaPlayer keeps no cache, so the
 * stand-in player only holds them.
 */
package com.aliyun.player.nativeclass;

public class CacheConfig {
    public boolean mEnable;
    public String mDir;
    public int mMaxDurationS;
    public int mMaxSizeMB;
}
