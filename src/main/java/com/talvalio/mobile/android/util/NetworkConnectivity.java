package com.talvalio.mobile.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the state of the device's active network.
 */
public class NetworkConnectivity {

    private static NetworkConnectivity me = new NetworkConnectivity();

    private NetworkConnectivity() {
    }

    public static NetworkConnectivity getInstance() {
        return me;
    }

    /**
     * True only when there is an active network and it is connected.
     */
    public boolean isConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The ConnectivityManager type of the active network (TYPE_WIFI, TYPE_MOBILE,
     * TYPE_ETHERNET, ...), or -1 when there is no active network.
     */
    public int getConnectionType(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return (networkInfo != null) ? networkInfo.getType() : -1;
    }

    private NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return null;
        }
        return connectivityManager.getActiveNetworkInfo();
    }
}
