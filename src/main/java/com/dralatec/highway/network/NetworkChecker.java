/*
 * Asks Android's ConnectivityManager whether the active network, if any, is connected.
 */
package com.dralatec.highway.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.DralatecApp;

/**
 * Tells whether the device has a connected network.
 */
public class NetworkChecker {

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) DralatecApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null and so false; a network that exists but is not connected
        // also gives false.
        return info != null && info.isConnected();
    }
}
