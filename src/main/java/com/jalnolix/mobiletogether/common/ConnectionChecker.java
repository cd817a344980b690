package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Tells whether the device is online: unlike MobileTogetherActivity.isNetworkAvailable, which is
 * content with any connected network, this asks for an active network that reaches the internet
 * and that the system has validated.
 */
class ConnectionChecker {

	static boolean isOnline()
	{
		ConnectivityManager cm =
				(ConnectivityManager)MobileTogetherActivityBase.s_m_oApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Without a connectivity service the device counts as offline.
		if (cm == null)
			return false;

		Network network = cm.getActiveNetwork();
		NetworkCapabilities networkCapabilities = network != null ? cm.getNetworkCapabilities(network) : null;
		// No active network or no capabilities also counts as offline, as does a network the
		// system has not validated.
		return networkCapabilities != null
				&& networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
				&& networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
	}
}
