/*
 * Mutable holder for one int kept in a public field.
 */
package com.evrebex.liblink.message;

public class IntPayload {
    public int value;

    public IntPayload(int value) {
        this.value = value;
    }
}
