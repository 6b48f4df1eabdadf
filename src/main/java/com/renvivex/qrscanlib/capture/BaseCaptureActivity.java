/*
 * Drives a camera barcode scan from the permission request to the returned result. onCreate fixes
 * orientation and fullscreen, asks for camera permission and initialises the shared CameraManager
 * with the display rotation. The camera itself opens in initCamera, reached from surfaceCreated,
 * from onResume when the surface survived a pause, or from a granted permission result, and it
 * proceeds only once permission is held. initCamera creates the CaptureHandler, which decoding
 * code reaches through the CaptureCallback methods; a decode arrives at handleDecode, which beeps,
 * vibrates and returns the text. onPause stops the handler and closes the driver, and onDestroy
 * releases the camera, timer and beep player.
 */
package com.renvivex.qrscanlib.capture;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.LayoutRes;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.renvivex.Zxing.camera.CameraManager;
import com.renvivex.Zxing.decoding.CaptureHandler;
import com.renvivex.Zxing.decoding.InactivityTimer;
import com.renvivex.Zxing.view.ViewfinderView;
import com.renvivex.qrscanlib.DisplayHelper;
import com.renvivex.qrscanlib.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * This activity opens the camera and scans for barcodes. It draws a viewfinder
 * to help the user place the barcode correctly and returns the scanned text as
 * the activity result.
 *
 */
public abstract class BaseCaptureActivity extends Activity implements
		SurfaceHolder.Callback, CaptureCallback {

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final MediaPlayer.OnCompletionListener beepCompletionListener = new BeepListener(this);

	/**
	 * Created in initCamera and discarded in onPause, so getHandler returns null while the camera
	 * is closed.
	 */
	private CaptureHandler captureHandler;
	private ViewfinderView viewfinderView;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; onResume and the permission callback
	 * read it to decide whether initCamera can run now.
	 */
	private boolean hasSurface;
	/**
	 * Both this and characterSet are reset to null on each resume and passed unchanged to
	 * CaptureHandler.
	 */
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;

	private MediaPlayer beepPlayer;
	private boolean playBeep;
	private boolean vibrate;

	protected final int scanMode = 1;

	/**
	 * Left and right volume for the beep, on MediaPlayer's scale of 0 to 1.
	 */
	private final float beepVolume = 0.10f;
	private final long vibrateDuration = 200L;

	public BaseCaptureActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Before Jelly Bean, landscape is forced; later versions use getScreenOrientation, which
		// subclasses can override.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(getScreenOrientation());
		}
		// The window draws no background of its own behind the layout.
		getWindow().setBackgroundDrawable(null);

		DisplayHelper.initDisplayMetrics(BaseCaptureActivity.this);

		setContentView(getLayoutId());
		// 全屏

		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			// A forced landscape orientation always gets FLAG_FULLSCREEN; otherwise setFullScreen
			// is chosen by the current configuration.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			final Configuration configuration = getResources().getConfiguration();
			boolean fullscreen = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
			setFullScreen(fullscreen);
		}

		// The request is asynchronous: the camera opens once the user allows it, and a denial
		// shows "Permission Denied" and finishes (onRequestPermissionsResult).
		requestCameraPermission();

		// CameraManager 只初始化一个
		int rotation = getWindowManager().getDefaultDisplay().getRotation();

		// Uses the application context, and the rotation is one of the Surface.ROTATION_
		// constants.
		CameraManager.init(getApplication(), rotation);

		// Must follow setContentView, since the view is found by id in the inflated layout.
		viewfinderView = createViewfinderView();
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
	}

	@LayoutRes
	protected int getLayoutId() {
		return R.layout.camera;
	}

	/**
	 * From API 18, FULL_USER follows the user's rotation lock; earlier versions use FULL_SENSOR.
	 */
	protected int getScreenOrientation() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
		} else {
			return ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
		}
	}

	/**
	 * Returns null when the layout has no view with this id.
	 */
	public ViewfinderView createViewfinderView() {
		return (ViewfinderView) findViewById(R.id.viewfinder_view);
	}

	/**
	 * Goes by the code, not the name: true clears FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS, and
	 * false sets both, so portrait keeps the status bar.
	 */
	private void setFullScreen(boolean fullscreen) {
		if (fullscreen) {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			WindowManager.LayoutParams attr = getWindow().getAttributes();
			attr.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attr);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}

	/**
	 * 申请摄像头权限
	 */
	private void requestCameraPermission() {
		// Before Android M, permissions are granted at install, so nothing is requested. Request
		// code 1 is not checked in onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
			List<String> permissions = new ArrayList<String>();
			if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.CAMERA);
			}
			if (!permissions.isEmpty()) {
				requestPermissions(permissions.toArray(new String[permissions.size()]), 1);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder surfaceHolder = getPreviewView().getHolder();
		// A RuntimeException from CameraManager is treated as a permission denial; returning skips
		// the rest of onResume.
		try {
			if (CameraManager.get() != null) {
				CameraManager.get()
						.setDisplayRotation(getWindowManager().getDefaultDisplay()
								.getRotation());
			}
		} catch (RuntimeException e) {
			Toast.makeText(this, "Permission Denied", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		// The reset comes after initCamera, but both values are already null at that point, so the
		// handler sees the same values.
		decodeFormats = null;
		characterSet = null;

		// Beeping is allowed only in normal ringer mode; silent or vibrate mode suppresses it,
		// while vibration stays on in every mode.
		playBeep = true;
		AudioManager audioService = (AudioManager) getApplicationContext()
				.getSystemService(AUDIO_SERVICE);
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		// Creates the player once; it survives pauses until onDestroy, and a failed setup is
		// retried on the next resume.
		initBeep();
		vibrate = true;
	}

	protected SurfaceView getPreviewView() {
		return (SurfaceView) findViewById(R.id.preview_view);
	}

	/**
	 * Runs only for changes the manifest declares as handled; it refreshes fullscreen, camera
	 * rotation and the cached metrics.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setFullScreen(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);

		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		try {
			if (CameraManager.get() != null) {
				CameraManager.get().setDisplayRotation(rotation);
			}
		} catch (RuntimeException e) {
			Toast.makeText(this, "Permission Denied", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
        DisplayHelper.initDisplayMetrics(BaseCaptureActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (captureHandler != null) {
			// Nulling the field lets initCamera build a fresh handler after the next resume.
			captureHandler.quit();
			captureHandler = null;
		}
		if (CameraManager.get() != null) {
			CameraManager.get().closeDriver();
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked. An empty array, as when the request is interrupted,
		// goes to the else branch, where initCamera's own permission check stops it.
		if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(this, "Permission Denied", Toast.LENGTH_LONG).show();
			finish();
		} else if (hasSurface) {
			initCamera(getPreviewView().getHolder());
		}
	}

	@Override
	protected void onDestroy() {
		// The timer, camera and beep player are released before super.onDestroy.
		inactivityTimer.shutdown();
		if (CameraManager.get() != null) {
			CameraManager.get().release();
		}
		if (beepPlayer != null) {
			beepPlayer.release();
			beepPlayer = null;
		}
		super.onDestroy();
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		// Waits for the user's answer to the camera permission request.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		try {
			if (CameraManager.get() != null) {
				CameraManager.get().openDriver(surfaceHolder);
			}
		} catch (IOException ioe) {
			// An IOException from opening the driver leaves no handler, so scanning does not
			// start, and no message is shown.
			return;
		} catch (RuntimeException e) {
			Toast.makeText(this, "Permission Denied", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// The null check keeps repeated calls, such as a resume after a pause, from creating a
		// second handler while one exists.
		if (captureHandler == null) {
			captureHandler = new CaptureHandler(this, decodeFormats,
					characterSet);
		}
	}

	/**
	 * Size changes are ignored; the camera is configured only when it opens.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
							   int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard keeps a repeated surfaceCreated from opening the camera twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Does not close the camera; that happens in onPause.
		hasSurface = false;
	}

	@Override
	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	@Override
	public Handler getHandler() {
		return captureHandler;
	}

	@Override
	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	/**
	 * The text goes under the extra key result with RESULT_OK, and the activity finishes.
	 */
	protected void returnResult(String result) {
		Intent resultIntent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("result", result);
		resultIntent.putExtras(bundle);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	public void handleDecode(Result rawResult, Bitmap barcode) {
		// Reports activity to the inactivity timer before any feedback.
		inactivityTimer.onActivity();
		playBeepAndVibrate();
		String resultString = rawResult.getText();
		// Empty text shows Scan failed and leaves the activity open with no result set.
		if (resultString.equals("")) {
			Toast.makeText(this, "Scan failed", Toast.LENGTH_LONG).show();
		} else {
			returnResult(resultString);
		}
	}

	private void initBeep() {
		if (playBeep && beepPlayer == null) {
			// Routing the beep through STREAM_MUSIC lets the volume keys control that stream while
			// this activity is in front.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			beepPlayer = new MediaPlayer();
			beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			beepPlayer.setOnCompletionListener(beepCompletionListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				beepPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				beepPlayer.setVolume(beepVolume, beepVolume);
				beepPlayer.prepare();
			} catch (IOException e) {
				// Leaving beepPlayer null makes playBeepAndVibrate skip the sound.
				beepPlayer = null;
			}
		}
	}

	private void playBeepAndVibrate() {
		if (playBeep && beepPlayer != null) {
			beepPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getApplicationContext()
					.getSystemService(VIBRATOR_SERVICE);
			// Vibrates for vibrateDuration, 200 ms.
			vibrator.vibrate(vibrateDuration);
		}
	}

}
