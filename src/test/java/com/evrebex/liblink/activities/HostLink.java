package com.evrebex.liblink.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrebex.liblink.message2.ConnectionClient;
import com.evrebex.liblink.util.Constants;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import host.StubHost;

/** Starts the stub host on a free port and connects the app's link to it. */
final class HostLink {

    static StubHost connect() throws Exception {
        return connect(Files.createTempDirectory("host").toFile());
    }

    /** As {@link #connect()}, the host storing what it receives in store. */
    static StubHost connect(File store) throws Exception {
        StubHost host = new StubHost("1234", store);
        Constants.HOST_PORT = host.start(0);
        ConnectionClient.getInstance(RuntimeEnvironment.getApplication())
                .sendConnect("id", "1234", "phone", "127.0.0.1", "serial", "model");
        assertTrue(StubHost.waitFor(host::isClientConnected, 5000));
        return host;
    }

    /** Polls up to 5 s, running the main looper between polls. */
    static boolean waitFor(BooleanSupplier condition) {
        return StubHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return condition.getAsBoolean();
        }, 5000);
    }
}
