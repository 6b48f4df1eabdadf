package com.evrebex.liblink.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrebex.liblink.R;
import com.evrebex.liblink.util.AppInfoUtil;

@SuppressLint({"NewApi", "ValidFragment"})
public class AboutFragment extends BaseFragment {

    Context context;

    View view;

    // Counts QR taps: QrClickListener shows the version code at 5 and AboutHandler resets the
    // count to 0.
    int tapCount;
    // The delay after which QrClickListener's pending reset runs.
    final int tapTimeout = 1000;
    // The what value of the delayed reset that QrClickListener posts and AboutHandler handles.
    final int resetMessageId = 0x123;
    Handler handler = new AboutHandler(this);

    public AboutFragment() {

    }

    // updateAboutInfo reads the version through the fragment's activity, which a fragment that
    // the system recreates with the no-argument constructor also has.
    public AboutFragment(Context context) {
        this.context = context;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.link_about, null);
        updateAboutInfo();
        return view;
    }

    private void updateAboutInfo() {
        TextView textView = (TextView) view.findViewById(R.id.link_about_info);
        String versionName = AppInfoUtil.getVersionName(getActivity());
        textView.setText(getString(R.string.app_name) + " " + versionName);

        View qrCode = view.findViewById(R.id.link_about_qr_image_view);
        qrCode.setOnClickListener(new QrClickListener(this));
    }



}
