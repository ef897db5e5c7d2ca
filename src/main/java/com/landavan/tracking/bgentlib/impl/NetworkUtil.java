/*
 * Reads the Wi-Fi MAC address on Android by asking the context for the WifiManager and returning
 * the address from its current connection info.
 */
package com.landavan.tracking.bgentlib.impl;

import android.content.Context;
import android.net.wifi.WifiManager;

class NetworkUtil {

    private static final String TAG = "MyTools.NetworkUtil";

    /**
     * <p>get the mac address</p>
     */
    public static String getMacAddress(Context ctx) {
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        return wm.getConnectionInfo().getMacAddress();
    }

    /**
     * Throws, so the class is used only through its static method, even if reached by reflection.
     */
    private NetworkUtil() {
    /* cannot be instantiated */
        throw new UnsupportedOperationException("MyTools.NetworkUtilcannot be instantiated");
    }
}
