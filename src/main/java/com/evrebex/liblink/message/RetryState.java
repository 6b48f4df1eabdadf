/*
 * States reported while reconnecting to a server and re-verifying with it.
 */
package com.evrebex.liblink.message;

public enum RetryState {
    onServerOffline,
    onAutoRetryVerify,
    onRetryVerifyTimeout,
    onRetryVerifySuccess,
    onRetryVerifyLocked,
    onReconnectCancel,
}
