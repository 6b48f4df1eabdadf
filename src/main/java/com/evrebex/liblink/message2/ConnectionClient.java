/*
 * Connects this phone to the PC host and reports the host's answer. sendConnect builds an act-1
 * JSON request, opens the shared MessageChannel to the host's ip and sends the request on it. The
 * single instance, registered as a frame listener when created, picks act-1 text frames out of the
 * incoming traffic and posts them to the main thread, where every registered listener gets the
 * status with serial, ip, name and model.
 */
package com.evrebex.liblink.message2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.evrebex.liblink.callback.LinkStatusListener;
import com.evrebex.liblink.channel.MessageChannel;
import com.evrebex.liblink.model.UserInfo;
import com.evrebex.liblink.util.AppLog;
import com.evrebex.liblink.util.PrefsUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends the connect request (act 1) over {@link MessageChannel} and hands the host's answers to its
 * {@link LinkStatusListener}s on the main thread.
 */
public class ConnectionClient implements MessageChannel.FrameListener {

    private static ConnectionClient instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write so the main-thread loop iterates a stable snapshot even if a listener is added
     * meanwhile; addIfAbsent keeps duplicates out.
     */
    private final CopyOnWriteArrayList<LinkStatusListener> listeners = new CopyOnWriteArrayList<>();

    private ConnectionClient() {
        // Registered once here, since the constructor runs only for the single instance.
        MessageChannel.getInstance().addFrameListener(this);
    }

    public static synchronized ConnectionClient getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionClient();
        }
        return instance;
    }

    public void addListener(LinkStatusListener listener) {
        listeners.addIfAbsent(listener);
    }

    /** Opens a fresh link to the host at ip and sends this phone's connect request on it. */
    public void sendConnect(String id, String password, String name, String ip, String serial, String model) {
        JSONObject request = new JSONObject();
        try {
            request.put("act", 1).put("id", id).put("password", password).put("name", name)
                    .put("serial", serial).put("model", model);
        } catch (JSONException e) {
            AppLog.log("ConnectionClient", "request: " + e);
        }
        MessageChannel channel = MessageChannel.getInstance();
        // The channel is opened to ip before the send, so the request goes to that host.
        channel.open(ip);
        channel.send(request.toString(), true);
    }

    /** Closes the link to the host. */
    public void release() {
        MessageChannel.getInstance().close();
    }

    public void saveUserInfo(UserInfo userInfo) {
        SharedPreferences.Editor editor = PrefsUtil.edit();
        editor.putString("userClientID", userInfo.clientID);
        editor.putString("userPassword", userInfo.password);
        editor.putString("userRoomNumber", userInfo.roomNumber);
        editor.putString("userToken", userInfo.token);
        PrefsUtil.save(editor);
    }

    @Override
    public void onText(final JSONObject message) {
        // optInt gives 0 when act is missing, so such frames are ignored like those of any other
        // act.
        if (message.optInt("act") != 1) {
            return;
        }
        mainHandler.post(() -> {
            for (LinkStatusListener listener : listeners) {
                // Missing fields arrive as optString's default rather than null.
                listener.onStatusChanged(message.optString("status"), message.optString("serial"),
                        message.optString("ip"), message.optString("name"), message.optString("model"));
            }
        });
    }

    @Override
    public void onBinary(byte[] payload) {
    }
}
