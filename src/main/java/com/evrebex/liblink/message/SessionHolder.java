/*
 * Wraps one ConnectionInfo given at construction; with no setter, getTarget always returns that
 * same reference.
 */
package com.evrebex.liblink.message;

import com.evrebex.liblink.net.ConnectionInfo;

public class SessionHolder {
    private ConnectionInfo target;

    public SessionHolder(ConnectionInfo target) {
        this.target = target;
    }

    public ConnectionInfo getTarget() {
        return target;
    }
}
