/*
 * Drives the barcode scanner end to end under Robolectric. A click on the search page's scan
 * control starts CaptureActivity for a result, and the test feeds the scanner's camera a drawn
 * preview frame through the shadow camera's preview callback. It then hands the scanner's result
 * back to the search page by hand. openScanner must run after launch() and before camera() or
 * frame(), since both read the scanner it builds. Preferences stored before launch() decide beep,
 * vibration, torch and focus interval.
 */
package net.garrario.android.pricesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.time.Duration;
import java.util.Arrays;

import net.garrario.android.history.HistoryStore;
import net.garrario.android.pricesearch.scanner.CaptureActivity;
import net.garrario.android.sites.RakutenIchibaSite;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

public class ScannerTest extends AppTest {
	/**
	 * The result request the search page sent; its intent starts the scanner and is passed back
	 * with the scanner's result.
	 */
	private IntentForResult sent;
	/**
	 * Controller of the scanner built by openScanner, kept so tests can pause and resume it.
	 */
	private ActivityController<CaptureActivity> scanner;

	/** Opens the scanner from the search page, the user having granted these permissions. */
	private CaptureActivity openScanner(String... granted) {
		// Permissions are granted before the click, so the scanner finds them already held; with
		// none granted it asks instead, as the refusal test shows.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
		activity.findViewById(R.id.rllScan).performClick();
		sent = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(101, sent.requestCode);
		// After setup() the camera is already open when permission is held, and still null when it
		// is not.
		scanner = Robolectric.buildActivity(CaptureActivity.class, sent.intent).setup();
		return scanner.get();
	}

	private Camera camera() {
		// Reads the scanner's private camera field by reflection; the refusal test shows it is
		// null while camera permission is missing.
		return ReflectionHelpers.getField(scanner.get(), "camera");
	}

	/** An NV21 preview frame, white but for the code's bars. */
	private byte[] frame(String code) {
		Camera.Size size = camera().getParameters().getPreviewSize();
		// NV21 holds a full-size luma plane and then half as many chroma bytes, so a 640×480
		// preview needs 640*480*3/2 = 460800 bytes; filling with 255 makes the luma white.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		if (code != null) {
			// Bars span the width less 20 pixels on each side and half the height; for 640×480
			// that is 600×240, drawn from row 120.
			BitMatrix bars = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, size.width - 40, size.height / 2);
			for (int y = 0; y < bars.getHeight(); y++) {
				for (int x = 0; x < bars.getWidth(); x++) {
					// Only the luma plane is written: the lowest row touched is height/4 +
					// height/2 - 1, which is still below height.
					if (bars.get(x, y)) frame[(y + size.height / 4) * size.width + x + 20] = 0;
				}
			}
		}
		return frame;
	}

	private void setPrefs(String... keys) {
		for (String key : keys) prefs().edit().putBoolean(key, true).commit();
	}

	@Test
	public void scannedBarcodeIsSearchedAndStoredAsBarcode() {
		launch();
		CaptureActivity capture = openScanner(Manifest.permission.CAMERA);
		// The code is a valid EAN-13, so this one frame is enough to finish the scanner with
		// RESULT_OK.
		shadowOf(camera()).invokePreviewCallback(frame("4901234567894"));
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		// The result is handed to the search page by hand, and idle() then lets the search run.
		shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		idle();
		// The scanned code selects tab 1 with that site's search URL and enters history as the
		// plain code.
		assertEquals(1, tabHost().getCurrentTab());
		assertEquals(new RakutenIchibaSite().getSearchUrl("4901234567894", prefs()), url(1));
		assertEquals("4901234567894", new HistoryStore(activity).getHistory().get(0).getText());
	}

	@Test
	public void frameWithoutCodeKeepsScanningAndBackSearchesNothing() {
		launch();
		CaptureActivity capture = openScanner(Manifest.permission.CAMERA);
		Camera camera = camera();
		// An all-white frame decodes to nothing, so the scanner stays open.
		shadowOf(camera).invokePreviewCallback(frame(null));
		assertFalse(capture.isFinishing());
		capture.onBackPressed();
		assertTrue(capture.isFinishing());
		scanner.pause();
		// The camera is released once the scanner pauses.
		assertTrue(((ShadowCamera) shadowOf(camera)).isReleased());
		// Back leaves whatever result the scanner holds; the search page must stay on tab 0 and
		// store no search word.
		shadowOf(activity).receiveResult(sent.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertEquals(0, tabHost().getCurrentTab());
		assertNull(prefs().getString("_SEARCH_WORD", null));
	}

	@Test
	public void refusedCameraClosesTheScannerAndSearchesNothing() {
		launch();
		// With no permission granted, the scanner asks for the camera and opens none.
		CaptureActivity capture = openScanner();
		PermissionsRequest request = shadowOf(capture).getLastRequestedPermission();
		assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
		assertNull(camera());
		capture.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(capture.isFinishing());
		// Pausing and resuming after the refusal must not ask again: the last request is still the
		// same object.
		scanner.pause().resume();
		assertSame(request, shadowOf(capture).getLastRequestedPermission());
		shadowOf(activity).receiveResult(sent.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertEquals(0, tabHost().getCurrentTab());
		assertNull(prefs().getString("_SEARCH_WORD", null));
	}

	@Test
	public void hitBeepsAndVibratesWhenAsked() {
		// Both feedback preferences are stored before launch so the scanner reads them when it
		// starts.
		setPrefs("pref_play_beep", "pref_vibrate");
		launch();
		openScanner(Manifest.permission.CAMERA);
		shadowOf(camera()).invokePreviewCallback(frame("4901234567894"));
		// One hit plays exactly one tone and vibrates for some positive time.
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).getMilliseconds() > 0);
	}

	@Test
	public void torchAndFocusFollowTheSettings() {
		setPrefs("pref_flashlight");
		prefs().edit().putString("pref_camera_auto_focus_intervals", "3000").commit();
		// Declares camera, flash and autofocus on the device; the settings screen disables these
		// options when the features are absent.
		for (String feature : Arrays.asList(PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FLASH, PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(feature, true);
		}
		launch();
		CaptureActivity capture = openScanner(Manifest.permission.CAMERA);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview);
		// The fake surface holder never creates a surface on its own, so each registered callback
		// is told by hand; the asserts that follow check that preview and autofocus started from
		// it.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		ShadowCamera camera = shadowOf(camera());
		assertTrue(camera.isPreviewing());
		assertTrue(camera.hasRequestedAutoFocus());
		// With a 3000 ms interval, once a focus completes no new request has come by 2900 ms, but
		// one has by 3100 ms.
		camera.invokeAutoFocusCallback(true, camera());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertFalse(camera.hasRequestedAutoFocus());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(camera.hasRequestedAutoFocus());
	}
}
