/*
 * Stand-in for the Umeng push SDK's message: the push service is not reachable here, so a run
 * or test builds a message and delivers it through PushAgent.
 */
package com.umeng.message.entity;

import java.util.HashMap;
import java.util.Map;

public class UMessage {

    public String title;
    public String text;
    /** Key-value extras sent with the push. */
    public Map<String, String> extra = new HashMap<>();
    /** The custom payload, a JSON text. */
    public String custom;
}
