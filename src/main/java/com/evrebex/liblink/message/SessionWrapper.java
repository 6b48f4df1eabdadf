/*
 * Holds one ConnectionInfo set by the constructor; getTarget returns it, and no setter replaces
 * it.
 */
package com.evrebex.liblink.message;

import com.evrebex.liblink.net.ConnectionInfo;

public class SessionWrapper {
    private ConnectionInfo target;

    public SessionWrapper(ConnectionInfo target) {
        this.target = target;
    }

    public ConnectionInfo getTarget() {
        return target;
    }
}
