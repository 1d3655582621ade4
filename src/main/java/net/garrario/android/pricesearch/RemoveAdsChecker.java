/*
 * Caches, for the whole process, whether the add-on package shares this app's uid; resetCache
 * makes the next call scan again.
 */
package net.garrario.android.pricesearch;

import android.content.pm.PackageManager;

public class RemoveAdsChecker {
	private static Boolean cached = null;

	public static void resetCache() {
		cached = null;
	}

	public static boolean hasRemoveAdsPurchase(PackageManager pm) {
		if (cached == null) {
			// Set to false before scanning so a scan without a match caches false.
			cached = false;
			int myUid = android.os.Process.myUid();
			// the add-on shares this app's uid when it is installed
			String[] pkgs = pm.getPackagesForUid(myUid);
			for (String pkg : pkgs) {
				if ("net.garrario.android.pricesearch.remove_ads".equals(pkg)) {
					cached = true;
				}
			}
		}

		return cached;
	}
}
