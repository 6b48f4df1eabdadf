/*
 * Wraps the editor's input connection so that each deleteSurroundingText call from the input
 * method first reports a backspace to the owning LimitLengthEditText's delete listener, if one is
 * set, and then performs the deletion.
 */
package com.evrebex.liblink.widget;

import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

class LimitInputConnection extends InputConnectionWrapper {

    final LimitLengthEditText editText;

    LimitInputConnection(LimitLengthEditText editText, InputConnection target, boolean mutable) {
        super(target, mutable);
        this.editText = editText;
    }

    @Override
    public void setTarget(InputConnection target) {
        // A null target is ignored, so the wrapper keeps its current connection.
        if (target != null) {
            super.setTarget(target);
        }
    }

    @Override
    public boolean deleteSurroundingText(int leftLength, int rightLength) {
        if (editText.deleteListener != null) {
            editText.deleteListener.onDelete(true);
        }
        return super.deleteSurroundingText(leftLength, rightLength);
    }
}
