package com.evrebex.liblink.listener;

/**
 * Told of every frame that arrives from the PC host.
 */
public interface ActivityListener {

    void onActivity();
}
