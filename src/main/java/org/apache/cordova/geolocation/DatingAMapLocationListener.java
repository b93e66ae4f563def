/*
 * Callback contract that receives a LocationInfo when locating succeeds or fails.
 */
package org.apache.cordova.geolocation;

public interface DatingAMapLocationListener {

    /**
     * 成功定位后回调
     */
    void locationSuccess(LocationInfo info);


    /**
     * 定位失败回调
     */
    void locationError(LocationInfo info);
}
