/*
 * Values naming exit steps, keyboard, pen colours and annotation commands.
 */
package com.evrebex.liblink.message;

public enum ExitAction {
    QUIT,
    KEYBOARD,
    PEN_RED,
    PEN_YELLOW,
    PEN_BLUE,
    UNDO,
    CLEAR_ANNOTATION,
    EXIT_PAINT,
}
