/*
 * Lets decoding code reach the host activity's viewfinder and handler and deliver results; finish,
 * setResult and startActivity match Activity's own methods, so an Activity already implements
 * them.
 */
package com.renvivex.qrscanlib.capture;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;
import com.renvivex.Zxing.view.ViewfinderView;

public interface CaptureCallback {

	ViewfinderView getViewfinderView();

	Handler getHandler();

	void drawViewfinder();

	void handleDecode(Result rawResult, Bitmap barcode);


	void finish();

	void setResult(int resultOk, Intent intent);

	void startActivity(Intent intent);
}
