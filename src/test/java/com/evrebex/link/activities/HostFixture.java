package com.evrebex.link.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.evrebex.liblink.R;
import com.evrebex.liblink.activities.HomeActivity;
import com.evrebex.liblink.message2.ConnectionClient;
import com.evrebex.liblink.message2.ReconnectManager;
import com.evrebex.liblink.message2.SessionManager;
import com.evrebex.liblink.util.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.StubHost;

/** The stub host on a free port, and the app's screens launched against it; close() ends both. */
class HostFixture {

    final StubHost host = new StubHost("1234", new File("target/stub-host"));
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    HostFixture() throws Exception {
        Constants.HOST_PORT = host.start(0);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "phone-1");
    }

    <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller;
    }

    /** Types the host and password on the connect screen and taps connect. */
    static void connect(Activity screen, String ip, String password) {
        ((EditText) screen.findViewById(R.id.link_remote_control_ip_edit)).setText(ip);
        ((EditText) screen.findViewById(R.id.link_remote_control_password_edit)).setText(password);
        screen.findViewById(R.id.link_remote_control_connect_button).performClick();
    }

    /** Connects through the connect screen and opens the home screen it asks for. */
    ActivityController<HomeActivity> connectAndGoHome() {
        ActivityController<RemoteControlActivity> screen = launch(RemoteControlActivity.class, null);
        connect(screen.get(), "127.0.0.1", "1234");
        Intent next = waitForStart(screen.get(), Duration.ZERO);
        screen.pause().stop();
        return launch(HomeActivity.class, next);
    }

    /** Waits for the screen to start another; the clock moves on by step at each look. */
    static Intent waitForStart(Activity screen, Duration step) {
        waitMain(() -> shadowOf(screen).peekNextStartedActivity() != null, step);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Polls the condition for up to 8 s, running the main looper with the clock moved on by step. */
    static void waitMain(BooleanSupplier condition, Duration step) {
        assertTrue(StubHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            return condition.getAsBoolean();
        }, 8000));
    }

    void close() {
        ReconnectManager.getInstance().disconnect();
        ConnectionClient.getInstance(RuntimeEnvironment.getApplication()).release();
        SessionManager.getInstance().setConnected(false);
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<?> controller : controllers) {
            controller.close();
        }
        host.stop();
    }
}
