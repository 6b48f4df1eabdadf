package com.evrebex.liblink.message2.courseware.player;

import android.os.Handler;

import com.evrebex.liblink.message2.CourseWarePolicyManager;
import com.evrebex.liblink.message2.courseware.listener.CourseWareListener;
import com.evrebex.liblink.model.PolicyMessage;

/**
 * Plays a course on the PC from the phone: each user action goes to the PC as an act-4 command
 * (the player's command base plus START 0, PAUSE 1, RESUME 2, NEXT 3, PREVIOUS 4, FINISH 5,
 * CLOSE 6) and the play screen hears of it through the ui handler (MSG_PAGE with the page in
 * arg1, MSG_STATE with paused and enabled as 1/0 in arg1 and arg2, MSG_FINISHED). The player
 * listens for the host's page moves (1007) so that next and previous start from the page shown.
 */
public abstract class CoursePlayer implements CourseWareListener {

    public static final int MSG_PAGE = 1;
    public static final int MSG_STATE = 2;
    public static final int MSG_FINISHED = 3;

    private static final int START = 0;
    private static final int PAUSE = 1;
    private static final int RESUME = 2;
    private static final int NEXT = 3;
    private static final int PREVIOUS = 4;
    private static final int FINISH = 5;
    private static final int CLOSE = 6;

    private final int commandBase;
    private volatile Handler uiHandler;
    private volatile int page;
    private boolean paused;
    private boolean enabled = true;

    protected CoursePlayer(int commandBase) {
        this.commandBase = commandBase;
        CourseWarePolicyManager.getInstance().addListener(this);
    }

    public void start() {
        send(START);
        setPaused(false);
    }

    public void pause() {
        send(PAUSE);
        setPaused(true);
    }

    public void resume() {
        send(RESUME);
        setPaused(false);
    }

    /** Moves to the given page: one step forward or back on the PC. */
    public void showPage(int target) {
        if (target == page) {
            return;
        }
        send(target > page ? NEXT : PREVIOUS);
        page = target;
        notifyUi(MSG_PAGE, target, 0);
    }

    /** Ends the play; with notifyHost the PC ends it too. */
    public void finish(boolean notifyHost) {
        if (notifyHost) {
            send(FINISH);
        }
        notifyUi(MSG_FINISHED, page, 0);
    }

    public void close() {
        send(CLOSE);
        notifyUi(MSG_FINISHED, page, 0);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        notifyUi(MSG_STATE, paused ? 1 : 0, enabled ? 1 : 0);
    }

    /** A disabled player sends nothing to the PC. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyUi(MSG_STATE, paused ? 1 : 0, enabled ? 1 : 0);
    }

    public void setUiHandler(Handler handler) {
        uiHandler = handler;
    }

    @Override
    public boolean onCommand(PolicyMessage message) {
        Object current = message.getParams().get("CURRENT_PAGE");
        if (message.getCommand() == 1007 && current instanceof Number) {
            page = ((Number) current).intValue();
        }
        return false;
    }

    private void send(int action) {
        if (enabled) {
            CourseWarePolicyManager.getInstance().sendCommand(commandBase + action, (short) 0);
        }
    }

    private void notifyUi(int what, int arg1, int arg2) {
        Handler handler = uiHandler;
        if (handler != null) {
            handler.obtainMessage(what, arg1, arg2).sendToTarget();
        }
    }
}
