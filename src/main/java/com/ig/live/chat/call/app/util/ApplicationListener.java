/*
 * Counts started activities to detect when the whole app moves to the background or returns to the
 * foreground. At each crossing it posts a "pause" or "resume" ActionEvent with an empty JSONObject
 * to the EventBus and notifies IMyApplicationListener. Every resumed activity is also passed on to
 * that listener.
 */
package com.ig.live.chat.call.app.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import org.apache.cordova.jsaction.ActionEvent;
import org.apache.cordova.jsaction.JsAction;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class ApplicationListener implements Application.ActivityLifecycleCallbacks {
	private static final String TAG = "ApplicationListener";
	private int mForegroundCount = 0;
	private int mBufferCount = 0;
	private IMyApplicationListener mIMyApplicationListener;

	public ApplicationListener(IMyApplicationListener myApplicationListener) {
		mIMyApplicationListener = myApplicationListener;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// 从后台恢复到前台
		if (mForegroundCount <= 0) {
			Log.e(TAG, "onActivityStarted: 这里处理从后台恢复到前台的逻辑 ");
			JSONObject jsonObject = new JSONObject();
			EventBus.getDefault().post(new ActionEvent(JsAction.EVENT_TYPE_MAIN, "resume", jsonObject));
			mIMyApplicationListener.onAppForegroundChange(false);
		}
		// A negative buffer means a stop caused by a configuration change was seen, and this start
		// pays it back instead of counting as a new foreground activity. Example: one activity
		// rotates. The stop leaves the foreground count at 1 and the buffer at -1. The recreated
		// activity's start sees a count of 1, so it posts no resume, and the buffer returns to 0.
		if (mBufferCount < 0) {
			mBufferCount++;
		} else {
			mForegroundCount++;
		}

	}

	@Override
	public void onActivityResumed(Activity activity) {
		mIMyApplicationListener.onActivityChange(activity);
	}

	@Override
	public void onActivityPaused(Activity activity) {

	}

	@Override
	public void onActivityStopped(Activity activity) {
		// 配置变更引起的停止不计入前台计数，在下次启动时补回
		if (activity.isChangingConfigurations()) {
			mBufferCount--;
		} else if (--mForegroundCount <= 0) {
			Log.e(TAG, "onActivityStopped: 应用从前台遁入到后台  处理逻辑 ");
			JSONObject jsonObject = new JSONObject();
			EventBus.getDefault().post(new ActionEvent(JsAction.EVENT_TYPE_MAIN, "pause", jsonObject));
			mIMyApplicationListener.onAppForegroundChange(true);
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	public interface IMyApplicationListener {

		void onAppForegroundChange(boolean isBackground);

		void onActivityChange(Activity activity);
	}
}
