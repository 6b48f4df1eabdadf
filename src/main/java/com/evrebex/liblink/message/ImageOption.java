/*
 * Two image processing options, carried as plain enum values.
 */
package com.evrebex.liblink.message;

public enum ImageOption {
    DETECT_PAPER,
    NHANCE_XX_FOR_CUT,
}
