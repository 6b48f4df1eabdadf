package com.evrebex.liblink.message2.courseware.listener;

import android.content.Context;
import android.content.Intent;

import com.evrebex.liblink.RemoteControlBaseApplication;
import com.evrebex.liblink.message2.CourseWarePolicyManager;
import com.evrebex.liblink.model.PolicyMessage;
import com.evrebex.liblink.view.ToastHelper;

/**
 * Opens the play screen when the manager names the course file to open: 1000 and 1003 (a course
 * the phone keeps) open "NewCoursePlayActivity", 1001 and 1002 "CourseWarePresentationActivity",
 * each found in the app's activity map; the file id goes along as extra "fuid". Shows the user the
 * manager's error (1004).
 */
public class CourseWareLauncher implements CourseWareListener {

    private static CourseWareLauncher launcher;

    private Context context;

    /** Makes the current manager open the play screens; a released manager needs this again. */
    public static synchronized void listen(Context context) {
        if (launcher == null) {
            launcher = new CourseWareLauncher();
        }
        launcher.context = context.getApplicationContext();
        CourseWarePolicyManager.getInstance().addListener(launcher);
    }

    @Override
    public boolean onCommand(PolicyMessage message) {
        String screen;
        switch (message.getCommand()) {
            case 1000:
            case 1003:
                screen = "NewCoursePlayActivity";
                break;
            case 1001:
            case 1002:
                screen = "CourseWarePresentationActivity";
                break;
            case 1004:
                ToastHelper.show(context, (String) message.getParams().get("COURSE_WARE_ERROR_INFO"));
                return false;
            default:
                return false;
        }
        Intent intent = new Intent(context, RemoteControlBaseApplication.getApp().getActivityClass(screen));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("fuid", (String) message.getParams().get("fuid"));
        context.startActivity(intent);
        return false;
    }
}
