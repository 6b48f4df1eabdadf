package com.evrebex.liblink.message2;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evrebex.liblink.RemoteControlBaseApplication;
import com.evrebex.liblink.util.AppLog;
import com.evrebex.liblink.util.PrefsUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The messages of the message server. Loads the list, keeps each message's read state and the
 * notification shown for it in the preferences, and tells listeners the list and the unread count.
 */
public class MessageManager {

    private static final String TAG = "MessageManager";
    private static final String KEY_READ = "msg_read_";
    private static final String KEY_NOTIFICATION = "msg_notification_";
    private static final String KEY_LATEST_TIME = "latest_message_time";

    /** Address of the message server; it answers a JSON list of {id, title, url, read}. */
    public static String SERVER_URL = "http://127.0.0.1:9531/messages";

    private static final MessageManager INSTANCE = new MessageManager();

    private final List<Listener> listeners = new ArrayList<>();
    private List<Message> messages = new ArrayList<>();

    /** Told on the main thread whenever the list or a read state changes. */
    public interface Listener {
        void onMessagesChanged(List<Message> messages, int unreadCount);
    }

    /** One message of the server's list. */
    public static class Message {
        public final long id;
        public final String title;
        public final String url;

        Message(JSONObject json) {
            id = json.optLong("id");
            title = json.optString("title");
            url = json.optString("url");
        }

        public boolean isRead() {
            return PrefsUtil.getBoolean(KEY_READ + id, false);
        }

        @Override
        public String toString() {
            return title;
        }
    }

    public static MessageManager getInstance() {
        return INSTANCE;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public int getUnreadCount() {
        int count = 0;
        for (Message message : messages) {
            if (!message.isRead()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Loads the list from the given offset on a worker thread. A server that can't be reached
     * gives an empty list.
     */
    public void loadMessages(final long offset) {
        new Thread(() -> {
            List<Message> list = new ArrayList<>();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(SERVER_URL + "?offset=" + offset)
                        .openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                try (InputStream in = connection.getInputStream()) {
                    JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.getJSONObject(i);
                        if (json.optBoolean("read")) {
                            PrefsUtil.put(KEY_READ + json.optLong("id"), true);
                        }
                        list.add(new Message(json));
                    }
                }
            } catch (Exception e) {
                AppLog.log(TAG, "messages not loaded: " + e);
                list.clear();
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                messages = list;
                notifyListeners();
            });
        }, "MessageLoader").start();
    }

    /** Stores the message as read and removes the notification shown for it. */
    public void markAsRead(long msgId) {
        PrefsUtil.put(KEY_READ + msgId, true);
        int notificationId = PrefsUtil.getInt(KEY_NOTIFICATION + msgId, -1);
        if (notificationId != -1) {
            Context context = RemoteControlBaseApplication.getApplicationContext();
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
            PrefsUtil.remove(KEY_NOTIFICATION + msgId);
        }
        notifyListeners();
    }

    /** Remembers the notification number under which the push for the message was shown. */
    public void recordNotification(long msgId, int displayNumber) {
        PrefsUtil.put(KEY_NOTIFICATION + msgId, displayNumber);
    }

    /** Keeps the newest message time; a newer one sets the "exist_unread_info" flag. */
    public void setLatestMessageTime(long time) {
        if (time > PrefsUtil.getLong(KEY_LATEST_TIME, 0)) {
            PrefsUtil.put(KEY_LATEST_TIME, time);
            PrefsUtil.put("exist_unread_info", true);
            notifyListeners();
        }
    }

    private void notifyListeners() {
        int unread = getUnreadCount();
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onMessagesChanged(messages, unread);
        }
    }
}
