/*
 * Starts the mirroring service, then asks the user for screen-capture consent, using an intent
 * built on a background thread and launched back on the UI thread. The consent result becomes a
 * MediaProjection, which is handed to MirroringManager together with the display metrics; the
 * status text then says mirroring runs. A refusal only shows the denied status. The stop button
 * ends mirroring and closes the screen.
 */
package com.evrebex.liblink.activities;

import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evrebex.liblink.R;
import com.evrebex.liblink.mirroring.MirroringManager;
import com.evrebex.liblink.services.ScreenMirroringService;

/**
 * Mirrors the phone's screen to the PC: starts {@link ScreenMirroringService}, asks the user for
 * screen capture through its projection manager, then lets {@link MirroringManager} send frames.
 */
public class ScreenMirroringActivity extends ActivityBase implements View.OnClickListener {

    /**
     * Tags the consent request so onActivityResult can ignore the results of any other request.
     */
    private static final int REQUEST_CAPTURE = 1;

    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.link_screen_mirroring);
        statusView = findViewById(R.id.link_mirroring_status);
        findViewById(R.id.link_mirroring_stop_button).setOnClickListener(this);
        startService(new Intent(this, ScreenMirroringService.class));
        // getInstance() waits until the service is created, which happens on this (main) thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Intent request =
                        ScreenMirroringService.getInstance().getProjectionManager().createScreenCaptureIntent();
                // startActivityForResult is called on the UI thread, so the intent built on the
                // worker thread is posted back here.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivityForResult(request, REQUEST_CAPTURE);
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        // A cancelled consent gives no projection without asking the manager, and a null from
        // getMediaProjection is treated the same way below.
        MediaProjection projection = resultCode == RESULT_OK
                ? ScreenMirroringService.getInstance().getProjectionManager().getMediaProjection(resultCode, data)
                : null;
        if (projection == null) {
            statusView.setText(R.string.link_mirroring_denied);
            return;
        }
        MirroringManager.getInstance().start(projection, getResources().getDisplayMetrics());
        statusView.setText(R.string.link_mirroring_running);
    }

    @Override
    public void onClick(View view) {
        MirroringManager.getInstance().stopMirroring();
        finish();
    }
}
