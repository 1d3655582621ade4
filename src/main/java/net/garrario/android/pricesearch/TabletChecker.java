/*
 * Decides once per process whether the device is a tablet by comparing a string resource with
 * "tablet", then returns the cached answer.
 */
package net.garrario.android.pricesearch;

import android.content.Context;

public class TabletChecker {
	private static Boolean IS_TABLET;

	public static boolean isTablet(Context context) {
		if (IS_TABLET == null) {
			final String screenType = context.getString(R.string.__selector__);
			IS_TABLET = "tablet".equals(screenType);
		}

		return IS_TABLET;
	}
}
