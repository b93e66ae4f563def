/*
 * Holds one resolved address whose coordinates are kept as strings rounded to six decimal places.
 */
package org.apache.cordova.geolocation;

import java.math.BigDecimal;

public class LocationObj {

    public String latitude;
    public String longitude;

    public String prov;
    public String city;
    public String address;
    public String country;
    public String countryCode;
    public String area;//区/县
    public String feature;//地段
    public String addressTwo; // 第二条地址数据

    /**
     * Longitude comes first, then latitude. Each is rounded half-up to scale 6, so 1.23456789
     * becomes "1.234568" and 2.5 becomes "2.500000".
     */
    public LocationObj(double lon, double lat) {
        BigDecimal bd1 = new BigDecimal(lon).setScale(6, BigDecimal.ROUND_HALF_UP);
        BigDecimal bd2 = new BigDecimal(lat).setScale(6, BigDecimal.ROUND_HALF_UP);
        longitude = bd1 + "";
        latitude = bd2 + "";
    }
}
