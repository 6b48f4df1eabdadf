/*
 * Drives the touch pad view with a tap and a leftward swipe and checks the JSON the stub host
 * receives. The tap is a down and an up at (120, 200), 50 ms apart. The swipe goes from x 250 to x
 * 100 in 40 ms and must yield FLING_NEXT before its TOUCH_UP, both with the up event's
 * coordinates.
 */
package com.evrebex.liblink.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.evrebex.link.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import host.StubHost;

@RunWith(RobolectricTestRunner.class)
public class TouchPadTest {

    @Test
    public void tapSendsDownAndUpAndFlingLeftSendsNextPage() throws Exception {
        StubHost host = HostLink.connect();
        View pad = Robolectric.buildActivity(TouchPadActivity.class).setup().get()
                .findViewById(R.id.link_touch_pad_area);
        touch(pad, MotionEvent.ACTION_DOWN, 0, 120, 200);
        touch(pad, MotionEvent.ACTION_UP, 50, 120, 200);
        // The swipe moves 150 px left and 4 px down over 40 ms, with one move in between.
        touch(pad, MotionEvent.ACTION_DOWN, 1000, 250, 150);
        touch(pad, MotionEvent.ACTION_MOVE, 1020, 180, 152);
        touch(pad, MotionEvent.ACTION_UP, 1040, 100, 154);
        // The connect request, then the touches.
        assertTrue(HostLink.waitFor(() -> host.texts().size() == 6));
        List<String> touches = new ArrayList<>();
        // Index 0 is the connect request, so indexes 1 to 5 are the five touch messages, each of
        // which must carry act 7.
        for (String text : host.texts().subList(1, 6)) {
            JSONObject json = new JSONObject(text);
            assertEquals(7, json.getInt("act"));
            touches.add(json.getString("type") + " " + json.getInt("x") + " " + json.getInt("y"));
        }
        assertEquals("[TOUCH_DOWN 120 200, TOUCH_UP 120 200, "
                + "TOUCH_DOWN 250 150, FLING_NEXT 100 154, TOUCH_UP 100 154]", touches.toString());
        host.stop();
    }

    /**
     * Down time and meta state are 0; only the event time, action and position vary between calls.
     */
    private static void touch(View view, int action, long time, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }
}
