/*
 * Process-wide holder for MQTT connection settings, cached in memory and kept as a JSON string
 * under "mqtt_info" through SPUtils, plus a stored topic name. The first getMQTTInfo after start
 * reloads the cache from storage, and an empty stored string means there are no settings.
 */
package com.ig.live.chat.call.app.data;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import org.apache.cordova.storage.SPUtils;

public class DataSource {

    private volatile static DataSource Instance = null;

    public static final String MQTT_TOPIC = "topic";

    private MQTTInfo mMQTTInfo;

    /**
     * Double-checked locking on the volatile field makes every thread get the same single
     * instance.
     */
    public static DataSource getInstance() {
        if (Instance == null) {
            synchronized (DataSource.class) {
                if (Instance == null) {
                    Instance = new DataSource();
                }
            }
        }

        return Instance;
    }

    private DataSource() {
    }

    public void putMQTTInfo(MQTTInfo info) {
        if (info != null) {
            mMQTTInfo = info;
            SPUtils.getInstance().put("mqtt_info", JSON.toJSONString(mMQTTInfo));
        }
    }

    public MQTTInfo getMQTTInfo() {
        if (mMQTTInfo != null) {
            return mMQTTInfo;
        }

        String mqtt_info = SPUtils.getInstance().getString("mqtt_info", "");
        if (TextUtils.isEmpty(mqtt_info)) {
            return null;
        }
        mMQTTInfo = JSON.parseObject(mqtt_info, MQTTInfo.class);

        return mMQTTInfo;
    }

    /**
     * Reads storage rather than the cache, so it reports false after clearMqInfo.
     */
    public boolean hasMqInfo() {
        String mqtt_info = SPUtils.getInstance().getString("mqtt_info", "");
        return !TextUtils.isEmpty(mqtt_info);
    }

    public void clearMqInfo() {
        mMQTTInfo = null;
        SPUtils.getInstance().put("mqtt_info", "");
    }

    /**
     * Stores the constant "topic"; until this runs, getMQTTTopic returns an empty string.
     */
    public void setMQTTTopic() {
        SPUtils.getInstance().put("mqtt_topic", MQTT_TOPIC);
    }

    public String getMQTTTopic() {
        return SPUtils.getInstance().getString("mqtt_topic", "");
    }
}
