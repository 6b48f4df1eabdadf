package com.evrebex.link;

import android.app.Application;

/**
 * The manifest's application: starts {@link RemoteControlApplication} on this process.
 */
public class LinkApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        new RemoteControlApplication(this, 0, true, 0L, 0L, null, null, null, null).onCreate();
    }
}
