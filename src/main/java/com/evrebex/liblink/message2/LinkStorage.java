package com.evrebex.liblink.message2;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * How this phone reaches the PC host.
 */
public class LinkStorage {

    private final WifiManager wifiManager;

    public LinkStorage(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** True when the phone is on no Wi-Fi network, so the host is on the phone's own hotspot. */
    public boolean isHotspotMode() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info == null || info.getNetworkId() == -1;
    }
}
