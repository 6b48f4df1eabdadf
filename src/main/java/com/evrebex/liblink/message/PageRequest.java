/*
 * Page request whose constructor sets only the type, so name stays null and count 0 until a caller
 * assigns them.
 */
package com.evrebex.liblink.message;

public class PageRequest {
    public enum PageType {
        SINGLE,
        MULTI,
        RETRY,
        MEDAL,
        LOAD_FINISH,
        SCROLL_SERVER,
        HISTORY_SCROLL_SERVER,
    }

    public String name;
    public int count;
    public PageType type;

    public PageRequest(PageType type) {
        this.type = type;
    }

}
