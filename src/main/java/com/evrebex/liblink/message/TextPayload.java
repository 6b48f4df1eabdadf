/*
 * Holds one String in a public, mutable field set by the constructor.
 */
package com.evrebex.liblink.message;

public class TextPayload {
    public TextPayload(String text) {
        this.text = text;
    }

    public String text;
}
