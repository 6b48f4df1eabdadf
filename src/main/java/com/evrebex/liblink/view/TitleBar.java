package com.evrebex.liblink.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.evrebex.liblink.R;

/**
 * A screen's title bar: the title (its child in the layout) and buttons, each app_head_button_width
 * wide. Left items go before the title in the order added; right items go to the right end.
 */
public class TitleBar extends LinearLayout {

    private int leftCount;

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View addCustomView(View view, boolean left, View.OnClickListener listener) {
        if (listener != null) {
            view.setOnClickListener(listener);
        }
        LayoutParams params = new LayoutParams(getResources().getDimensionPixelSize(R.dimen.app_head_button_width),
                LayoutParams.MATCH_PARENT);
        if (left) {
            addView(view, leftCount++, params);
        } else {
            addView(view, params);
        }
        return view;
    }

    public View addIconButton(int iconRes, boolean left, View.OnClickListener listener) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(iconRes);
        button.setBackgroundColor(Color.TRANSPARENT);
        return addCustomView(button, left, listener);
    }
}
