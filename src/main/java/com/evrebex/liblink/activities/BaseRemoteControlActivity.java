package com.evrebex.liblink.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.evrebex.liblink.AppConfig;
import com.evrebex.liblink.R;
import com.evrebex.liblink.callback.LinkListener;
import com.evrebex.liblink.message.RetryState;
import com.evrebex.liblink.message2.ConnectionClient;
import com.evrebex.liblink.message2.HostConnection;
import com.evrebex.liblink.message2.ReconnectManager;
import com.evrebex.liblink.message2.SessionManager;
import com.evrebex.liblink.model.HostAddress;
import com.evrebex.liblink.view.TitleBar;
import com.evrebex.liblink.view.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * The connect screen: the PC host's IP and password (the saved host filled in), a connect button
 * and a title bar with the scan and settings buttons. It hears HostConnection: once connected it
 * saves the host and goes home; otherwise it tells the user why. A Back it accepts returns true.
 */
public abstract class BaseRemoteControlActivity extends ActivityBase implements LinkListener {

    /** Request code of the QR scan; its result carries "result". */
    protected static final int REQUEST_SCAN = 290;

    protected TitleBar titleBar;
    protected WifiManager wifiManager;
    /** The Wi-Fi network a scan named, and the one the phone was on then. */
    protected WifiNetwork wifiTarget;
    protected WifiNetwork connectedInfo;
    protected int retryCount;
    protected ReconnectManager connectionManager;
    protected ConnectionClient controller;

    private String wifiPassword;
    private EditText ipEdit;
    private EditText passwordEdit;
    private TextView statusText;
    /** Set while an attempt of this screen waits for its outcome. */
    private boolean connecting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.link_remote_control_activity);
        AppConfig.initScreenSize(this);
        HostConnection.getInstance().init(getApplicationContext());
        HostConnection.getInstance().addListener(this);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        connectionManager = ReconnectManager.getInstance();
        controller = ConnectionClient.getInstance(this);

        titleBar = findViewById(R.id.link_remote_control_title_bar);
        ipEdit = findViewById(R.id.link_remote_control_ip_edit);
        passwordEdit = findViewById(R.id.link_remote_control_password_edit);
        statusText = findViewById(R.id.link_remote_control_status_text);
        HostAddress host = HostConnection.getInstance().loadHost();
        if (host != null) {
            ipEdit.setText(host.ip);
            passwordEdit.setText(host.password);
        }
        findViewById(R.id.link_remote_control_connect_button).setOnClickListener(v -> connect());

        initViews();
        titleBar.addIconButton(R.drawable.link_title_scan, false, v -> startScanQrCode())
                .setId(R.id.link_title_scan_button);
        titleBar.addIconButton(R.drawable.link_title_settings, false, v -> openSettings())
                .setId(R.id.link_title_settings_button);
        startUpdateCheck();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HostConnection.getInstance().removeListener(this);
        cancelUpdateCheck();
    }

    private void connect() {
        connecting = true;
        statusText.setText(R.string.link_connect_connecting);
        HostConnection.getInstance().connect(ipEdit.getText().toString().trim(), passwordEdit.getText().toString());
    }

    @Override
    public void onConnected(String serial, String ip, String password, String name, String model) {
        if (!connecting) {
            return;
        }
        connecting = false;
        HostConnection.getInstance().saveHost(ip, password);
        SessionManager.getInstance().setConnected(true);
        connectionManager.startIdleTimer();
        statusText.setText(getString(R.string.link_connect_success, name));
        goHome();
    }

    @Override
    public void onConnectFailed() {
        showFailure(R.string.link_connect_failed);
    }

    @Override
    public void onBusy() {
        showFailure(R.string.link_connect_busy);
    }

    @Override
    public void onUnsupported() {
        showFailure(R.string.link_connect_unsupported);
    }

    @Override
    public void onUnknownStatus() {
        showFailure(R.string.link_connect_refused);
    }

    /** The host dropped this phone: stop watching the link, close it and return to this screen. */
    @Override
    public void onKicked() {
        SessionManager.getInstance().setConnected(false);
        connectionManager.disconnect();
        controller.release();
        EventBus.getDefault().postSticky(RetryState.onServerOffline);
        showMessage(R.string.link_connect_kicked);
    }

    private void showFailure(int messageRes) {
        if (connecting) {
            showMessage(messageRes);
        }
    }

    private void showMessage(int messageRes) {
        connecting = false;
        statusText.setText(messageRes);
        ToastHelper.show(this, messageRes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCAN && resultCode == RESULT_OK && data != null) {
            onScanResult(data.getStringExtra("result"));
        }
    }

    /**
     * The text a QR scan read: the PC's connect code, a JSON object
     * {"ip":"…","password":"…","ssid":"…"} (ssid, the PC's hotspot, optional). Fills the fields and
     * connects, joining that Wi-Fi first when the phone is not on it; a text naming no host is refused.
     */
    protected void onScanResult(String result) {
        JSONObject code;
        try {
            code = new JSONObject(result);
        } catch (JSONException e) {
            code = new JSONObject();
        }
        String ip = code.optString("ip");
        if (ip.isEmpty()) {
            showMessage(R.string.link_scan_no_host);
            return;
        }
        ipEdit.setText(ip);
        passwordEdit.setText(code.optString("password"));
        String ssid = code.optString("ssid");
        if (!ssid.isEmpty() && !ssid.equals(currentSsid())) {
            joinWifi(ssid, code.optString("password"));
        }
        connect();
    }

    /** Joins the Wi-Fi network a scan named, remembering the one the phone is on now. */
    protected void joinWifi(String ssid, String password) {
        wifiTarget = new WifiNetwork(ssid);
        String current = currentSsid();
        connectedInfo = current == null ? null : new WifiNetwork(current);
        retryCount = 0;
        connectWifi(password);
    }

    /** The SSID of the Wi-Fi network the phone is on, without quotes; null when unknown. */
    private String currentSsid() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info == null ? null : info.getSSID().replace("\"", "");
    }

    @SuppressWarnings("deprecation")
    protected void connectWifi(String password) {
        wifiPassword = password;
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + wifiTarget.getSsid() + "\"";
        if (TextUtils.isEmpty(password)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + password + "\"";
        }
        wifiManager.enableNetwork(wifiManager.addNetwork(config), true);
    }

    /** Tries joining wifiTarget once more. */
    protected void reconnect() {
        retryCount++;
        connectWifi(wifiPassword);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /** Shows where to get the PC program. */
    public void acquirePcInstaller() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.link_acquire_pc_installer_title)
                .setMessage(R.string.link_acquire_pc_installer_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    protected abstract void initViews();

    protected abstract void goHome();

    protected abstract void startUpdateCheck();

    protected abstract void cancelUpdateCheck();

    public abstract void startScanQrCode();

    protected abstract void openSettings();

    /** A Wi-Fi network by its SSID. */
    public static class WifiNetwork {
        public final String ssid;

        public WifiNetwork(String ssid) {
            this.ssid = ssid;
        }

        public String getSsid() {
            return ssid;
        }
    }
}
