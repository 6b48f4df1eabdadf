package com.evrebex.liblink.message2.courseware.player;

/**
 * Plays a course shown on the PC only (command 101, status 1); commands from 230.
 */
public class SimpleCoursePlayer extends SizeAwareCoursePlayer {

    public SimpleCoursePlayer() {
        super(230);
    }
}
