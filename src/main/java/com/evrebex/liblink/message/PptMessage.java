/*
 * Slide event message with three chained constructors, each calling the shorter one. Fields left
 * out keep their defaults: page 0 and animated false.
 */
package com.evrebex.liblink.message;

public class PptMessage {

    public enum PptEvent {
        PPTDownloadSuccess,
        PPTPageChanged,
        PPTPageTurning,
        PPTMarkIn
    }

    public PptEvent type;
    public int page;
    public boolean animated;

    public PptMessage(PptEvent type) {
        this.type = type;
    }

    public PptMessage(PptEvent type, int page) {
        this(type);
        this.page = page;
    }

    public PptMessage(PptEvent type, int page, boolean animated) {
        this(type, page);
        this.animated = animated;
    }

}
