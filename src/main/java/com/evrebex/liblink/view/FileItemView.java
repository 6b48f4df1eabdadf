/*
 * Builds one row in code: a square icon and the name side by side, filled by bind from a FileInfo;
 * setClick stores a selection flag and tints the background light blue, and isClick reads the flag
 * back.
 */
package com.evrebex.liblink.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrebex.liblink.model.FileInfo;

/**
 * One row of the file list: icon and name; a clicked row is marked by its background.
 */
public class FileItemView extends LinearLayout {

    private final ImageView iconView;
    private final TextView nameView;
    private boolean click;

    public FileItemView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 8dp in pixels; it pads the row and, times five, sizes the icon to 40dp square.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(pad * 5, pad * 5));
        nameView = new TextView(context);
        nameView.setPadding(pad, 0, 0, 0);
        // The size is taken as sp, the TextView default unit.
        nameView.setTextSize(16);
        addView(nameView);
    }

    public void bind(FileInfo info) {
        iconView.setImageDrawable(info.getIcon());
        nameView.setText(info.getName());
    }

    public void setClick(boolean click) {
        this.click = click;
        // Clearing sets a transparent colour, which replaces any background drawable set earlier.
        setBackgroundColor(click ? Color.rgb(0x9C, 0xD3, 0xF5) : Color.TRANSPARENT);
    }

    public boolean isClick() {
        return click;
    }
}
