/*
 * Walks the app as a user would and prints each screen. main runs this class's one test through
 * JUnitCore and sets the process exit code from its failures. run follows intents from the
 * launcher on: it builds each activity, prints its visible view tree and asks waitForNext for the
 * next intent, stopping at null. waitForNext gives a screen 3 s of looper time to move on by
 * itself. Failing that, it taps an intro's start button, or fills in and taps connect when
 * link.password is set and the screen has a connect button.
 */
package com.evrebex.link;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app as a phone would: the Application, then the manifest's launcher activity, then
 * each screen it leads to, printing what each screen shows. Run: {@code mvn -q test-compile exec:java};
 * with {@code -Dlink.password=P} it also connects to the host at 127.0.0.1 with that password.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    public static void main(String[] args) {
        int failures = JUnitCore.runClasses(RunApp.class).getFailureCount();
        // The exit code is 0 with no failures and 1 otherwise, so a shell can tell the two apart.
        System.exit(failures == 0 ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
            System.out.println("== " + cls.getSimpleName());
            print(activity.findViewById(android.R.id.content), "  ");
            intent = waitForNext(activity);
        }
    }

    /** Lets the screen run (up to 3 s of its clock); an intro's start button is tapped as a user would. */
    private static Intent waitForNext(Activity activity) throws InterruptedException {
        // Sixty rounds advance the looper by 50 ms each, 3 s in all, with 20 ms real sleeps for
        // work on other threads.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        // The start button is tapped only after the screen opened nothing by itself within those 3
        // s.
        View start = activity.findViewById(R.id.link_start_up_button);
        if (start != null) {
            System.out.println("-- tap \"" + ((TextView) start).getText() + "\"");
            start.performClick();
            return shadowOf(activity).getNextStartedActivity();
        }
        String password = System.getProperty("link.password");
        View connect = activity.findViewById(R.id.link_remote_control_connect_button);
        // Without the password property or a connect button, the walk ends at this screen.
        if (password == null || connect == null) {
            return null;
        }
        System.out.println("-- type 127.0.0.1 and the password, tap \"" + ((TextView) connect).getText() + "\"");
        ((TextView) activity.findViewById(R.id.link_remote_control_ip_edit)).setText("127.0.0.1");
        ((TextView) activity.findViewById(R.id.link_remote_control_password_edit)).setText(password);
        connect.performClick();
        // Up to 250 rounds of 20 ms, about 5 s of real time, wait for the connection. idle runs
        // posted tasks without moving the clock on.
        for (int i = 0; i < 250; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        // When nothing opened, the status text is printed to show what the screen reports.
        print(activity.findViewById(R.id.link_remote_control_status_text), "  ");
        return null;
    }

    private static void print(View view, String indent) {
        // An invisible view and all of its children are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = view.getClass().getSimpleName();
        int id = view.getId();
        // Only ids whose top byte is 0x7f (app) or 0x01 (framework) are looked up by entry name.
        // Others, such as NO_ID (-1, top byte 0xff), are not.
        if (id >>> 24 == 0x7f || id >>> 24 == 1) {
            line += " " + view.getResources().getResourceEntryName(id);
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text view with a hint prints the hint; otherwise the text is printed, even
            // when empty.
            line += text.length() > 0 || text.getHint() == null ? ": \"" + text.getText() + "\""
                    : ": hint \"" + text.getHint() + "\"";
        }
        // line gains a space only when an id name or text was added. A plain framework container
        // with neither is not printed, but its children still are. The indent never grows, so the
        // output is one flat list.
        if (line.contains(" ") || !(view instanceof ViewGroup) || !view.getClass().getName().startsWith("android.")) {
            System.out.println(indent + line);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
