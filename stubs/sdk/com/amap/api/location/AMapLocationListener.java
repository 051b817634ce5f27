// Stand-in for the AMap location SDK's listener: an Android location listener that also takes AMap locations.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
