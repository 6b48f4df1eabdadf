package com.evrebex.liblink.message2.courseware.player;

/**
 * Plays a course on a PC host of the current server version; commands from 210.
 */
public class ModernCoursePlayer extends SizeAwareCoursePlayer {

    public ModernCoursePlayer(int sequence) {
        super(210);
    }
}
