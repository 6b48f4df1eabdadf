/*
 * Tests the settings screen opened from the connect screen through AppScreens. They cover the grid
 * items per channel, the General option stored in prefs and the permission-gated network list.
 * They also cover the About page's tap counter, feedback mailed through a local SMTP server and
 * the feedback draft's length cap. open opens settings, taps an item, caches the feedback fields
 * and returns the content container. tearDown puts back the static channel and draft, so one
 * test's values do not reach the next.
 */
package com.evrebex.link;

import static com.evrebex.link.AppScreens.idle;
import static com.evrebex.link.AppScreens.openSettings;
import static com.evrebex.link.AppScreens.tap;
import static com.evrebex.link.AppScreens.toast;
import static com.evrebex.link.AppScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evrebex.liblink.mail.MailSender;
import com.evrebex.liblink.ui.FeedbackFragment;
import com.evrebex.liblink.util.ChannelConfig;
import com.evrebex.liblink.util.PrefsUtil;
import com.evrebex.link.activities.PreferenceSettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.subethamail.smtp.server.SMTPServer;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * These fields are set by open. content and phone are null unless the open page holds those
     * views.
     */
    private PreferenceSettingsActivity settings;
    private TextView content;
    private TextView phone;

    @After
    public void tearDown() {
        ChannelConfig.channel = "common";
        FeedbackFragment.savedText = null;
    }

    private String items() {
        GridView grid = openSettings().findViewById(R.id.link_settings_grid);
        List<Object> titles = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            titles.add(grid.getItemAtPosition(i));
        }
        // The titles come from each grid item's toString, as a bracketed list.
        return titles.toString();
    }

    private View open(String item) {
        settings = openSettings();
        tap(settings, item);
        content = settings.findViewById(R.id.feedback_edittext);
        phone = settings.findViewById(R.id.link_feedback_phone_edit_text_view);
        return settings.findViewById(R.id.link_settings_content);
    }

    private static RadioButton option(View page, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text case-insensitively as a substring, and the first match
        // is taken as a RadioButton.
        page.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return (RadioButton) found.get(0);
    }

    @Test
    public void itemsFollowTheChannel() {
        assertEquals("[Network, Check for updates, Feedback, About]", items());
        ChannelConfig.channel = "full";
        assertEquals("[General, Network, Check for updates, About]", items());
        ChannelConfig.channel = "restricted";
        assertEquals("[Network, About]", items());
    }

    @Test
    public void generalShowsAndStoresTheOpenType() {
        ChannelConfig.channel = "full";
        // A stored opentype of 1 must show "This app" checked. Picking "Whiteboard app" stores 0
        // and moves the check.
        PrefsUtil.put("opentype", 1);
        View page = open("General");
        assertTrue(option(page, "This app").isChecked() && !option(page, "Whiteboard app").isChecked());
        option(page, "Whiteboard app").performClick();
        assertEquals(0, PrefsUtil.getInt("opentype", -1));
        assertTrue(option(page, "Whiteboard app").isChecked() && !option(page, "This app").isChecked());
    }

    @Test
    public void networkListOpensOnlyWhenPermitted() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration known = new WifiConfiguration();
        // The SSID is quoted as WifiConfiguration expects. The id returned by addNetwork is kept
        // to check which network gets enabled.
        known.SSID = "\"Classroom\"";
        int id = wifi.addNetwork(known);
        open("Network");
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertEquals("[android.permission.ACCESS_FINE_LOCATION, android.permission.WRITE_EXTERNAL_STORAGE]",
                Arrays.toString(request.requestedPermissions));
        // -1 is PERMISSION_DENIED for both permissions, so no list opens and the grid stays
        // visible.
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1});
        idle();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.link_settings_grid).getVisibility());

        tap(settings, "Network");
        request = shadowOf(settings).getLastRequestedPermission();
        // 0 is PERMISSION_GRANTED. The content fragment then shows the saved network without its
        // quotes, and clicking it enables that network's id.
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        idle();
        ListView list = (ListView) settings.getFragmentManager().findFragmentById(R.id.link_settings_content).getView();
        assertEquals("Classroom", list.getItemAtPosition(0));
        list.performItemClick(null, 0, 0);
        assertEquals(id, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }

    @Test
    public void aboutShowsTheVersionAndFiveQuickTapsTheCode() throws Exception {
        View page = open("About");
        assertEquals("Link 3.0.0", ((TextView) page.findViewById(R.id.link_about_info)).getText().toString());
        View qr = page.findViewById(R.id.link_about_qr_image_view);
        // Taps 1 to 4 come 900 ms apart; the 1100 ms pause after tap 4 restarts the count. Taps 5
        // to 8 are then the first four of a new run.
        for (int i = 0; i < 8; i++) {
            qr.performClick();
            // After four taps a pause of over a second starts the count again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i == 3 ? 1100 : 900));
        }
        // Only four quick taps so far, so no toast appears within 300 ms.
        assertNull(toast(300));
        qr.performClick();
        // The ninth tap is the fifth quick one in the run and shows the toast "30".
        assertEquals("30", toast(2000));

        // Turned, the phone makes the page again with its no-argument constructor.
        ActivityController<PreferenceSettingsActivity> turned = Robolectric.buildActivity(PreferenceSettingsActivity.class).setup();
        tap(turned.get(), "About");
        // After recreate, the About page still shows the version.
        assertEquals("Link 3.0.0", ((TextView) turned.recreate().get().findViewById(R.id.link_about_info)).getText().toString());
    }

    @Test
    public void feedbackIsMailedWithContentAndPhone() throws Exception {
        List<String> mails = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free loopback port. Every sender is accepted and each
        // message's raw data is stored.
        SMTPServer smtp = SMTPServer.port(0).bindAddress(InetAddress.getLoopbackAddress())
                .fromAddressValidator(a -> true).messageHandler((c, from, to, data) -> mails.add(new String(data))).build();
        smtp.start();
        // The static port is pointed at this server, so the feedback mail goes to it.
        MailSender.SMTP_PORT = smtp.getPortAllocated();
        View send = open("Feedback").findViewById(R.id.feedback_commit_button);
        content.setText("The touch pad lags");
        // Send stays disabled with content alone and turns on once a phone number is typed.
        assertFalse(send.isEnabled());
        phone.setText("15412345678");
        assertTrue(send.isEnabled());
        send.performClick();
        // This number is rejected with a toast before any waiting dialog opens.
        assertEquals("Please enter a valid mobile phone number", toast(2000));
        assertNull(ShadowDialog.getLatestDialog());

        phone.setText("13812345678");
        send.performClick();
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("Sent", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Exactly one mail arrives, with content and phone separated by a blank line. The number
        // is saved and the waiting dialog closed.
        assertEquals(1, mails.size());
        assertTrue(mails.get(0).contains("The touch pad lags\r\n\r\n13812345678"));
        assertEquals("13812345678", PrefsUtil.getString("last_valid_phone_number", null));
        assertFalse(waiting.isShowing());
        // The joined string is empty only if both fields were cleared.
        assertEquals("", content.getText().toString() + phone.getText());

        smtp.stop(); // no mail server
        content.setText("Again");
        phone.setText("13812345678");
        send.performClick();
        // The "Sent" alert from the first send keeps the latest alert non-null while the failed
        // send is waited for.
        assertTrue(waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("Sending failed")));
    }

    @Test
    public void feedbackDraftSurvivesReopeningAndStopsAt200() {
        open("Feedback");
        // new char[250] is all '\0', so replacing it gives 250 'a' characters. The counter reads
        // 200/200, so the text was cut at 200.
        content.setText(new String(new char[250]).replace('\0', 'a'));
        assertEquals("200/200", ((TextView) settings.findViewById(R.id.feedback_edittext_length)).getText().toString());
        settings.onBackPressed();
        // After going back and reopening, the draft comes back still cut to 200 characters.
        open("Feedback");
        assertEquals(200, content.length());
    }
}
