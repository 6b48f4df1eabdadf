/*
 * Settings page for how images open, stored as an int under the opentype key. onCreateView
 * inflates a LinearLayout and adds one SettingOptionView with two options. The stored value, 0
 * when unset, decides which option starts selected, so 1 selects the second. Each option's
 * listener reports the click and writes its value back through saveOpenType.
 */
package com.evrebex.liblink.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evrebex.liblink.R;
import com.evrebex.liblink.util.PrefsUtil;
import com.evrebex.liblink.view.setting.SettingOptionView;

public class GeneralSettingsFragment extends BaseFragment {

    private LinearLayout container;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = (LinearLayout) inflater.inflate(R.layout.link_setting_general, null);

        addOpenTypeOptions(getActivity());
        addExtraItems(getActivity());
        return this.container;
    }

    /**
     * Adds nothing; the call leaves the container with just the open-type options.
     */
    private void addExtraItems(Context context) {
    }

    private void addOpenTypeOptions(Context context) {
        SettingOptionView openTypeView = new SettingOptionView(context, R.string.link_setting_base_image_opentype);
        int openType = PrefsUtil.getInt("opentype", 0);
        openTypeView.addOption(R.string.link_setting_base_image_en, new EasiNoteClickListener(this), openType == 0);
        openTypeView.addOption(R.string.link_setting_base_image_link, new LinkAppClickListener(this), openType == 1);
        container.addView(openTypeView);
    }

    /**
     * Receives 0 from EasiNoteClickListener and 1 from LinkAppClickListener.
     */
    void saveOpenType(int openType) {
        PrefsUtil.put("opentype", openType);
    }
}
