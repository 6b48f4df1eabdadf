package com.evrebex.liblink.util;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Wi-Fi lookups.
 */
public class WifiUtil {

    /** The id of the saved network with this SSID, or -1 when none is saved. */
    public static int getNetworkId(String ssid, WifiManager wifiManager) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (("\"" + ssid + "\"").equals(config.SSID)) {
                    return config.networkId;
                }
            }
        }
        return -1;
    }
}
