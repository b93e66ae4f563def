/*
 * Parcelable holder for one location result: coordinates, address parts, and an error code and
 * message for failures. The Parcel constructor and writeToParcel handle the ten fields in one
 * fixed order. CREATOR links them, so Android can rebuild an instance from a Parcel.
 */
package org.apache.cordova.geolocation;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 当前定位对象
 */

public class LocationInfo implements Parcelable {

    /**
     * 定位类型
     */
    public int locationType;
    /**
     * 经度
     */
    public double longitude;

    /**
     * 纬度
     */
    public double latitude;

    /**
     * 详细地址
     */
    public String detailAddress;

    /**
     * 国家
     */
    public String country;

    /**
     * 省会
     */
    public String province;

    /**
     * 城市
     */
    public String city;

    /**
     * 城区
     */
    public String district;


    /**
     * 失败返回原因
     */
    public String errorInfo;

    /**
     * 失败错误码
     */
    public int errorCode;


    /**
     * Failure form: only errorCode and errorInfo are set, so the coordinates stay 0.0,
     * locationType stays 0 and every address string stays null.
     */
    public LocationInfo(int errorCode, String errorInfo) {
        this.errorInfo = errorInfo;
        this.errorCode = errorCode;
    }

    public LocationInfo() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: type, latitude, longitude,
     * five address strings, errorInfo, errorCode. Changing the order on one side only shifts every
     * later value into the wrong field.
     */
    protected LocationInfo(Parcel in) {
        locationType = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        detailAddress = in.readString();
        country = in.readString();
        province = in.readString();
        city = in.readString();
        district = in.readString();
        errorInfo = in.readString();
        errorCode = in.readInt();
    }

    /**
     * Latitude is written before longitude, which is the reverse of the field declarations; the
     * Parcel constructor mirrors this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(locationType);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(detailAddress);
        dest.writeString(country);
        dest.writeString(province);
        dest.writeString(city);
        dest.writeString(district);
        dest.writeString(errorInfo);
        dest.writeInt(errorCode);
    }

    /**
     * 0 declares that the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires a static field with this name. createFromParcel delegates to the Parcel
     * constructor, and newArray returns an array of nulls of the requested size.
     */
    public static final Creator<LocationInfo> CREATOR = new Creator<LocationInfo>() {
        @Override
        public LocationInfo createFromParcel(Parcel in) {
            return new LocationInfo(in);
        }

        @Override
        public LocationInfo[] newArray(int size) {
            return new LocationInfo[size];
        }
    };

    @Override
    public String toString() {
        return "LocationInfo{" +
                "locationType=" + locationType +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                ", detailAddress='" + detailAddress + '\'' +
                ", country='" + country + '\'' +
                ", province='" + province + '\'' +
                ", city='" + city + '\'' +
                ", district='" + district + '\'' +
                ", errorInfo='" + errorInfo + '\'' +
                ", errorCode=" + errorCode +
                '}';
    }
}
