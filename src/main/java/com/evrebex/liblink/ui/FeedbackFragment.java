/*
 * Feedback screen where the user enters a message of up to 200 characters and a phone number, then
 * mails both through MailSender. The two length listeners enable submit only while both fields
 * hold text. The message is also copied into the static savedText, so a recreated view restores
 * the draft. SendClickListener validates the number, sends, stores the number and shows a waiting
 * dialog. Each send gets its own FeedbackCallback, which closes the dialog and shows a success or
 * error dialog. onStop cancels that callback, so later results are ignored.
 */
package com.evrebex.liblink.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.evrebex.liblink.R;
import com.evrebex.liblink.RemoteControlBaseApplication;
import com.evrebex.liblink.dialog.WaitingDialog;
import com.evrebex.liblink.mail.MailSender;
import com.evrebex.liblink.util.ChannelConfig;
import com.evrebex.liblink.util.PrefsUtil;
import com.evrebex.liblink.view.ToastHelper;
import com.evrebex.liblink.widget.LimitLengthEditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint({"NewApi", "ValidFragment"})
public class FeedbackFragment extends BaseFragment {

    Button submitButton;
    TextView lengthText;
    LimitLengthEditText contentEdit;
    LimitLengthEditText phoneEdit;

    // FeedbackLengthListener shows it after the length too.
    final int maxLength = 200;

    // Static, so it outlives the view; FeedbackLengthListener writes it on every length change and
    // initViews reads it back.
    public static String savedText;

    // Set in onAttach; dialogs, toasts and the input manager all go through it.
    Activity activity;

    WaitingDialog progressDialog;

    // Belongs to the most recent send; sendFeedback replaces it each time.
    private FeedbackCallback callback;
    private TextView qqGroupText;

    private View rootView;

    public FeedbackFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = layoutInflater.inflate(R.layout.link_feedback_layout, null);

        initViews();

        return rootView;
    }

    private void initViews() {
        contentEdit = (LimitLengthEditText) rootView
                .findViewById(R.id.feedback_edittext);
        lengthText = (TextView) rootView
                .findViewById(R.id.feedback_edittext_length);
        submitButton = (Button) rootView
                .findViewById(R.id.feedback_commit_button);
        // Starts disabled; the length listeners enable it once both fields have text.
        submitButton.setEnabled(false);
        contentEdit.setLengthLimit(maxLength);

        initQqGroup();
        phoneEdit = (LimitLengthEditText) rootView.findViewById(R.id.link_feedback_phone_edit_text_view);
        bindPhoneListener();
        // Prefills the last number saved by savePhone, which runs only after validation passes.
        phoneEdit.setText(loadSavedPhone());


        // Restores the draft. Here only the draft length decides the button: a 12-character draft
        // shows 12/200 and enables submit, whatever the phone field holds.
        if (savedText != null) {
            contentEdit.setText(savedText);
            lengthText.setText("" + savedText.length() + "/" + maxLength);
            if (savedText.length() > 0) {
                submitButton.setEnabled(true);
            } else {
                submitButton.setEnabled(false);
            }
        }
        contentEdit.setOnTextLengthChange(new FeedbackLengthListener(this));
        submitButton.setOnClickListener(new SendClickListener(this));
    }

    private void initQqGroup() {
        // Only the common channel styles the contact line; other channels leave that view as
        // inflated.
        if (ChannelConfig.channel.equals("common")) {
            qqGroupText = (TextView) rootView.findViewById(R.id.link_feedback_qq_group_text);
            String qqTips = rootView.getContext().getResources().getString(R.string.link_qq_contact);
            SpannableString spannableString = new SpannableString(qqTips);

            // The span runs from the first occurrence of this digit string to the end. The
            // resource text must contain it, since indexOf would return -1 and setSpan would then
            // throw.
            int start = qqTips.indexOf("123456789");
            int end = qqTips.length();
            ForegroundColorSpan blueSpan = new ForegroundColorSpan(rootView.getContext().getResources().getColor(R.color.app_blue_normal));
            spannableString.setSpan(blueSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            qqGroupText.setText(spannableString);
        }

    }

    private void bindPhoneListener() {
        phoneEdit.setOnTextLengthChange(new PhoneLengthListener(this));
    }

    // Passes the application context, the current message text and the phone to MailSender; the
    // outcome arrives later through the new callback.
    final void sendFeedback(String phone) {
        callback = new FeedbackCallback();
        MailSender.getInstance().send(
                RemoteControlBaseApplication.getApplicationContext(),
                contentEdit.getText().toString(), phone, callback);
    }

    final void savePhone(String phone) {
        PrefsUtil.put("last_valid_phone_number", phone);
    }

    private String loadSavedPhone() {
        return PrefsUtil.getString("last_valid_phone_number",
                null);
    }

    // Builds the dialog once and reuses it, and shows it only when it is not already visible, so
    // repeated sends don't stack dialogs.
    final void showProgress() {
        if (progressDialog == null) {
            progressDialog = new WaitingDialog(activity,
                    R.string.link_feedback_send_dialog_title);
        }

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    // Marks the current callback cancelled and posts the dismissal to the UI thread. The callback
    // also calls this after its own result, which blocks any later result.
    private void cancelSending() {
        if (callback != null) {
            callback.cancel();
        }
        if (activity != null) {
            activity.runOnUiThread(new DismissRunnable(this));
        }
    }

    @Override
    public void onStop() {
        // Cancelling first means a reply arriving after the screen stops shows no dialog.
        cancelSending();
        ToastHelper.cancel();
        contentEdit.clearFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
        super.onStop();
    }

    private void showSuccessDialog() {
        AlertDialog dialog = new AlertDialog.Builder(activity,
                R.style.AppTheme_Dialog_Alert).setTitle(R.string.link_require_mail_success)
                .setMessage(R.string.link_feedback_send_success_dialog_msg)
                .setPositiveButton(R.string.link_dialog_btn_ok, null).create();

        dialog.show();
    }

    private void showErrorDialog() {
        AlertDialog dialog;
        dialog = new AlertDialog.Builder(activity,
                R.style.AppTheme_Dialog_Alert)
                .setTitle(R.string.link_main_server_internet_error)
                .setPositiveButton(R.string.link_dialog_btn_ok, null).create();
        dialog.show();
    }

    // The flags let each send act on only one outcome. A success after a failure or a cancel is
    // dropped, and a failure after a cancel is dropped.
    private class FeedbackCallback implements MailSender.SendCallback {

        private boolean cancelled;
        private boolean failed;


        @Override
        public void onSuccess(String message) {
            if (!failed && !cancelled) {
                cancelSending();
                contentEdit.setText("");
                phoneEdit.setText("");
                showSuccessDialog();
            }
        }

        @Override
        public void onFailure(String message) {
            if (!cancelled) {
                cancelSending();
                showErrorDialog();
                failed = true;
            }
        }

        public void cancel() {
            cancelled = true;
        }

    }

    // matches() needs the whole string, so only 11-digit numbers with a listed prefix pass.
    // 13812345678 passes, 15412345678 fails on the 4, and 12812345678 fails. Any exception, a null
    // phone included, returns false.
    final boolean isValidPhone(String phone) {
        boolean ret;
        try {
            String pattern = "(^(13\\d|14[57]|15[^4,\\D]|17[678]|18\\d)\\d{8}|170[059]\\d{7})$";
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(phone);
            ret = m.matches();
        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }
}
