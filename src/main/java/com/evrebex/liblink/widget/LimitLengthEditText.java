/*
 * Extends EditText with a length cap and listener hooks. The constructors install a
 * LengthLimitFilter, which trims inserts that would pass lengthLimit and calls the over-limit
 * listener, plus a LengthTextWatcher bound to this view. onCreateInputConnection wraps the input
 * connection in a LimitInputConnection that reports deletes. The listener fields and lengthLimit
 * are package-visible so these helper classes read them directly.
 */
package com.evrebex.liblink.widget;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class LimitLengthEditText extends EditText {

    TextLengthListener textLengthListener;
    /**
     * With no call to setLengthLimit there is no cap; the filter measures String length in UTF-16
     * units, so an emoji can count as two.
     */
    int lengthLimit = Integer.MAX_VALUE;
    DeleteListener deleteListener;
    OverLimitListener overLimitListener;
    private InputFilter lengthFilter = new LengthLimitFilter(this);

    public LimitLengthEditText(Context context) {
        super(context);
        initFilterAndWatcher(null, 0);
    }

    public LimitLengthEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFilterAndWatcher(attrs, 0);
    }

    public LimitLengthEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFilterAndWatcher(attrs, defStyleAttr);
    }

    public void setOnTextLengthChange(TextLengthListener onTextLengthChange) {
        this.textLengthListener = onTextLengthChange;
    }

    /**
     * Applies from the next edit on; text that is already longer is not trimmed.
     */
    public void setLengthLimit(int lengthLimit) {
        this.lengthLimit = lengthLimit;
    }

    public void setDeleteListener(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setOverLengthLimit(OverLimitListener overLimitListener) {
        this.overLimitListener = overLimitListener;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        // Returns null when the base view offers no connection, so the wrapper is never built
        // around null.
        return ic == null ? null : new LimitInputConnection(this, ic, true);
    }

    private void initFilterAndWatcher(AttributeSet attrs, int defStyleAttr) {

        // setFilters replaces the whole filter array, so filters set earlier, including one from
        // an XML maxLength attribute, are dropped.
        setFilters(new InputFilter[]{lengthFilter});
        addTextChangedListener(new LengthTextWatcher(this));
    }

    /**
     * 监听EditText文字长度变化
     */
    public interface TextLengthListener {
        /**
         * 长度变化监听
         *
         * @param len 当前输入长度
         */
        void onTextLengthChanged(int len);
    }

    public interface DeleteListener {
        void onDelete(boolean isBackspace);
    }

    public interface OverLimitListener {
        void onOverLimit();
    }
}
