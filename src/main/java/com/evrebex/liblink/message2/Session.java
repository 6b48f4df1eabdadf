package com.evrebex.liblink.message2;

import com.evrebex.liblink.model.NetworkListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A session with a device and the listeners registered on it.
 */
public class Session {

    public final List<NetworkListener> networkListeners = new ArrayList<>();
}
