package com.evrebex.liblink.model;

/**
 * A listener record of a session; its type tells what it listens for.
 */
public class NetworkListener {

    public int type;
}
