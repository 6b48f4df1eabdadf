package com.evrebex.liblink.util;

import com.renvivex.commons.utils.Logger;

/**
 * The library's debug log; hands on to commons {@link Logger}.
 */
public class AppLog {

    public static void log(String tag, String message) {
        Logger.writeInfo(tag, message);
    }
}
