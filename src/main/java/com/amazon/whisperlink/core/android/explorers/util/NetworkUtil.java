package com.amazon.whisperlink.core.android.explorers.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazon.whisperlink.util.Log;

public class NetworkUtil {

    private static final String TAG = "NetworkUtil";

    /**
     * Checks whether the active network is a wifi or ethernet network.
     * 
     * @param context context used to look up the connectivity manager
     * @return true if the device is connected to a wifi or ethernet
     *         network.
     */
    public static boolean isWifiOrEthernetConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        // A missing connectivity manager or a missing active network both report false rather than
        // throwing.
        if (cm == null) {
            Log.error(TAG, "isWifiOrEthernetConnected: returning false: No connectivity manager found");
        } else {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork == null) {
                Log.debug(TAG, "isWifiOrEthernetConnected: returning false: No active network");
            } else {
                int type = activeNetwork.getType();
                Log.debug(TAG,
                        "isWifiOrEthernetConnected: current active network: " + type + " " + activeNetwork.getTypeName());
                // The active network must be connected and of wifi or ethernet type; any other type, such as
                // mobile, gives false.
                connected = activeNetwork.isConnected()
                        && (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET);

            }
        }
        return connected;
    }
}
