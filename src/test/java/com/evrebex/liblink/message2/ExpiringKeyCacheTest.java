/*
 * Checks the singleton key cache's put, contains and remove. getTimestamp gives 0 while the static
 * low-server-version flag is false, and a real time once the flag is set. tearDown clears the
 * flag, because a static value set here would stay set for later tests in the same JVM.
 */
package com.evrebex.liblink.message2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrebex.liblink.RemoteControlBaseApplication;

import org.junit.After;
import org.junit.Test;

public class ExpiringKeyCacheTest {

    @After
    public void tearDown() {
        RemoteControlBaseApplication.sIsLowServerVersion = false;
    }

    @Test
    public void putContainsRemoveAndTimestampOnlyForLowServerVersion() {
        ExpiringKeyCache cache = ExpiringKeyCache.getInstance();
        long before = System.currentTimeMillis();
        cache.put("host-a");
        assertTrue(cache.contains("host-a"));
        // The key is present, yet the flag is still false, so 0 is expected.
        assertEquals(0L, (long) cache.getTimestamp("host-a"));

        RemoteControlBaseApplication.sIsLowServerVersion = true;
        long stored = cache.getTimestamp("host-a");
        // The timestamp must lie between the time taken just before put and now.
        assertTrue(stored >= before && stored <= System.currentTimeMillis());
        assertEquals(0L, (long) cache.getTimestamp("unknown"));

        cache.remove("host-a");
        assertFalse(cache.contains("host-a"));
    }
}
