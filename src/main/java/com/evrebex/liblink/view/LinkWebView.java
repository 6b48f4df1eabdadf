/*
 * Installs a WebViewClient that records the page state in loadingStatus, updated from the client's
 * start, finish and error callbacks and from loadUrl.
 */
package com.evrebex.liblink.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView that tracks its page: {@link #getLoadingStatus()} is 1 while loading, 2 once loaded and
 * 3 when the page failed (0 before anything loads).
 */
public class LinkWebView extends WebView {

    public static final int STATUS_LOADING = 1;
    public static final int STATUS_LOADED = 2;
    public static final int STATUS_FAILED = 3;

    private int loadingStatus;

    public LinkWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A later setWebViewClient call by a caller replaces this client, after which the status
        // is updated only by loadUrl.
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingStatus = STATUS_LOADING;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished also fires after an error, so this check keeps a failed page at 3
                // instead of reporting it as loaded.
                if (loadingStatus != STATUS_FAILED) {
                    loadingStatus = STATUS_LOADED;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The failed state lasts until the next onPageStarted or loadUrl sets it back to
                // loading.
                loadingStatus = STATUS_FAILED;
            }
        });
    }

    @Override
    public void loadUrl(String url) {
        // Set before the load starts, so a status read right after loadUrl already shows loading
        // rather than the previous page's state.
        loadingStatus = STATUS_LOADING;
        super.loadUrl(url);
    }

    public int getLoadingStatus() {
        return loadingStatus;
    }
}
