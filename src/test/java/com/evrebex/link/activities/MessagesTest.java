/*
 * Tests the message list, the unread badge on the connect screen, the detail page and push
 * notifications. A local HttpServer serves three messages, the first read and the others unread,
 * and setUp points MessageManager.SERVER_URL at it. A listener sets loaded on each load callback;
 * awaitLoad polls for it and resets it, so each screen that loads messages is awaited once. Push
 * tests feed UMessage objects to PushAgent and check the notifications and preferences that
 * result.
 */
package com.evrebex.link.activities;

import static com.evrebex.liblink.R.id.link_browser_close;
import static com.evrebex.liblink.R.id.link_browser_title;
import static com.evrebex.liblink.R.id.link_browser_webview;
import static com.evrebex.liblink.R.id.link_messages_empty;
import static com.evrebex.liblink.R.id.link_messages_list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrebex.liblink.message2.MessageManager;
import com.evrebex.liblink.message2.SessionManager;
import com.evrebex.liblink.util.PrefsUtil;
import com.evrebex.liblink.view.LinkWebView;
import com.sun.net.httpserver.HttpServer;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * Any listener callback counts as a finished load, whatever its arguments.
     */
    private final MessageManager.Listener loadListener = (m, n) -> loaded = true;
    private boolean loaded;
    private HttpServer server;
    private String base;
    /**
     * Kept by openListFromBadge so a later test can check the count after reading.
     */
    private TextView badge;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Plain %d and %s take the first and second arguments, %1$d reuses the first and %b takes
        // the third, so (1, base, true) gives
        // {"id":1,"title":"T1","url":"<base>/1.html","read":true}.
        String item = "{\"id\":%d,\"title\":\"T%1$d\",\"url\":\"%s/%1$d.html\",\"read\":%b}";
        // Message 1 is read and messages 2 and 3 are unread, so the badge must start at "2".
        byte[] body = ("[" + String.format(item, 1, base, true) + "," + String.format(item, 2, base, false) + ","
                + String.format(item, 3, base, false) + "]").getBytes("UTF-8");
        // Every request to /messages gets the same body; close ends the exchange.
        server.createContext("/messages", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        MessageManager.SERVER_URL = base + "/messages";
        MessageManager.getInstance().addListener(loadListener);
    }

    @After
    public void tearDown() {
        server.stop(0);
        MessageManager.getInstance().removeListener(loadListener);
        // One test sets the session connected; resetting it keeps later tests from inheriting
        // that.
        SessionManager.getInstance().setConnected(false);
    }

    private void awaitLoad() throws InterruptedException {
        // Up to 250 polls of 20 ms, about 5 s, idling the main looper each time so callbacks
        // posted from the loading thread can run.
        for (int i = 0; i < 250 && !loaded; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("messages loaded", loaded);
        // Reset so the next awaitLoad waits for a new load.
        loaded = false;
    }

    private MessagesActivity openListFromBadge() throws InterruptedException {
        // Setting up the connect screen starts a message load that must finish before the badge is
        // read.
        RemoteControlActivity connect = Robolectric.buildActivity(RemoteControlActivity.class).setup().get();
        awaitLoad();
        // The badge is found on the decor view by its tag string.
        badge = connect.getWindow().getDecorView().findViewWithTag("\u8fde\u63a5\u754c\u9762");
        assertEquals("2", badge.getText().toString());
        // The unread flag is set before the click so clearing it to false proves the click did it.
        PrefsUtil.put("exist_unread_info", Boolean.TRUE);
        badge.performClick();
        assertFalse(PrefsUtil.getBoolean("exist_unread_info", true));
        assertEquals("", badge.getText().toString());
        // The badge click starts the list screen; building it with that intent triggers a second
        // load.
        Intent next = shadowOf(app).getNextStartedActivity();
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class, next).setup().get();
        awaitLoad();
        return messages;
    }

    /**
     * Returns "title/state" from text1 and text2 of a freshly built row view, e.g. "T1/Read".
     */
    private String row(MessagesActivity activity, int position) {
        ListView list = activity.findViewById(link_messages_list);
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(android.R.id.text1)).getText() + "/"
                + ((TextView) view.findViewById(android.R.id.text2)).getText();
    }

    /** Opens the detail page on its address; load: the page finishes loading. */
    private MessageDetailActivity openDetail(Intent intent, boolean load) {
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
        LinkWebView webView = detail.findViewById(link_browser_webview);
        // The page must load the address given in the WEB_LOAD_URL extra.
        assertEquals(intent.getStringExtra("WEB_LOAD_URL"), shadowOf(webView).getLastLoadedUrl());
        if (load) {
            // Calling onPageFinished by hand simulates the page loading.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        }
        return detail;
    }

    /**
     * ts and msgId travel in extra; custom carries an optional JSON payload.
     */
    private void push(String ts, String msgId, String custom) {
        UMessage message = new UMessage();
        message.extra.put("ts", ts);
        message.extra.put("msgId", msgId);
        message.custom = custom;
        PushAgent.getInstance(app).deliverMessage(message);
    }

    @Test
    public void badgeShowsUnreadCountAndOpensTheList() throws Exception {
        MessagesActivity messages = openListFromBadge();
        assertEquals("T1/Read", row(messages, 0));
        assertEquals("T2/Unread", row(messages, 1));
        assertEquals("T3/Unread", row(messages, 2));
    }

    @Test
    public void readingAMessageAfterItsPageLoadedMarksItRead() throws Exception {
        MessagesActivity messages = openListFromBadge();
        ListView list = messages.findViewById(link_messages_list);
        // Position 1 is T2, one of the two unread messages.
        shadowOf(list).performItemClick(1);
        MessageDetailActivity detail = openDetail(shadowOf(app).getNextStartedActivity(), true);
        // After a loaded page and back, T2 turns read and the badge drops from 2 to 1.
        detail.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(detail.isFinishing());
        assertEquals("T2/Read", row(messages, 1));
        assertEquals("1", badge.getText().toString());

        // T3 is opened but its page never finishes loading, so it stays unread.
        shadowOf(list).performItemClick(2);
        openDetail(shadowOf(app).getNextStartedActivity(), false).onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("T3/Unread", row(messages, 2));
    }

    @Test
    public void pushShowsANotificationAndRecordsIt() {
        // The first push makes one notification, records 1000 as the latest time, and sets the
        // unread flag.
        push("1000", "7", null);
        assertEquals(1, notifications.size());
        assertEquals(1000L, PrefsUtil.getLong("latest_message_time", 0));
        assertTrue(PrefsUtil.getBoolean("exist_unread_info", false));
        // Neither the ts of -1 nor the push with msgId x moves the recorded time off 1000, though
        // each still notifies, for three in all.
        push("-1", "8", null);
        push("2000", "x", null);
        assertEquals(3, notifications.size());
        assertEquals(1000L, PrefsUtil.getLong("latest_message_time", 0));
        // Reading a message takes away the notification recorded for it, and only that one.
        MessageManager.getInstance().markAsRead(8);
        assertEquals(3, notifications.size());
        MessageManager.getInstance().markAsRead(7);
        // Notification id 1 is the one for message 7, the first push.
        assertEquals(null, notifications.getNotification(1));
    }

    @Test
    public void notificationOpensTheMessageAndReadingItReturnsToTheConnectScreen() throws Exception {
        // The session is marked connected before the push.
        SessionManager.getInstance().setConnected(true);
        push("1000", "7", "{\"msgId\":7,\"linkUrl\":\"" + base + "/7.html\"}");
        // Sending the content intent stands in for the user tapping the notification.
        notifications.getAllNotifications().get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The message id 7 comes from the custom payload's msgId.
        assertEquals(7L, intent.getLongExtra("WEB_LOAD_ID", -1));
        MessageDetailActivity detail = openDetail(intent, true);
        assertEquals("Message details", ((TextView) detail.findViewById(link_browser_title)).getText().toString());
        detail.findViewById(link_browser_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the detail page clears all notifications and the unread flag, then starts the
        // connect screen.
        assertEquals(0, notifications.size());
        assertFalse(PrefsUtil.getBoolean("exist_unread_info", true));
        assertEquals(RemoteControlActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverDownShowsAnEmptyList() throws Exception {
        // With the server stopped the load still reports back, leaving an empty list with its
        // empty view shown.
        server.stop(0);
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        awaitLoad();
        assertEquals(0, ((ListView) messages.findViewById(link_messages_list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, messages.findViewById(link_messages_empty).getVisibility());
    }
}
