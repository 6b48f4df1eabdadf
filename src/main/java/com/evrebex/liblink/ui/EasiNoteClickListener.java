/*
 * Click handler for the first open-type option. It reports the choice to EventReporter and then
 * stores 0, the value GeneralSettingsFragment also uses when nothing was saved.
 */
package com.evrebex.liblink.ui;

import android.view.View;

import com.evrebex.liblink.util.EventReporter;

class EasiNoteClickListener implements View.OnClickListener {
    final GeneralSettingsFragment fragment;

    EasiNoteClickListener(GeneralSettingsFragment generalSettingsFragment) {
        this.fragment = generalSettingsFragment;
    }

    @Override
    public void onClick(View view) {
        EventReporter.report(fragment.getActivity(), "PreferenceSettingsActivity", "EasiNote");
        fragment.saveOpenType(0);

    }
}
