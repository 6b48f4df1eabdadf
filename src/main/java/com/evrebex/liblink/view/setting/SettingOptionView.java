package com.evrebex.liblink.view.setting;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * A titled group of options of which one is checked; tapping an option checks it and tells its
 * listener.
 */
public class SettingOptionView extends LinearLayout {

    private final RadioGroup group;

    public SettingOptionView(Context context, int titleRes) {
        super(context);
        setOrientation(VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        TextView title = new TextView(context);
        title.setText(titleRes);
        addView(title);
        group = new RadioGroup(context);
        addView(group);
    }

    public void addOption(int textRes, View.OnClickListener listener, boolean checked) {
        RadioButton option = new RadioButton(getContext());
        // The group unchecks the previous option by its id, so the id must exist before adding.
        option.setId(View.generateViewId());
        option.setText(textRes);
        option.setChecked(checked);
        option.setOnClickListener(listener);
        group.addView(option);
    }
}
