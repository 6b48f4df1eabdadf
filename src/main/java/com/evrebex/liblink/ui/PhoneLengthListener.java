/*
 * Runs on each change in phone length and enables submit only when both the phone and the feedback
 * content hold text. Unlike the content listener, it updates no counter and saves no draft.
 */
package com.evrebex.liblink.ui;

import com.evrebex.liblink.widget.LimitLengthEditText;

class PhoneLengthListener implements LimitLengthEditText.TextLengthListener {
    final FeedbackFragment fragment;

    PhoneLengthListener(FeedbackFragment feedbackFragment) {
        this.fragment = feedbackFragment;
    }

    @Override
    public void onTextLengthChanged(int length) {
        if (length > 0 && fragment.contentEdit.getText().length() > 0) {
            fragment.submitButton.setEnabled(true);
        } else {
            fragment.submitButton.setEnabled(false);
        }
    }
}
