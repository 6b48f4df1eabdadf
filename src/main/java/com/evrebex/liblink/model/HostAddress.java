package com.evrebex.liblink.model;

/**
 * A PC host to connect to: its IP and password.
 */
public class HostAddress {

    public final String ip;
    public final String password;

    public HostAddress(String ip, String password) {
        this.ip = ip;
        this.password = password;
    }
}
