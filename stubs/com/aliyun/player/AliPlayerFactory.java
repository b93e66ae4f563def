/*
 * Stand-in for the Aliyun video player SDK: hands out players that play through
 * android.media.MediaPlayer.
 */
package com.aliyun.player;

import android.content.Context;

public class AliPlayerFactory {

    public static AliPlayer createAliPlayer(Context context) {
        return new AliPlayer(context);
    }
}
