package com.evrebex.liblink.model;

import android.os.Build;

/**
 * This phone as the PC host sees it in the connect request.
 */
public class DeviceInfo {

    public final String id;
    public final String name;
    public final String model;

    public DeviceInfo(String id, String name, String model) {
        this.id = id;
        this.name = name;
        this.model = model;
    }

    /** The hardware serial where the system tells it, else the device id. */
    @SuppressWarnings("deprecation")
    public String getSerial() {
        return Build.UNKNOWN.equals(Build.SERIAL) ? id : Build.SERIAL;
    }
}
