/*
 * Keeps a process-wide registry from each device id to the listener records added for it; both
 * methods synchronize on the single instance, so concurrent callers share one consistent map.
 */
package com.evrebex.liblink.network;

import com.evrebex.liblink.model.NetworkListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the listeners registered for each device id.
 */
public class NetworkManager {

    private static final NetworkManager INSTANCE = new NetworkManager();

    private final Map<String, List<NetworkListener>> devices = new HashMap<>();

    public static NetworkManager getInstance() {
        return INSTANCE;
    }

    public synchronized void clearDevice(String deviceId) {
        devices.remove(deviceId);
    }

    /**
     * Merges rather than replaces: a listener already in the list is skipped, and
     * model.NetworkListener does not override equals, so only the same object counts as a
     * duplicate and a second call with the same list adds nothing.
     */
    public synchronized void syncListeners(List<NetworkListener> listeners, String deviceId) {
        List<NetworkListener> list = devices.get(deviceId);
        // The first sync for an id creates its list; clearDevice later drops the whole list at
        // once.
        if (list == null) {
            list = new ArrayList<>();
            devices.put(deviceId, list);
        }
        for (NetworkListener listener : listeners) {
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }
}
