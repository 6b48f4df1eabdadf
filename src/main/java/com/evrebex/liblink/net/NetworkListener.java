package com.evrebex.liblink.net;

import com.evrebex.liblink.message.TransferResult;

/**
 * Receives the progress and outcome of a transfer; a {@link TransferResult} names it as callback.
 */
public interface NetworkListener {

    void onResult(TransferResult result);
}
