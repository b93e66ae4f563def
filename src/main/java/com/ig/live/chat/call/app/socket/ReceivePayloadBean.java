/*
 * An integer type code and its payload, posted on the EventBus by the MQTT callbacks.
 */
package com.ig.live.chat.call.app.socket;

public class ReceivePayloadBean {
	public int type;
	public Object data;
}
