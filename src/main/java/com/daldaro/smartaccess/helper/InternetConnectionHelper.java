/*
 * Queries the system ConnectivityManager for the active network. It reports whether the device is
 * connected, and labels the connection type for event logging.
 */
package com.daldaro.smartaccess.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.daldaro.smartaccess.SmartAccessApplication;

public abstract class InternetConnectionHelper {
    private static final String TAG = "InternetConnectionHeler";
    /**
     * A null active network counts as not connected, as does one that exists but is not connected.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) SmartAccessApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        Log.i(TAG, isConnected ? "Connected to Network" : " Not Connected to Network");
        return isConnected;
    }

    /**
     * Only the Wi-Fi and mobile types are recognised; any other active type, such as Ethernet,
     * also yields "Not connected".
     */
    public static String getNetworkType() {

        ConnectivityManager cm =
                (ConnectivityManager) SmartAccessApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netinfo = cm.getActiveNetworkInfo();

        if (netinfo != null) {
            if (netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            if (netinfo.getType() == ConnectivityManager.TYPE_MOBILE) {

                return "mobile data";
            }
        }
        return "Not connected";
    }
}
