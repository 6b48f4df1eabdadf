package com.evrebex.liblink.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.evrebex.liblink.R;

/**
 * The message button of the title bar with its hint: the unread count, a dot for unread messages
 * not counted yet, or nothing.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context) {
        super(context);
        setCompoundDrawablesWithIntrinsicBounds(R.drawable.link_message_badge, 0, 0, 0);
        setGravity(Gravity.CENTER_VERTICAL);
        setTextColor(Color.RED);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
        setContentDescription(context.getString(R.string.link_messages_title));
    }

    /** A positive count shows the number, a negative one a dot, zero clears the hint. */
    public void setHintCount(int count) {
        setText(count > 0 ? String.valueOf(count) : count < 0 ? "\u25cf" : "");
    }
}
