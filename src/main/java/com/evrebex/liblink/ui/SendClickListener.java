/*
 * Submit handler. When the trimmed phone fails isValidPhone, only a format toast shows and nothing
 * is sent. Otherwise it starts the mail send, saves the number for prefilling next time and shows
 * the waiting dialog.
 */
package com.evrebex.liblink.ui;

import android.view.View;

import com.evrebex.liblink.R;
import com.evrebex.liblink.view.ToastHelper;

class SendClickListener implements View.OnClickListener {
    final FeedbackFragment fragment;

    SendClickListener(FeedbackFragment feedbackFragment) {
        this.fragment = feedbackFragment;
    }

    @Override
    public void onClick(View v) {
        String phone = fragment.phoneEdit.getText().toString().trim();
        if (!fragment.isValidPhone(phone)) {
            ToastHelper.show(fragment.activity,
                    R.string.link_feedback_phone_format_error);
        } else {
            fragment.sendFeedback(phone);
            fragment.savePhone(phone);
            fragment.showProgress();
        }
    }
}
