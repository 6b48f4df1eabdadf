/*
 * Checks that LimitLengthEditText cuts text past its limit, reports lengths and signals the
 * overflow.
 */
package com.evrebex.liblink.widget;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LimitLengthEditTextTest {

    @Test
    public void typingPastTheLimitIsCutAndHeard() {
        LimitLengthEditText editText = new LimitLengthEditText(RuntimeEnvironment.getApplication());
        final List<Integer> lengths = new ArrayList<>();
        // A one-element array lets the anonymous listener count, since captured locals must be
        // effectively final.
        final int[] overLimit = {0};
        editText.setLengthLimit(5);
        editText.setOnTextLengthChange(new LimitLengthEditText.TextLengthListener() {
            @Override
            public void onTextLengthChanged(int len) {
                lengths.add(len);
            }
        });
        editText.setOverLengthLimit(new LimitLengthEditText.OverLimitListener() {
            @Override
            public void onOverLimit() {
                overLimit[0]++;
            }
        });

        editText.getText().append("abc");
        // With a limit of 5, "abc" fits and "xyz" keeps only "xy". Only this one append overflows,
        // so the listener fires once, and lengths run from 3 to 5.
        editText.getText().append("xyz");

        assertEquals("abcxy", editText.getText().toString());
        assertEquals(1, overLimit[0]);
        assertEquals(3, (int) lengths.get(0));
        assertEquals(5, (int) lengths.get(lengths.size() - 1));

        // A limit lowered below the text still lets the user delete.
        editText.setLengthLimit(3);
        // The text is still "abcxy", 5 characters, above the new limit of 3; deleting index 4 must
        // still work and leave "abcx".
        editText.getText().delete(4, 5);
        assertEquals("abcx", editText.getText().toString());
        // An insert taken from the middle of its source is cut from there.
        editText.setLengthLimit(6);
        // Chars 2 to 5 of the source are "2345". With 4 characters present and a limit of 6, only
        // 2 fit, so "23" is kept.
        editText.getText().append("0123456789", 2, 6);
        assertEquals("abcx23", editText.getText().toString());
    }
}
