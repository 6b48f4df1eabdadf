package com.evrebex.liblink.ui;

import android.view.View;

import com.evrebex.liblink.util.AppInfoUtil;
import com.evrebex.liblink.view.ToastHelper;

class QrClickListener implements View.OnClickListener {
    final AboutFragment fragment;

    QrClickListener(AboutFragment aboutFragment) {
        this.fragment = aboutFragment;
    }

    @Override
    public void onClick(View v) {
        ++fragment.tapCount;
        // The fifth tap before any reset fires shows the version code and starts counting again.
        if (fragment.tapCount == 5) {
            String versionCode = String.valueOf(AppInfoUtil.getVersionCode(fragment.getActivity()));
            ToastHelper.show(fragment.getActivity(), versionCode);
            fragment.tapCount = 0;
        } else {
            // Each earlier tap replaces the pending reset, so a gap of more than tapTimeout ms drops
            // the count to 0.
            fragment.handler.removeMessages(fragment.resetMessageId);
            fragment.handler.sendEmptyMessageDelayed(fragment.resetMessageId, fragment.tapTimeout);
        }
    }
}
