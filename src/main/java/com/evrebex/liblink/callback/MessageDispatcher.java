package com.evrebex.liblink.callback;

import com.evrebex.liblink.model.PolicyMessage;

/**
 * Takes the policy messages (act 4) that the PC host sends.
 */
public interface MessageDispatcher {

    void dispatchMessage(PolicyMessage message);
}
