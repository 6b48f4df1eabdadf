package com.evrebex.liblink.widget;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

class LengthLimitFilter implements InputFilter {
    final LimitLengthEditText editText;

    LengthLimitFilter(LimitLengthEditText editText) {
        this.editText = editText;
    }

    /**
     * Cuts one char at a time off the end of the insert until the result fits or nothing of it is
     * left; a delete is let through. With limit 5, dest
     * "abc" and source "xyz", the first pass gives "abcxyz" (6 chars), so the insert is cut to
     * "xy" and onOverLimit fires once.
     */
    @Override public CharSequence filter(CharSequence source, int start, int end,
        Spanned dest, int dstart, int dend) {
        boolean overLimit;
        do {
            SpannableStringBuilder tmp = new SpannableStringBuilder(dest);
            tmp.replace(dstart, dend, source.subSequence(start, end));
            // Length is counted in UTF-16 chars.
            overLimit = tmp.toString().length() > editText.lengthLimit && end > start;
            if (overLimit) {
                --end;
                if (editText.overLimitListener != null) {
                    // Fires once for every char removed, not once for each edit.
                    editText.overLimitListener.onOverLimit();
                }
            }
        } while (overLimit);
        return source.subSequence(start, end);
    }
}
