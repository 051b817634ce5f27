// Stand-in for the platform's hidden battery statistics service interface as DeviceUtil calls it (getStatistics() is
// gone from Android 15). Compile time only: at run time the platform's own class is loaded first (android-all under
// Robolectric), where no "batteryinfo" service exists, so DeviceUtil gets no statistics.
package com.android.internal.app;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBatteryStats extends IInterface {

	byte[] getStatistics() throws RemoteException;

	abstract class Stub {
		public static IBatteryStats asInterface(IBinder binder) {
			return binder == null ? null : (IBatteryStats) binder.queryLocalInterface("com.android.internal.app.IBatteryStats");
		}
	}
}
