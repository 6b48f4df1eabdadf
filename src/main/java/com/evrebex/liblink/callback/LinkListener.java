package com.evrebex.liblink.callback;

/**
 * Outcomes of a connect attempt to the PC host, as HostConnection reports them.
 */
public interface LinkListener {

    /** No answer came within the timeout. */
    void onConnectFailed();

    void onConnected(String serial, String ip, String password, String name, String model);

    /** The host dropped this phone. */
    void onKicked();

    /** Another phone holds the host. */
    void onBusy();

    void onUnsupported();

    /** Any other status, such as a wrong password. */
    void onUnknownStatus();
}
