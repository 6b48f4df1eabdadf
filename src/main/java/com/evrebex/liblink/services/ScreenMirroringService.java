/*
 * A long-running service that exposes the system media projection manager through a static
 * instance; getInstance blocks its callers until the service has been created.
 */
package com.evrebex.liblink.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class ScreenMirroringService extends Service {

    private static ScreenMirroringService instance;

    private MediaProjectionManager projectionManager;

    /**
     * Waits on the class lock until onCreate stores the instance; if the wait is interrupted, it
     * returns the current value, which can still be null.
     */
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

        // The instance is stored before notifyAll, so woken callers find it set.
        instance = this;

        synchronized (ScreenMirroringService.class) {
            ScreenMirroringService.class.notifyAll();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
