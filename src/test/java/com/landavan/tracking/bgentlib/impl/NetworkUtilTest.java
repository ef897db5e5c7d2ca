/*
 * Checks under Robolectric that NetworkUtil.getMacAddress reads the MAC address from the Wi-Fi
 * manager's current connection.
 */
package com.landavan.tracking.bgentlib.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {

    @Test
    public void macAddressComesFromTheCurrentWifiConnection() {
        Context ctx = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("02:1a:2b:3c:4d:5e");
        // The shadow makes the WIFI_SERVICE manager report the WifiInfo built above, so the
        // expected value is exactly the MAC set on it.
        shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        assertEquals("02:1a:2b:3c:4d:5e", NetworkUtil.getMacAddress(ctx));
    }
}
