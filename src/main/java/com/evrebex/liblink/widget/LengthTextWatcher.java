/*
 * Watches an edit text's contents and, after each change, reports the new character count to the
 * owning LimitLengthEditText's textLengthListener.
 */
package com.evrebex.liblink.widget;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Tells the edit text's length listener each new length.
 */
class LengthTextWatcher implements TextWatcher {

    final LimitLengthEditText editText;

    LengthTextWatcher(LimitLengthEditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The listener field is read on every change, so one set later takes effect at the next
        // edit, and a null one means the change is not reported.
        if (editText.textLengthListener != null) {
            editText.textLengthListener.onTextLengthChanged(s.length());
        }
    }
}
