/*
 * Plain MQTT connection settings that DataSource converts to and from JSON.
 */
package com.ig.live.chat.call.app.data;

public class MQTTInfo {

    public String mqtt_host;
    public int mqtt_port;
    public String username;
    public String password;
    public String client_id;
}
