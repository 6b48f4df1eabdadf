package com.evrebex.liblink.message2.courseware.listener;

import com.evrebex.liblink.model.PolicyMessage;

/**
 * Hears the courseware policy messages that {@code CourseWarePolicyManager} delivers.
 */
public interface CourseWareListener {

    /**
     * @return true to stop the message from reaching the listeners after this one
     */
    boolean onCommand(PolicyMessage message);
}
