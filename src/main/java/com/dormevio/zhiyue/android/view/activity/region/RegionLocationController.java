/*
 * Obtains and caches the device position through the AMap LocationManagerProxy on the "lbs"
 * provider. startLocation must run first: it creates the proxy, records whether the provider is
 * enabled, seeds the cache from the last known fix and registers locationListener. getLocation
 * then answers at once from the cache, or parks one Callback that the listener fires on the next
 * fresh fix and then clears. With no callback waiting, the listener re-registers at the slower
 * background interval. destory unregisters the listener and releases the proxy.
 */
package com.dormevio.zhiyue.android.view.activity.region;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.utils.Notice;
import com.dormevio.zhiyue.android.utils.StringUtils;

/**
 * 获取位置控制器
 */
public class RegionLocationController {

	Context context;

	/** 存活时间 */
	static long SHELF_LIFE = 15 * 60 * 1000;

	/** 后台持续定位时间间隔 */
	static long BACKGROUND_UPDATE_CYCLE = 30 * 1000;

	/**
	 * Set only by startLocation. It stays false if the provider check throws, and then getLocation
	 * reports onNotEnable and no updates are ever requested.
	 */
	boolean enable = false;

	/** 定位请求提交程序 */
	LocationManagerProxy lm;

	/** 当前位置信息 */
	AMapLocation loc;

	/** 回调 */
	Callback callback;

	/** 更新位置失败次数 */
	int updateExpiredCount = 0;

	public RegionLocationController(Context context) {
		this.context = context;
	}

	public void startLocation() {
		if (lm == null) {
			lm = LocationManagerProxy.getInstance(context);
		}

		lm.setGpsEnable(true);
		try {
			// An exception here leaves enable unchanged, which is false on the first call.
			enable = lm.isProviderEnabled("lbs");
		} catch (Exception ex) {
		}

		if (enable) {
			// 优先使用最后一次更新的定位
			tryUpdateLocation(lm.getLastKnownLocation("lbs"));
		}

		// 如果已经有定位了，这里可以慢点
		long timerDelay = BACKGROUND_UPDATE_CYCLE;
		// With no cached fix the first update is requested with no delay. With a cached fix the
		// interval is 30000 ms instead.
		if (loc == null)
			timerDelay = 0;
		requestLocationUpdate(timerDelay);
	}

	/** 指定回调获取位置 */
	public void getLocation(Callback callback) {
		if (callback != null) {
			// Only one callback is held, so a later call replaces one that is still waiting. The
			// request is re-registered with a 2000 ms interval to get the first fix sooner.
			if (!enable)
				callback.onNotEnable();
			else if (loc != null) {
				callback.onGetLocation(loc);
			} else {
				this.callback = callback;
				requestLocationUpdate(2000);
				callback.beginLocationUpdate();
			}
		}
	}

	/** 如果有位置获取回调，则取消 */
	public void cancelGetLocation() {
		if (callback != null)
			this.callback = null;
	}


	/** 请求更新位置 */
	private void requestLocationUpdate(long timerDelay) {
		// Does nothing before startLocation or after destory, because lm is null then.
		if (enable && lm != null)
			lm.requestLocationUpdates("lbs", timerDelay, 10, locationListener);
	}

	private void tryUpdateLocation(AMapLocation location) {
		// 只保存存活时间内的地址，且最好是最新地址
		if (location != null && location.getTime() + SHELF_LIFE >= System.currentTimeMillis()) {
			if (loc == null || loc.getTime() <= location.getTime())
				loc = location;
		}
	}

	/** 销毁 */
	public void destory() {
		// lm is set to null before the proxy is torn down. A listener call arriving meanwhile then
		// skips the background re-registration, and requestLocationUpdate does nothing.
		LocationManagerProxy lmTemp = lm;
		lm = null;
		if (lmTemp != null) {
			lmTemp.removeUpdates(locationListener);
			lmTemp.destory();
		}
	}

	/** 用户定位监听 */
	AMapLocationListener locationListener = new AMapLocationListener() {

		@Override
		public void onLocationChanged(AMapLocation location) {
			Log.d("CustomerLocationController", "onLocationChanged-AMap");

			tryUpdateLocation(location);

			// A fresh cached fix goes to the waiting callback, which is then cleared so it fires
			// once. Without a waiting callback, updates continue in the background only when a fix
			// is already cached.
			if (callback != null) {
				// 有有效位置则返回，否则统计收到的过期定位次数
				if (loc != null) {
					callback.onGetLocation(loc);
					callback = null;
				} else if (location != null
						&& !StringUtils.isBlankLoc(String.valueOf(location.getLatitude()),
								String.valueOf(location.getLongitude()))) {
					// Counts received fixes that carry coordinates but are too old to cache. A
					// notice is shown on every tenth one, for example at counts 10 and 20. The
					// counter keeps running across separate getLocation requests.
					updateExpiredCount++;
					if (updateExpiredCount % 10 == 0)
						Notice.notice(context, R.string.coupon_location_time_error);
				}
			} else if (loc != null && lm != null) {
				// 如果先前获取到了位置，则后台功能更新定位，以便同步最新定位信息
				// 注意如果先前没有获取到位置，则需要通过下次唤醒进行主动更新
				requestLocationUpdate(BACKGROUND_UPDATE_CYCLE);
			}

		}

		@Override
		public void onLocationChanged(Location location) {
			Log.d("CustomerLocationController", "onLocationChanged");

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d("CustomerLocationController", "onStatusChanged");

		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.d("CustomerLocationController", "onProviderEnabled");

		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.d("CustomerLocationController", "onProviderDisabled");

		}

	};

	public static interface Callback {

		public void beginLocationUpdate();

		public void onGetLocation(AMapLocation loc);

		public void onNotEnable();

	}

}
