/*
 * Mutable holder for one String, which the constructor stores as given.
 */
package com.evrebex.liblink.message;

public class LabelPayload {

    public String text;

    public LabelPayload(String text) {
        this.text = text;
    }
}
