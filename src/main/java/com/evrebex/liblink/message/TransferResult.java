/*
 * Transfer status with public fields and no constructor, so progress starts at 0 and error and
 * callback start at null until set.
 */
package com.evrebex.liblink.message;

import com.evrebex.liblink.net.NetworkListener;

public class TransferResult {

    public int progress;
    public TransferError error;
    public NetworkListener callback;

    public enum TransferError {
        REQUEST_TIMEOUT,
        REQUEST_FAILED,
        PROCESS_UPDATE,
        TRANSMIT_SUCCESS,
        TRANSMIT_FAILED,
        UNKNOWN_FAILED
    }

}
