/*
 * Tells whether the device has an active network that is connected; no active network gives false.
 */
package de.rennemex.mlfbase.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateUtil {
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Connected only means a network link exists; it says nothing about whether the portal
		// answers.
		return info != null && info.isConnected();
	}
}
