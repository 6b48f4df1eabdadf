/*
 * Builds a feedback mail from the user's text and phone number and sends it with JavaMail on a new
 * thread for each call. The subject comes from a string resource formatted with the phone, and the
 * body is the content, a blank line, then the phone. SendThread reads the static server settings
 * when it runs, sends, and posts a ResultRunnable to the main looper, which calls exactly one of
 * the callback's two methods.
 */
package com.evrebex.liblink.mail;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evrebex.liblink.R;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends the user's feedback as an e-mail over SMTP on a background thread; the outcome reaches
 * the {@link SendCallback} on the main thread.
 */
public class MailSender {

    /** SMTP server and addresses of the feedback mail; settings, so runs and tests can point them elsewhere. */
    public static String SMTP_HOST = "127.0.0.1";
    public static int SMTP_PORT = 2525;
    public static String FROM_ADDRESS = "link@127.0.0.1";
    public static String TO_ADDRESS = "feedback@127.0.0.1";

    /**
     * Created eagerly with the class, so getInstance needs no locking.
     */
    private static final MailSender instance = new MailSender();

    public static MailSender getInstance() {
        return instance;
    }

    public void send(Context context, String content, String phone, SendCallback callback) {
        String subject = context.getString(R.string.link_feedback_mail_subject, phone);
        // Every call starts its own thread; nothing queues sends or limits how many run at once.
        new SendThread(subject, content + "\n\n" + phone, callback).start();
    }

    public interface SendCallback {
        void onSuccess(String message);

        void onFailure(String message);
    }

    private static class SendThread extends Thread {
        private final String subject;
        private final String text;
        private final SendCallback callback;

        SendThread(String subject, String text, SendCallback callback) {
            this.subject = subject;
            this.text = text;
            this.callback = callback;
        }

        @Override
        public void run() {
            Properties props = new Properties();
            props.put("mail.smtp.host", SMTP_HOST);
            props.put("mail.smtp.port", String.valueOf(SMTP_PORT));
            // Connect and socket read timeouts of 10000 ms each, so an unreachable server fails
            // after about ten seconds instead of blocking the thread.
            props.put("mail.smtp.connectiontimeout", "10000");
            props.put("mail.smtp.timeout", "10000");
            ResultRunnable result;
            try {
                MimeMessage message = new MimeMessage(Session.getInstance(props));
                message.setFrom(new InternetAddress(FROM_ADDRESS));
                message.setRecipient(Message.RecipientType.TO, new InternetAddress(TO_ADDRESS));
                message.setSubject(subject, "UTF-8");
                message.setText(text, "UTF-8");
                Transport.send(message);
                // Transport.send saves the message, which fills in its Message-ID; that ID is what
                // onSuccess receives.
                result = new ResultRunnable(callback, true, message.getMessageID());
            } catch (MessagingException e) {
                // Only MessagingException is caught here; the failure text handed on is the
                // exception's toString.
                result = new ResultRunnable(callback, false, e.toString());
            }
            new Handler(Looper.getMainLooper()).post(result);
        }
    }

    private static class ResultRunnable implements Runnable {
        private final SendCallback callback;
        private final boolean success;
        private final String message;

        ResultRunnable(SendCallback callback, boolean success, String message) {
            this.callback = callback;
            this.success = success;
            this.message = message;
        }

        @Override
        public void run() {
            // The callback must not be null: it is called here without a check, on the main
            // thread.
            if (success) {
                callback.onSuccess(message);
            } else {
                callback.onFailure(message);
            }
        }
    }
}
