package com.evrebex.liblink.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.evrebex.liblink.R;

public class ScreenMirroringService extends Service {

    private static ScreenMirroringService instance;

    private MediaProjectionManager projectionManager;

    public static ScreenMirroringService getInstance() {
        if (instance == null) {
            synchronized (ScreenMirroringService.class) {
                try {
                    while (instance == null) {
                        ScreenMirroringService.class.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return instance;
    }

    public MediaProjectionManager getProjectionManager() {
        return projectionManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        projectionManager =
                (MediaProjectionManager) getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Screen capture runs only while a foreground service of type mediaProjection is up.
        Notification.Builder builder = new Notification.Builder(this).setSmallIcon(R.drawable.link_app_icon)
                .setContentTitle(getString(R.string.link_mirroring_running));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "mirroring", getString(R.string.link_mirroring_channel), NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId("mirroring");
        }
        startForeground(1, builder.build());

        instance = this;

        synchronized (ScreenMirroringService.class) {
            ScreenMirroringService.class.notifyAll();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
