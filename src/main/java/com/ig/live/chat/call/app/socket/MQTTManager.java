/*
 * Runs a background Service that opens one MQTT connection, using the broker host and credentials
 * from DataSource's MQTTInfo. Each start command calls createConnect, which does nothing if the
 * shared client is already connected and otherwise connects through doConnect. Failed connects go
 * to MQTTClientActionListener, which retries through getConfigConnect with growing delays.
 * Incoming messages and connection events go to the MQTTCallBackBus that is registered when the
 * client is created.
 */
package com.ig.live.chat.call.app.socket;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.ig.live.chat.call.app.data.DataSource;
import com.ig.live.chat.call.app.data.MQTTInfo;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * The MqttAndroidClient is static, so judgeConnect and disconnect work without a Service instance
 * and every start while the service lives shares one client.
 */
public class MQTTManager extends Service {
	private static final String TAG = "MQTTManager";

	private Context mContext;
	private MqttConnectOptions mConnectOptions;

	private static MqttAndroidClient mClient;

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		mContext = this;
		createConnect();
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Failures counted over this service instance's connect attempts, used to pick the retry
	 * delay. It is only ever incremented, so at most three retries are scheduled.
	 */
	private int mFileCount = 0;

	private void createConnect() {
		if (mClient != null && mClient.isConnected()) {
			Log.e(TAG, "createConnect: -----> MQTT 已经连接上 ......");
			return;
		}
		MQTTInfo mqttInfo = DataSource.getInstance().getMQTTInfo();
		if (mqttInfo == null) {
			return;
		}
		String url = "tcp://" + DataSource.getInstance().getMQTTInfo().mqtt_host + ":" + DataSource.getInstance()
				.getMQTTInfo().mqtt_port;
		String clientId = DataSource.getInstance().getMQTTInfo().client_id;
		// Prefixing "" turns a null username into the text "null". The password must not be null,
		// because doConnect calls toCharArray on it.
		doConnect("" + mqttInfo.username, mqttInfo.password, url, clientId);
	}

	private void doConnect(String username, String password, String url, String clientId) {
		Log.e(TAG,
				"doConnect: 开始连接 mqtt info ： user name = " + username + "   url = " + url +
						"   client id = " + clientId);
		mConnectOptions = new MqttConnectOptions();
		// Automatic reconnect lets Paho restore a dropped link by itself. A non-clean session
		// keeps the broker-side session across reconnects. The connection timeout is 10 seconds
		// and the keep-alive interval is 20 seconds.
		mConnectOptions.setAutomaticReconnect(true);
		mConnectOptions.setCleanSession(false);
		mConnectOptions.setConnectionTimeout(10);
		mConnectOptions.setKeepAliveInterval(20);
		mConnectOptions.setUserName(username);
		mConnectOptions.setPassword(password.toCharArray());
		// The client and its callback are created only once. While a client exists, the url and
		// clientId passed here are ignored and only the new options take effect.
		if (mClient == null) {
			mClient = new MqttAndroidClient(mContext, url, clientId);
			mClient.setCallback(new MQTTCallBackBus());
		}
		// With no active network nothing is attempted and no failure is reported, so no retry is
		// scheduled either.
		if (mClient != null && isConnectIsNomarl()) {
			try {
				Log.e(TAG, "doConnect: ---------------  mqtt 开始连接  ---------- ");
				mClient.connect(mConnectOptions, null, new MQTTClientActionListener());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Static, so that MQTTCallBackBus can check after its delay whether the shared client has
	 * reconnected.
	 */
	public static boolean judgeConnect() {
		if (mClient != null && mClient.isConnected()) {
			Log.d(TAG, "createConnect: MQTT 已经连接上 ......");
			return true;
		}
		return false;
	}

	private boolean isConnectIsNomarl() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info != null && info.isAvailable()) {
			String name = info.getTypeName();
			Log.d(TAG, "MQTT" + "当前网络名称：" + name);
			return true;
		} else {
			Log.d(TAG, "MQTT 没有可用网络");
			return false;
		}
	}

	public class MQTTClientActionListener implements IMqttActionListener {

		@Override public void onSuccess(IMqttToken iMqttToken) {
			Log.d(TAG, "onSuccess:  MQTT client success 连接成功 ......");
		}

		/**
		 * Retry schedule by failure count: the first retry runs at once, the second after 5
		 * seconds and the third after 20 seconds. From the fourth failure on, nothing is
		 * scheduled. Each retry goes through doConnect, so it can fail again and advance the
		 * count.
		 */
		@Override public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
			throwable.printStackTrace();
			Log.d(TAG, "onFailure:   MQTT client fail .......");
			mFileCount++;
			if (mFileCount == 1) {
				Log.d(TAG, "onFailure: 第一次重新连接  MQTT ......");
				getConfigConnect();
			}else if(mFileCount == 2){
				new Handler().postDelayed(new Runnable() {
					@Override public void run() {
						Log.d(TAG, "onFailure: 5秒后  第二次重新连接 MQTT ......");
						getConfigConnect();
					}
				}, 5000);
			}else if(mFileCount == 3){
				new Handler().postDelayed(new Runnable() {
					@Override public void run() {
						Log.d(TAG, "onFailure: 20秒后  第三次重新连接 MQTT ......");
						getConfigConnect();
					}
				}, 20000);
			}
		}
	}

	/**
	 * Re-reads MQTTInfo so the retry uses the current credentials, but an existing client keeps
	 * its original url and clientId. Once the info is cleared (disconnect), the retry does nothing.
	 */
	private void getConfigConnect() {
		MQTTInfo mqttInfo = DataSource.getInstance().getMQTTInfo();
		if (mqttInfo == null) {
			return;
		}
		doConnect("" + mqttInfo.username, mqttInfo.password, "tcp://" + mqttInfo.mqtt_host + ":" + mqttInfo.mqtt_port,
				mqttInfo.client_id);
	}

	@Override public void onDestroy() {
		super.onDestroy();
		// The client is bound through this service, so it is released with it; a later start
		// builds a new one.
		disconnect();
		Log.d(TAG, "MqttService onDestroy executed");
	}

	@Override public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Static, so it runs without a service instance. Afterwards mClient is null, so judgeConnect
	 * returns false and the next doConnect builds a fresh client.
	 */
	public static void disconnect() {
		try {
			if (mClient != null) {
				mClient.disconnect();
				mClient.unregisterResources();
				mClient = null;
			}
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}
}
