/*
 * Runs on each change in content length. It updates the count display, enables submit only when
 * both content and phone hold text, and copies the text into the static savedText so the draft can
 * be restored.
 */
package com.evrebex.liblink.ui;

import com.evrebex.liblink.widget.LimitLengthEditText;

class FeedbackLengthListener implements LimitLengthEditText.TextLengthListener {
    final FeedbackFragment fragment;

    FeedbackLengthListener(FeedbackFragment feedbackFragment) {
        this.fragment = feedbackFragment;
    }

    @Override
    public void onTextLengthChanged(int length) {
        fragment.lengthText.setText(length + "/" + fragment.maxLength);
        if (length > 0 && fragment.phoneEdit.getText().length() > 0) {
            fragment.submitButton.setEnabled(true);
        } else {
            fragment.submitButton.setEnabled(false);
        }
        FeedbackFragment.savedText = fragment.contentEdit.getText().toString();
    }
}
