package com.evrebex.liblink.callback;

/**
 * Hears the PC host's answers to a connect request (act 1), on the main thread.
 */
public interface LinkStatusListener {

    /**
     * @param status "1" accepted, "2" busy, "3" unsupported, "0" kicked, anything else unknown
     */
    void onStatusChanged(String status, String serial, String ip, String name, String model);
}
