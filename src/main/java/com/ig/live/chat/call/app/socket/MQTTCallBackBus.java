/*
 * Receives Paho MQTT client callbacks and turns each one into a ReceivePayloadBean posted on the
 * default EventBus. Incoming messages are parsed from JSON and posted as they are. Connection
 * events become beans with fixed type codes and an empty JSONObject as data. Connection loss is
 * debounced: a burst of losses schedules a single check three seconds later, and a loss event is
 * posted only if the client is still disconnected at that point.
 */
package com.ig.live.chat.call.app.socket;

import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class MQTTCallBackBus implements MqttCallbackExtended {
	private static final String TAG = "MQTTCallBackBus";

	@Override public void connectionLost(final Throwable throwable) {
		Log.e(TAG, "connectionLost: -----> connectionLost connectionLost ");
		try {
			// isLost stays true until the delayed check runs, so further losses within those three
			// seconds schedule nothing. This gives the automatic reconnect set in MQTTManager time
			// to restore the link.
			if (!isLost) {
				isLost = true;
				new Handler().postDelayed(new Runnable() {
					@Override public void run() {
						if (!MQTTManager.judgeConnect()) {
							executeConnectLost(throwable);
						}
						isLost = false;
					}
				}, 3000);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isLost = false;

	private void executeConnectLost(Throwable throwable) {
		if (throwable != null) {
			Log.e(TAG, "connectionLost: QMTT 连接中断 ......   ＋ " + throwable.getMessage() + "   ");
			Log.e(TAG, "connectionLost: QMTT 连接中断 ...... throwable =  " + throwable);
			if (throwable instanceof MqttException) {
				MqttException ex = (MqttException) throwable;
				Log.e(TAG, "connectionLost: ------------  QMTT 连接异常 code = " + ex.getReasonCode());
				// Only an MqttException with reason code 32109 is reported, as type 100. Other
				// exceptions and a null throwable are only logged or ignored.
				if (ex.getReasonCode() == 32109) {
					ReceivePayloadBean payloadBean = new ReceivePayloadBean();
					payloadBean.type = 100;
					payloadBean.data = new JSONObject();
					EventBus.getDefault().post(payloadBean);
				}
			}
		}
	}

	@Override public void messageArrived(String s, MqttMessage mqttMessage) throws Exception {
		Log.d(TAG, "messageArrived: MQTT 收到消息 message topic = " + s + "     is retained =  " + mqttMessage.isRetained());
		// The payload bytes are decoded with the platform default charset before fastjson maps
		// them onto ReceivePayloadBean.
		String msg = new String(mqttMessage.getPayload());
		Log.d(TAG, "receive msg = " + msg);
		ReceivePayloadBean payloadBean = JSON.parseObject(msg, ReceivePayloadBean.class);
		EventBus.getDefault().post(payloadBean);
	}

	@Override public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
		Log.d(TAG, "deliveryComplete: MQTT delivery complete");
	}

	@Override public void connectComplete(final boolean b, String s) {
		Log.e(TAG, "connectComplete: [][][][][][][][]][[]]][][]][][]][][][]  mqtt connectComplete  " + b);
		ReceivePayloadBean payloadBean = new ReceivePayloadBean();
		// The flag is Paho's reconnect indicator: type 101 is posted for an automatic reconnect
		// and 102 for a first connect.
		payloadBean.type = b ? 101 : 102;
		payloadBean.data = new JSONObject();
		EventBus.getDefault().post(payloadBean);
	}
}
