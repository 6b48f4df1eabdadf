/*
 * Click handler for the second open-type option. It reports the choice to EventReporter and then
 * stores 1, so GeneralSettingsFragment selects this option the next time it builds the page.
 */
package com.evrebex.liblink.ui;

import android.view.View;

import com.evrebex.liblink.util.EventReporter;

class LinkAppClickListener implements View.OnClickListener {
    final GeneralSettingsFragment fragment;

    LinkAppClickListener(GeneralSettingsFragment generalSettingsFragment) {
        this.fragment = generalSettingsFragment;
    }

    @Override
    public void onClick(View view) {
        EventReporter.report(fragment.getActivity(), "PreferenceSettingsActivity", "RenvivexLink");
        fragment.saveOpenType(1);
    }
}
