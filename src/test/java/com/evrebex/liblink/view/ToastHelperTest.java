/*
 * Checks that ToastHelper.show ends in a toast with the given text. The test polls at most 100
 * rounds of 20 ms, about 2 s, and idles the main looper each round so tasks posted to it run.
 */
package com.evrebex.liblink.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastHelperTest {

    @Test
    public void showPutsTheTextInAToast() throws Exception {
        ToastHelper.show(RuntimeEnvironment.getApplication(), "hello from helper");
        // Toaster posts from a thread of its own; wait for it to reach the main looper.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("hello from helper", ShadowToast.getTextOfLatestToast());
    }
}
