/*
 * Reports whether an active network exists and is connected. A missing connectivity service, or a
 * failure while reading the active network, counts as not connected.
 */
package de.dorraren.btb.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelper {

	public static boolean IsConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo activeNetwork;
			try {
				activeNetwork = connectivityManager.getActiveNetworkInfo();
			} catch(Exception ex) {
				activeNetwork = null;
			}
				 
			return activeNetwork != null && activeNetwork.isConnected();
		} else return false;
	}

}
