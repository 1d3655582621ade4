/*
 * Holds the camera only between onResume and onPause. Preview needs both an open camera and a live
 * surface, and it can start from either side: onResume calls startPreview when hasSurface is
 * already set, and surfaceCreated calls it when camera is already set. Each preview frame goes to
 * onPreviewFrame, which tries to decode it. The first success unhooks the frame callback, gives
 * the optional beep and vibration, and finishes. Autofocus runs as a loop: focusTask asks for
 * focus, and onAutoFocus posts focusTask again after the interval.
 */
package net.garrario.android.pricesearch.scanner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

import net.garrario.android.pricesearch.CameraFeatures;
import net.garrario.android.pricesearch.R;

/**
 * Barcode scanner. Decodes camera preview frames until one holds a code, then returns its text as
 * "query". Where the device wants it, it first asks for the camera, and a refusal closes it.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback,
		Camera.AutoFocusCallback {
	private final MultiFormatReader reader = new MultiFormatReader();
	private final Handler handler = new Handler();
	/**
	 * A posted run that comes after onPause has set camera to null does nothing.
	 */
	private final Runnable focusTask = new Runnable() {
		@Override
		public void run() {
			if (camera != null) camera.autoFocus(CaptureActivity.this);
		}
	};
	private SharedPreferences prefs;
	private SurfaceHolder holder;
	/**
	 * Set and cleared by the surface callbacks, so onResume knows whether it can start the preview
	 * at once.
	 */
	private boolean hasSurface = false;
	private Camera camera;
	private Camera.Size previewSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		holder = ((SurfaceView) findViewById(R.id.preview)).getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Before API 23 the permission comes with installation, so the check only runs on newer
		// systems.
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// The answer comes before the next onResume, which then opens the camera.
			if (!isFinishing()) requestPermissions(new String[] { Manifest.permission.CAMERA }, 0);
			return;
		}
		try {
			// Camera.open throws when the camera cannot be reached and returns null when there is
			// no back-facing camera; either case finishes the screen.
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			finish();
			return;
		}
		// The torch is only set when the preference asks for it and the device reports a flash.
		if (prefs.getBoolean("pref_flashlight", false) && new CameraFeatures(getPackageManager()).hasFlash()) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			camera.setParameters(parameters);
		}
		// Read once per opening; onPreviewFrame uses it to size every frame.
		previewSize = camera.getParameters().getPreviewSize();
		camera.setPreviewCallback(this);
		if (hasSurface) startPreview();
	}

	@Override
	protected void onPause() {
		// Pending focus runs are dropped before release, so the loop does not outlive the camera.
		handler.removeCallbacks(focusTask);
		if (camera != null) {
			// The frame callback is cleared before stopping and releasing, so no frame is
			// delivered for a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result array, as when the request is cut short, counts as a refusal.
		if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) finish();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			// If the surface cannot be attached, preview and focus are not started.
			return;
		}
		camera.startPreview();
		// Calling run directly starts the focus loop now; later rounds come from onAutoFocus.
		if (new CameraFeatures(getPackageManager()).hasAutofocus()) focusTask.run();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null) startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/**
	 * Focuses again after the chosen interval, 1500 ms when unset.
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// The interval is kept as a string preference; the default "1500" parses to 1500 ms.
		long interval = Long.parseLong(prefs.getString("pref_camera_auto_focus_intervals", "1500"));
		handler.postDelayed(focusTask, interval);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The first width * height bytes of an NV21 frame are its luminance.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
				0, 0, previewSize.width, previewSize.height, false);
		Result result;
		try {
			// The reader keeps state between calls, and the finally block resets it after every
			// frame, whether decoding succeeded or threw.
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// No readable code in this frame; the next frame is tried.
			return;
		} finally {
			reader.reset();
		}
		found(result.getText());
	}

	private void found(String text) {
		// Unhooked first so that later frames cannot call found again before the activity has
		// finished.
		camera.setPreviewCallback(null);
		if (prefs.getBoolean("pref_play_beep", true)) {
			new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP, 150);
		}
		if (prefs.getBoolean("pref_vibrate", false)) {
			((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
		}
		setResult(RESULT_OK, new Intent().putExtra("query", text));
		finish();
	}
}
