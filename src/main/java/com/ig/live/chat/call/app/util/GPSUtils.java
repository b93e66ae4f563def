/*
 * Finds the most accurate cached location across the enabled location providers and hands it to a
 * listener, without requesting fresh updates.
 */
package com.ig.live.chat.call.app.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

public class GPSUtils  {
	private static GPSUtils instance;
	private Context mContext;
	private LocationManager locationManager;
	private OnLocationResultListener mOnLocationListener;

	private GPSUtils(Context context) {
		this.mContext = context;
	}

	/**
	 * The context passed on the first call is kept, and contexts passed on later calls are
	 * ignored.
	 */
	public static GPSUtils getInstance(Context context) {
		if (instance == null) {
			instance = new GPSUtils(context);
		}
		return instance;
	}

	/**
	 * Delivers the result only through the listener, synchronously, and always returns null. The
	 * listener receives null when no provider has a cached fix. Reading last-known locations needs
	 * location permission, otherwise the platform throws SecurityException.
	 */
	public String getLngAndLat(OnLocationResultListener onLocationResultListener) {
		mOnLocationListener = onLocationResultListener;
		Location location;
		//获取地理位置管理器
		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		//获取所有可用的位置提供器
		List<String> providers = locationManager.getProviders(true);
		Location bestLocation = null;

		for (String provider : providers) {
			location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				if (bestLocation == null) {
					bestLocation = location;
				} else if (location.getAccuracy() < bestLocation.getAccuracy()) {
					//挑选出所有获取到的位置中精度最好的一个
					bestLocation = location;
				}
			}
		}
		if (mOnLocationListener != null) {
			mOnLocationListener.onLocationResult(bestLocation);
		}
		return null;
	}

	public interface OnLocationResultListener {
		void onLocationResult(Location location);

		void OnLocationChange(Location location);
	}
}
