package com.evrebex.liblink.activities;

import com.evrebex.liblink.R;

/**
 * The play screen of a course that the PC alone shows (commands 1001 and 1002).
 */
public class CourseWarePresentationActivity extends NewCoursePlayActivity {

    @Override
    protected int getTitleRes() {
        return R.string.link_course_presentation_title;
    }
}
