package com.evrebex.liblink.activities;

import android.os.Bundle;

import com.evrebex.liblink.util.PrefsUtil;

/**
 * Startup screen: shows its layout and runs its start-up work.
 */
public abstract class BaseStartupActivity extends ActivityBase {

    /** The "version_code" saved by an earlier run, 0 on the first. */
    public int savedVersionCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedVersionCode = PrefsUtil.getInt("version_code", 0);
        setupContentView();
        startInitTask();
    }

    protected abstract void setupContentView();

    public abstract void startInitTask();
}
