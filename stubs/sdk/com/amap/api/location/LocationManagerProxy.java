// Stand-in for the AMap location SDK's location manager (AMap can't be had here): hands on to Android's own
// LocationManager. AMap's provider "lbs" is the network provider, or GPS when enabled with setGpsEnable(true).
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class LocationManagerProxy {
	private final LocationManager manager;
	private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<AMapLocationListener, LocationListener>();
	private boolean gpsEnable = false;

	private LocationManagerProxy(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
	}

	public boolean isProviderEnabled(String provider) {
		return manager.isProviderEnabled(toProvider(provider));
	}

	public AMapLocation getLastKnownLocation(String provider) {
		Location location = manager.getLastKnownLocation(toProvider(provider));
		return location == null ? null : new AMapLocation(location);
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		LocationListener wrapper = listeners.get(listener);
		if (wrapper == null) {
			wrapper = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(new AMapLocation(location));
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
					listener.onStatusChanged(provider, status, extras);
				}

				@Override
				public void onProviderEnabled(String provider) {
					listener.onProviderEnabled(provider);
				}

				@Override
				public void onProviderDisabled(String provider) {
					listener.onProviderDisabled(provider);
				}
			};
			listeners.put(listener, wrapper);
		}
		manager.requestLocationUpdates(toProvider(provider), minTime, minDistance, wrapper);
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener wrapper = listeners.remove(listener);
		if (wrapper != null) {
			manager.removeUpdates(wrapper);
		}
	}

	public void destory() {
		for (LocationListener wrapper : listeners.values()) {
			manager.removeUpdates(wrapper);
		}
		listeners.clear();
	}

	private String toProvider(String provider) {
		if (!"lbs".equals(provider)) {
			return provider;
		}
		return gpsEnable && manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
				: LocationManager.NETWORK_PROVIDER;
	}
}
