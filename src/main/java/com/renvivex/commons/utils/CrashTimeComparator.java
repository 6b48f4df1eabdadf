package com.renvivex.commons.utils;

import java.util.Comparator;

/**
 * Orders crash times newest first, so the most recent crashes are checked first.
 */
final class CrashTimeComparator implements Comparator<Long> {

    final CrashHandler handler;

    CrashTimeComparator(CrashHandler handler) {
        this.handler = handler;
    }

    @Override
    public int compare(Long first, Long second) {
        return second.compareTo(first);
    }
}
