/*
 * Static logging entry points; writeInfo and writeError have empty bodies, so every call,
 * including logInfo, which forwards with the tag Log, produces no output.
 */
package com.renvivex.commons.utils;

import android.util.SparseBooleanArray;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Logger {

    /**
     * Copy-on-write, so iteration never throws ConcurrentModificationException while listeners
     * change.
     */
    static final List<LogListener> listeners = new CopyOnWriteArrayList<LogListener>();

    static final SparseBooleanArray enabledFlags = new SparseBooleanArray();


    private static final LogListener noOpListener = new NoOpLogListener();

    public static void logInfo(String template, Object... args) {
        writeInfo("Log", template, args);
    }

    public static void writeInfo(String tag, String template, Object... args) {

    }

    public static void writeError(String tag, String template, Object... args) {

    }

    public interface LogListener {
    }
}
