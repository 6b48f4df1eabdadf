/*
 * Checks that CrashHandler writes a crash report to external storage and that its comparator
 * orders crash times. The handler tries to end the process, so a temporary SecurityManager turns
 * that exit into NoExit. The exception is caught and the previous manager restored before the
 * report folder is read.
 */
package com.renvivex.commons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    /** Turns the handler's System.exit into an exception, so the test's process lives on. */
    static class NoExit extends SecurityException {
    }

    @Test
    @SuppressWarnings("removal")
    public void uncaughtExceptionWritesAReport() throws Exception {
        // External storage is mounted so the report can go there; the test then looks for it under
        // .crash.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CrashHandler handler = new CrashHandler.Builder(RuntimeEnvironment.getApplication())
                .setAppName("linktest").build();
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check passes, so only the exit is stopped.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new NoExit();
            }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom in test"));
        } catch (NoExit expected) {
            // the handler tried to end the process
        } finally {
            System.setSecurityManager(previous);
        }

        File dir = new File(Environment.getExternalStorageDirectory(), ".crash");
        // Report names start with the app name set on the builder, followed by -crash-.
        File[] reports = dir.listFiles((d, name) -> name.startsWith("linktest-crash-"));
        assertNotNull(reports);
        assertEquals(1, reports.length);
        String text = new String(Files.readAllBytes(reports[0].toPath()));
        assertTrue(text.contains("boom in test"));
        // The report holds both the message and a stack frame of this test method, where the
        // exception was made.
        assertTrue(text.contains("CrashHandlerTest.uncaughtExceptionWritesAReport"));

        List<Long> times = Arrays.asList(1000L, 3000L, 2000L);
        // The comparator puts larger times first: 1000, 3000, 2000 becomes 3000, 2000, 1000.
        times.sort(new CrashTimeComparator(handler));
        assertEquals(Arrays.asList(3000L, 2000L, 1000L), times);
    }
}
