package com.evrebex.liblink.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrebex.liblink.channel.MessageChannel;
import com.evrebex.liblink.message2.ConnectionClient;
import com.evrebex.liblink.util.Constants;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

import host.StubHost;

/** A stub host on a free port with the app's link connected to it. */
final class HostLink {

    final StubHost host;

    HostLink(File storeDir) throws Exception {
        host = new StubHost("1234", storeDir);
        Constants.HOST_PORT = host.start(0);
        ConnectionClient.getInstance(RuntimeEnvironment.getApplication())
                .sendConnect("id", "1234", "phone", "127.0.0.1", "serial", "model");
        await(host::isClientConnected);
    }

    /** Polls the condition, running the main looper between polls, for up to 5 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 250 && !met; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    void close() {
        MessageChannel.getInstance().close();
        host.stop();
    }
}
