/*
 * Distance and reverse-geocoding helpers. getLineDistanceM applies the haversine formula to string
 * coordinates on a sphere with the equatorial radius, and getLineDistanceKm scales that result to
 * kilometres. parseLocation asks the platform Geocoder for the first address at a point and copies
 * its parts into a LocationObj. parseJsBackObj turns that object into the JSON returned to
 * JavaScript.
 */
package org.apache.cordova.geolocation;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.ig.live.chat.call.app.MyApp;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class LocationUtils {
    // 赤道半径
    public static final double EARTH_RADIUS = 6378137;
    private static final String TAG = "LocationUtils";

    /**
     * 转化为 弧度(rad)
     */
    private static double rad(double d) {
        // Degrees to radians: 180 becomes π, 90 becomes π/2.
        return d * Math.PI / 180.0;
    }

    /**
     * 得到两经纬度之间的距离
     *
     * @param lat1 第一点的纬度
     * @param lon1 第一点的经度
     * @param lat2 第二点的纬度
     * @param lon2 第二点的经度
     * @return 返回的距离，单位m
     */
    public static float getLineDistanceM(String lat1, String lon1, String lat2, String lon2) {

        // Every argument must be a numeric string; parseDouble throws on null or non-numeric text.
        double la1 = Double.parseDouble(lat1);
        double lg1 = Double.parseDouble(lon1);
        double la2 = Double.parseDouble(lat2);
        double lg2 = Double.parseDouble(lon2);
        double radLat1 = rad(la1);
        double radLat2 = rad(la2);
        double a = radLat1 - radLat2;
        double b = rad(lg1 - lg2);
        // Haversine central angle in radians. Example: two equator points one degree of longitude
        // apart give a = 0 and b = π/180, so s = 2·asin(sin(π/360)) = π/180 ≈ 0.0174533.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) +
                Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        // Arc length in metres; the one-degree example gives about 111319.49 m.
        s = s * EARTH_RADIUS;
        // Rounds to four decimal places before narrowing to float.
        s = Math.round(s * 10000) / 10000.0;
        return (float) s;
    }

    /**
     * 得到两个经纬度之间的距离
     *
     * @param lat1 第一点的纬度
     * @param lng1 第一点的经度
     * @param lat2 第二点的纬度
     * @param lng2 第二点的经度
     * @return 返回的距离，单位km
     */
    public static float getLineDistanceKm(String lat1, String lng1, String lat2, String lng2) {

        // A non-positive distance, such as identical points, is returned as 0 without division.
        float f = getLineDistanceM(lat1, lng1, lat2, lng2);
        Log.e(TAG,"getLineDistanceM" + f);
        if (f <= 0) {
            return 0;
        }
        // Metres to kilometres, so 111319.49 m becomes about 111.319 km.
        f = f / 1000;
        Log.e(TAG,"getLineDistanceM" + f);
        return f;

    }

    /**
     * Latitude comes first here, while the LocationObj constructor takes longitude first. The
     * Geocoder runs on the calling thread and is asked for at most one result. Null is returned if
     * no address is found or the lookup throws IOException.
     */
    public static LocationObj parseLocation(double latitude, double longitude) {
        Geocoder geocoder = new Geocoder(MyApp.get(),Locale.getDefault());
        List<Address> list = null;
        try {
            list = geocoder.getFromLocation(latitude, longitude, 1);
            Log.e(TAG, "parseLocation: ------> success ");
            if (list != null && list.size() > 0) {
                Address address = list.get(0);
                String countryName = address.getCountryName();
                String countryCode = address.getCountryCode();
                String adminArea = address.getAdminArea();
                String locality = address.getLocality();
                String subAdminArea = address.getSubLocality();
                String featureName = address.getThoroughfare();
                String addressLine = "";
                String addressLineTwo = "";
                String addressLine2 = "";
                if (address.getMaxAddressLineIndex() >= 1) {
                    addressLine = address.getAddressLine(0);
                    addressLineTwo = address.getAddressLine(1);
                } else {
                    addressLine = address.getAddressLine(0);
                }
                // 打印所有地址行
                for (int i = 0; address.getAddressLine(i) != null; i++) {
                    addressLine2 = address.getAddressLine(i);
                    System.out.println("addressLine=====" + addressLine2);
                }
                // Arguments are swapped to match the constructor's longitude-first order.
                LocationObj obj = new LocationObj(longitude, latitude);
                obj.countryCode = countryCode;
                obj.country = countryName;
                obj.prov = adminArea;
                obj.city = locality;
                obj.area = subAdminArea;
                obj.feature = featureName;
                obj.address = addressLine;
                obj.addressTwo = addressLineTwo;
                StringBuilder sb = new StringBuilder();
                sb.append("latitude is ").append(latitude)
                        .append("\n")
                        .append("longitude is ").append(longitude)
                        .append("\n")
                        .append("countryName is ").append(countryName)
                        .append("\n")
                        .append("countryCode is ").append(countryCode)
                        .append("\n")
                        .append("adminArea is ").append(adminArea)
                        .append("\n")
                        .append("locality is ").append(locality)
                        .append("\n")
                        .append("subAdminArea is ").append(subAdminArea)
                        .append("\n")
                        .append("featureName is ").append(featureName);
                System.out.println(sb);
                return obj;
            }
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Uses the Location's coordinates in the latitude, longitude order that the two-double
     * overload expects.
     */
    public static LocationObj parseLocation(Location location) {
        return parseLocation(location.getLatitude(), location.getLongitude());
    }


    /**
     * Returns null for a null input. The "lola" value is "longitude,latitude", for example
     * "1.234568,2.500000". org.json drops keys whose value is null, so a missing prov, city,
     * address, countryCode or country is left out. area and feature are always present because
     * null becomes "". addressTwo is included only when it is non-empty. Any exception gives null.
     */
    public static JSONObject parseJsBackObj(LocationObj obj) {
        if (obj == null)
            return null;
        JSONObject jsonObject = new JSONObject();
        try {
            String loString = obj.longitude + "," + obj.latitude;
            Log.e(TAG, "locationSuccess: 000000000000 " + loString);
            jsonObject.put("lola", loString);
            jsonObject.put("prov", obj.prov);
            jsonObject.put("city", obj.city);
            jsonObject.put("address", obj.address);
            jsonObject.put("countryCode", obj.countryCode);
            jsonObject.put("country", obj.country);
            jsonObject.put("area", obj.area == null ? "" : obj.area);
            jsonObject.put("feature", obj.feature == null ? "" : obj.feature);
            if (!TextUtils.isEmpty(obj.addressTwo)) {
                jsonObject.put("addressTwo", obj.addressTwo);
            }
             return jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Callback that delivers three strings in one call.
     */
    public interface OnCityProvinceListener {
        void getResult(String first, String second, String third);
    }
}
