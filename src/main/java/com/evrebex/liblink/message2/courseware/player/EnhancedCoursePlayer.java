package com.evrebex.liblink.message2.courseware.player;

/**
 * Plays a course from a course file the phone keeps (command 101, status 2); commands from 220.
 */
public class EnhancedCoursePlayer extends SizeAwareCoursePlayer {

    public EnhancedCoursePlayer(int sequence) {
        super(220);
    }
}
