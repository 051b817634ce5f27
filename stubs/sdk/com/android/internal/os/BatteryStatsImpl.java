// Stand-in for the platform's hidden battery statistics (com.android.internal.os.BatteryStatsImpl, no longer in
// Android 15) with only what DeviceUtil uses; it is reached only when the statistics service answers.
package com.android.internal.os;

import android.os.Parcel;
import android.os.Parcelable;

public final class BatteryStatsImpl {
	public static final Parcelable.Creator<BatteryStatsImpl> CREATOR = new Parcelable.Creator<BatteryStatsImpl>() {
		@Override
		public BatteryStatsImpl createFromParcel(Parcel in) {
			return new BatteryStatsImpl();
		}

		@Override
		public BatteryStatsImpl[] newArray(int size) {
			return new BatteryStatsImpl[size];
		}
	};

	public void distributeWorkLocked(int which) {
	}
}
