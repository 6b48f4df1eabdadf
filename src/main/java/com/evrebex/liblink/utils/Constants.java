/*
 * Exposes the download folder under the utils package, with the same value as
 * util.Constants.DOWNLOAD_DIR.
 */
package com.evrebex.liblink.utils;

public class Constants {
    public static final String APK_DOWNLOAD_PATH = com.evrebex.liblink.util.Constants.DOWNLOAD_DIR;
}
