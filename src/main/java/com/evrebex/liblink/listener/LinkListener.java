package com.evrebex.liblink.listener;

/**
 * The link's life as the reconnect logic sees it. As a {@link com.evrebex.liblink.callback.LinkListener}
 * it hears HostConnection: success is {@link #onConnected()} and then {@link #onStatusChanged}; no
 * answer is {@link #onDisconnected()}; a refusal or a kick is {@link #onReconnectFailed()}.
 */
public interface LinkListener extends com.evrebex.liblink.callback.LinkListener {

    void onStatusChanged(String clientID, String password, String serverUrl, String roomNumber, String token);

    void onReconnectFailed();

    void onDisconnected();

    void onConnected();

    void onIdle();

    void onPaused();

    @Override
    default void onConnected(String serial, String ip, String password, String name, String model) {
        onConnected();
        onStatusChanged(serial, password, ip, name, null);
    }

    @Override
    default void onConnectFailed() {
        onDisconnected();
    }

    @Override
    default void onKicked() {
        onReconnectFailed();
    }

    @Override
    default void onBusy() {
        onReconnectFailed();
    }

    @Override
    default void onUnsupported() {
        onReconnectFailed();
    }

    @Override
    default void onUnknownStatus() {
        onReconnectFailed();
    }
}
