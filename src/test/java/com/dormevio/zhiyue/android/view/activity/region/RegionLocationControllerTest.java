/*
 * Checks which location updates a region location controller passes on. The callback writes each
 * event into heard as "waiting", "off" or the coordinates. One final assertion checks the whole
 * sequence across three controllers: one with every provider off, one that listens to GPS and sees
 * a stale then a fresh fix, and one that starts with a recent last known location.
 */
package com.dormevio.zhiyue.android.view.activity.region;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.api.location.AMapLocation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class RegionLocationControllerTest {
	/**
	 * Shared by all three controllers, so the final list also proves the order of events across
	 * them.
	 */
	final List<String> heard = new ArrayList<String>();

	final RegionLocationController.Callback callback = new RegionLocationController.Callback() {
		@Override
		public void beginLocationUpdate() {
			heard.add("waiting");
		}

		@Override
		public void onGetLocation(AMapLocation loc) {
			heard.add(loc.getLatitude() + "," + loc.getLongitude());
		}

		@Override
		public void onNotEnable() {
			heard.add("off");
		}
	};

	/**
	 * Makes a GPS fix whose wall-clock time lies ageMillis in the past, while its elapsed-realtime
	 * stamp is now.
	 */
	static Location at(double lat, double lng, long ageMillis) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis() - ageMillis);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	@Test
	public void handsOnFreshLocationsOnly() {
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowLocationManager locations = shadowOf(
				(LocationManager) application.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// With both providers off, this controller reports "off".
		RegionLocationController off = new RegionLocationController(application);
		off.startLocation();
		off.getLocation(callback);

		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		RegionLocationController controller = new RegionLocationController(application);
		controller.startLocation();
		controller.getLocation(callback);
		// A fix 20 minutes old is ignored; only the fresh one sent after three seconds reaches the
		// callback.
		locations.simulateLocation(at(30.1, 120.1, 20 * 60 * 1000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		locations.simulateLocation(at(30.2, 120.2, 0));
		shadowOf(Looper.getMainLooper()).idle();
		controller.destory();

		// A last known fix one second old is handed over at once, with no "waiting" before it.
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(30.3, 120.3, 1000));
		RegionLocationController known = new RegionLocationController(application);
		known.startLocation();
		known.getLocation(callback);
		assertEquals(List.of("off", "waiting", "30.2,120.2", "30.3,120.3"), heard);
	}
}
