/*
 * Drives the play screen through the shared CourseWarePolicyManager. onCreate sets this screen as
 * the manager's context, listener and UI handler, then signals and starts it. The page, the paused
 * state and the end arrive as Handler messages on the main looper, while command 1007 from the
 * host carries the current page. Buttons ask the manager for a page change or to finish. On
 * destroy, the manager is released before CourseWareLauncher is given this screen.
 */
package com.evrebex.liblink.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.evrebex.liblink.R;
import com.evrebex.liblink.message2.CourseWarePolicyManager;
import com.evrebex.liblink.message2.courseware.listener.CourseWareLauncher;
import com.evrebex.liblink.message2.courseware.listener.CourseWareListener;
import com.evrebex.liblink.message2.courseware.player.CoursePlayer;
import com.evrebex.liblink.model.PolicyMessage;

/**
 * The play screen of a course: releases the waiting manager, starts the play, shows the page
 * (the host's 1007 or the player's moves) and offers next, previous and end. Closing it releases
 * the manager and has the fresh one open play screens again.
 */
public class NewCoursePlayActivity extends ActivityBase
        implements CourseWareListener, View.OnClickListener, Handler.Callback {

    private CourseWarePolicyManager manager;
    private TextView pageView;
    private TextView stateView;
    /**
     * The page now shown, counted from zero; the label shows it plus one, and next and previous
     * step from it.
     */
    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.link_course_play);
        ((TextView) findViewById(R.id.link_course_title)).setText(getTitleRes());
        ((TextView) findViewById(R.id.link_course_file)).setText(getIntent().getStringExtra("fuid"));
        pageView = (TextView) findViewById(R.id.link_course_page);
        stateView = (TextView) findViewById(R.id.link_course_state);
        findViewById(R.id.link_course_next).setOnClickListener(this);
        findViewById(R.id.link_course_previous).setOnClickListener(this);
        findViewById(R.id.link_course_end).setOnClickListener(this);
        // The label starts at page 1 before the manager has reported anything.
        showPage(0);

        manager = CourseWarePolicyManager.getInstance();
        manager.setContext(this);
        manager.addListener(this);
        // The handler runs handleMessage on the main thread, so the player's messages can update
        // views directly.
        manager.setUiHandler(new Handler(Looper.getMainLooper(), this));
        // Everything is wired up before signal and start, so what the manager reports once started
        // can reach this screen.
        manager.signal();
        manager.start();
    }

    protected int getTitleRes() {
        return R.string.link_course_play_title;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.link_course_next) {
            manager.showPage(page + 1);
        } else if (id == R.id.link_course_previous) {
            // Stops at page 0; the manager is not asked for a negative page.
            if (page > 0) {
                manager.showPage(page - 1);
            }
        } else if (id == R.id.link_course_end) {
            manager.finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the manager before the default Back finishes the screen.
        manager.close();
        super.onBackPressed();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == CoursePlayer.MSG_PAGE) {
            showPage(msg.arg1);
        } else if (msg.what == CoursePlayer.MSG_STATE) {
            // An arg1 of 1 means paused; any other value shows playing.
            stateView.setText(msg.arg1 == 1 ? R.string.link_course_paused : R.string.link_course_playing);
        } else if (msg.what == CoursePlayer.MSG_FINISHED) {
            finish();
        }
        return true;
    }

    @Override
    public boolean onCommand(PolicyMessage message) {
        Object current = message.getParams().get("CURRENT_PAGE");
        // Only command 1007 with a numeric CURRENT_PAGE moves the label; for example, a
        // CURRENT_PAGE of 4 is shown as 5.
        if (message.getCommand() == 1007 && current instanceof Number) {
            final int shown = ((Number) current).intValue();
            // The label is updated through runOnUiThread, since this callback is not tied to the
            // main thread.
            runOnUiThread(() -> showPage(shown));
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        manager.release(this);
        CourseWareLauncher.listen(this);
        super.onDestroy();
    }

    private void showPage(int index) {
        page = index;
        // index + 1 turns the zero-based page into the number shown, so page 0 reads as 1.
        pageView.setText(getString(R.string.link_course_page, index + 1));
    }
}
