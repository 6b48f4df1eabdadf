/*
 * Two states telling whether the network became available or unavailable.
 */
package com.evrebex.liblink.message;

public enum NetworkState {
    onNetowrkAvailable,
    onNetworkUnAvailable,

}
