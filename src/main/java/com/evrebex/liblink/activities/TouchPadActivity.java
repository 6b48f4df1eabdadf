package com.evrebex.liblink.activities;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.evrebex.liblink.R;
import com.evrebex.liblink.channel.MessageChannel;
import com.evrebex.liblink.message.GestureType;
import com.evrebex.liblink.message.PooledTouchEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A pad whose touches go to the PC (act 7): down and up at the touched point, and horizontal
 * flings as next page (left) or previous page (right).
 */
public class TouchPadActivity extends ActivityBase implements View.OnTouchListener {

    /** act of touch events sent to the PC. */
    public static final int ACT_TOUCH = 7;

    private GestureDetector gestureDetector;
    private View padView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.link_touch_pad);
        padView = findViewById(R.id.link_touch_pad_area);
        padView.setOnTouchListener(this);
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    sendTouch(padView, velocityX < 0 ? GestureType.FLING_NEXT : GestureType.FLING_PREVIEW,
                            e2.getX(), e2.getY());
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            sendTouch(view, GestureType.TOUCH_DOWN, event.getX(), event.getY());
        }
        gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            sendTouch(view, GestureType.TOUCH_UP, event.getX(), event.getY());
        }
        return true;
    }

    /**
     * Sends one touch to the PC as {"act":7,"type","x","y","width","height"}: the point in the
     * view's pixels and the view's size, so the PC can scale it to its screen.
     */
    static void sendTouch(View view, GestureType type, float x, float y) {
        PooledTouchEvent event = PooledTouchEvent.obtain();
        event.type = type.ordinal();
        event.x = (int) x;
        event.y = (int) y;
        try {
            JSONObject json = new JSONObject().put("act", ACT_TOUCH)
                    .put("type", GestureType.values()[event.type].name())
                    .put("x", event.x).put("y", event.y)
                    .put("width", view.getWidth()).put("height", view.getHeight());
            MessageChannel.getInstance().send(json.toString(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        event.recycle();
    }
}
