/*
 * Answers camera capability questions from the package manager's system feature flags;
 * ActionSearchBar and PrefActivity use hasCamera to enable or disable scan options.
 */
package net.garrario.android.pricesearch;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;

@TargetApi(7)
public class CameraFeatures {
	private final PackageManager packageManager;

	public CameraFeatures(PackageManager packageManager) {
		this.packageManager = packageManager;
	}

	/**
	 * From API 17 it also checks FEATURE_CAMERA_ANY, a constant defined only from that level; the
	 * result is true as soon as any one flag is present.
	 */
	public boolean hasCamera() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return packageManager
					.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
					|| packageManager
							.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)
					|| packageManager
							.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		} else {
			return packageManager
					.hasSystemFeature(PackageManager.FEATURE_CAMERA)
					|| packageManager
							.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		}
	}

	public boolean hasFlash() {
		return packageManager
				.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}

	public boolean hasAutofocus() {
		return packageManager
				.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
	}
}
