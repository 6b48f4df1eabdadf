package com.evrebex.link.activities;

import com.renvivex.qrscanlib.capture.BaseCaptureActivity;

/**
 * The app's scan screen: scans the PC's QR code and returns its text under "result" with
 * RESULT_OK.
 */
public class CaptureActivity extends BaseCaptureActivity {
}
