/*
 * Plays and stops the device's default ringtone through one lazily created singleton. The Ringtone
 * sits in a static field, so every caller shares it.
 */
package com.ig.live.chat.call.app.util;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

public class SoundHelper {

    private static SoundHelper helper;
    private static Ringtone mRingtone;

    public static SoundHelper get() {
        if (helper == null) {
            helper = new SoundHelper();
        }
        return helper;
    }
    /**
     * Synchronized so two callers cannot both load the ringtone. The playing check keeps one
     * ringtone sounding instead of restarting it on repeated calls.
     */
    public synchronized void playSound(Context context){
        if (mRingtone == null){
            Log.e("kkl","----------初始化铃声----------");
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            mRingtone = RingtoneManager.getRingtone(context.getApplicationContext(), uri);
        }
        if (!mRingtone.isPlaying()){
            Log.e("kkl","--------------播放铃声---------------"+mRingtone.isPlaying());
            mRingtone.play();
        }
    }

    public void stopSound(){
        if (mRingtone != null){
            mRingtone.stop();
        }
    }
}
