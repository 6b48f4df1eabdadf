package com.evrebex.liblink.message2.courseware.player;

/**
 * Plays a course for a presentation shown on the PC only (command 100, status 2); commands from 240.
 */
public class PresentationPlayer extends SizeAwareCoursePlayer {

    public PresentationPlayer() {
        super(240);
    }
}
