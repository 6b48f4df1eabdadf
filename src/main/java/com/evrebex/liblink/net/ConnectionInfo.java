package com.evrebex.liblink.net;

/**
 * A connection target, held by {@link com.evrebex.liblink.message.SessionHolder} and
 * {@link com.evrebex.liblink.message.SessionWrapper}.
 */
public class ConnectionInfo {
}
