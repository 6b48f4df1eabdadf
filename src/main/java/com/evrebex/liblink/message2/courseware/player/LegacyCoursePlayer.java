package com.evrebex.liblink.message2.courseware.player;

/**
 * Plays a course on a PC host with an old server version; commands from 200.
 */
public class LegacyCoursePlayer extends SizeAwareCoursePlayer {

    public LegacyCoursePlayer(int sequence) {
        super(200);
    }
}
