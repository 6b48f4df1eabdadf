package com.evrebex.liblink.message2.courseware.player;

import com.evrebex.liblink.channel.MessageChannel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A player that passes the phone's screen size to the PC (command 1006).
 */
public abstract class SizeAwareCoursePlayer extends CoursePlayer {

    protected SizeAwareCoursePlayer(int commandBase) {
        super(commandBase);
    }

    /** Sends the size to the PC as {"act":4,"cmd":1006, ...the size's keys}. */
    public void setScreenSize(JSONObject size) {
        try {
            size.put("act", 4).put("cmd", 1006);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MessageChannel.getInstance().send(size.toString(), true);
    }
}
