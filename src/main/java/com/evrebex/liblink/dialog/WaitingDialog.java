/*
 * Builds a small wait dialog in code: onCreate lays out a vertical panel with a spinner, the
 * message text and any buttons added later, turned by the stored rotation. A user cancel reaches
 * onCancel, which forwards it to the wait-cancel listener, while release dismisses the dialog and
 * drops the listeners.
 */
package com.evrebex.liblink.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A dialog with a spinner and a message, and optional buttons below them. Cancelling it tells
 * the {@link OnWaitCancelListener}.
 */
public class WaitingDialog extends Dialog implements DialogInterface.OnCancelListener {

    private final int messageRes;
    protected LinearLayout contentView;
    /**
     * Kept so that a rotation set before onCreate is applied when initView builds the panel.
     */
    private int rotationDegrees;
    private OnWaitCancelListener waitCancelListener;

    public WaitingDialog(Context context, int messageRes) {
        super(context);
        this.messageRes = messageRes;
        setOnCancelListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        setContentView(contentView);
    }

    protected void initView() {
        // 16 dp in pixels, truncated to an int; at density 2.0 that is 32 px on every side.
        int padding = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        contentView = new LinearLayout(getContext());
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setPadding(padding, padding, padding, padding);
        contentView.setRotation(rotationDegrees);
        contentView.addView(new ProgressBar(getContext()));
        TextView message = new TextView(getContext());
        message.setText(messageRes);
        contentView.addView(message);
    }

    /**
     * Needs the panel that onCreate builds, so call it only once the dialog has been created; each
     * call appends one button below the message.
     */
    public void addButton(int textRes, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(textRes);
        button.setOnClickListener(listener);
        contentView.addView(button);
    }

    public void setRotationDegrees(int degrees) {
        rotationDegrees = degrees;
        // Before onCreate there is no panel yet; initView picks up the stored angle then.
        if (contentView != null) {
            contentView.setRotation(degrees);
        }
    }

    public void setOnWaitCancelListener(OnWaitCancelListener listener) {
        waitCancelListener = listener;
    }

    /**
     * Runs for a cancel (back key, touch outside, cancel()), not for a plain dismiss, so release
     * does not reach the listener.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (waitCancelListener != null) {
            waitCancelListener.onWaitCancel();
        }
    }

    /**
     * Closes the dialog and drops its listeners.
     */
    public void release() {
        if (isShowing()) {
            dismiss();
        }
        waitCancelListener = null;
        setOnDismissListener(null);
    }

    public interface OnWaitCancelListener {
        void onWaitCancel();
    }
}
