/*
 * Lists the device kinds the library knows; PHONE is its only value.
 */
package com.evrebex.liblink.device;

public enum DevicePlatform {
    PHONE
}
