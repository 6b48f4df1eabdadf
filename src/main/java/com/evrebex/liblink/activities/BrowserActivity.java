/*
 * launchIntent drives the page: onCreate and onNewIntent both store the intent, let the subclass
 * read it in handleIntent, and then call loadPage. A long press on an image downloads it on a
 * worker thread and reads a QR code from its pixels with ZXing. Back on the UI thread, it notifies
 * the subclass and loads the decoded text as a URL. Back and the close button both end in onClose,
 * which subclasses may override.
 */
package com.evrebex.liblink.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.evrebex.liblink.R;
import com.evrebex.liblink.util.AppLog;
import com.evrebex.liblink.view.LinkWebView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;
import java.net.URL;

/**
 * Shows the page of {@code WEB_LOAD_URL} under the title {@code WEB_LOAD_TITLE} (a text or a
 * string resource). A long press on an image with a QR code opens what the code holds.
 */
public class BrowserActivity extends ActivityBase {

    private static final String TAG = "BrowserActivity";

    /**
     * Kept the same as getIntent; onNewIntent replaces it before handleIntent and loadPage run.
     */
    protected Intent launchIntent;
    protected LinkWebView webView;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.link_browser);
        titleView = findViewById(R.id.link_browser_title);
        webView = findViewById(R.id.link_browser_webview);
        webView.setOnLongClickListener(v -> recognizeQrCode());
        findViewById(R.id.link_browser_close).setOnClickListener(v -> onClose());
        launchIntent = getIntent();
        handleIntent();
        loadPage();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent as well.
        setIntent(intent);
        launchIntent = intent;
        handleIntent();
        loadPage();
    }

    /** Reads the extras a subclass needs from {@link #launchIntent}. */
    protected void handleIntent() {
    }

    /** Called when a QR code in the page was recognized. */
    protected void onRecognizeQrCode() {
    }

    /** Called on Back and by the close button. */
    protected void onClose() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through onClose rather than finish, so one override changes both Back and the
        // close button.
        onClose();
    }

    private void loadPage() {
        // The title may be stored as a string resource id or as text; an Integer is resolved with
        // getText, anything else is cast to CharSequence, and a missing extra leaves the title
        // empty.
        Object title = launchIntent.getExtras() == null ? null : launchIntent.getExtras().get("WEB_LOAD_TITLE");
        titleView.setText(title instanceof Integer ? getText((Integer) title) : (CharSequence) title);
        webView.loadUrl(launchIntent.getStringExtra("WEB_LOAD_URL"));
    }

    private boolean recognizeQrCode() {
        WebView.HitTestResult hit = webView.getHitTestResult();
        // Returning false when the press is not on an image leaves the long press to the web view.
        if (hit == null || hit.getType() != WebView.HitTestResult.IMAGE_TYPE) {
            return false;
        }
        final String src = hit.getExtra();
        // The download and decoding happen off the UI thread because they do network and bitmap
        // work.
        new Thread(() -> {
            try (InputStream in = new URL(src).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                // Pixels are turned into luminance and binarized before the QR reader runs; a
                // failed download, an image that cannot be decoded or the lack of a code all throw
                // and end in the log below.
                final String text = new QRCodeReader().decode(new BinaryBitmap(
                        new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
                // The web view may only be used on the UI thread, so the result is handed over
                // there.
                runOnUiThread(() -> {
                    onRecognizeQrCode();
                    webView.loadUrl(text);
                });
            } catch (Exception e) {
                AppLog.log(TAG, "no QR code read: " + e);
            }
        }).start();
        // Returns true to consume the long press, even though the result arrives later.
        return true;
    }
}
