/*
 * Holds process-wide tab state and per-tab site defaults. The last tab position lives in a static
 * field, not in preferences, so it starts again at 1 whenever the process restarts.
 */
package net.garrario.android.pricesearch;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.garrario.android.sites.GoogleShoppingSite;
import net.garrario.android.sites.SearchSite;

public class TabSettings {
	private static int lastTabPosition = 1;

	static int getLastTabPosition(Context ctx) {
		// Values below 1, such as 0, are raised to 1 on read; setLastTabPosition stores any value
		// unchecked.
		if (lastTabPosition < 1) {
			lastTabPosition = 1;
		}

		return lastTabPosition;
	}

	static void setLastTabPosition(int position, Context ctx) {
		lastTabPosition = position;
	}

	public static boolean initialized = false;

	public static final class TabDefaults {
		public static final int defaultTabCount(Context ctx) {
			// Tablets get 6 tabs, other devices 4.
			return TabletChecker.isTablet(ctx) ? 6 : 4;
		}

		/**
		 * Reads the domain stored under pref_tabN and resolves it with SearchSite.findSite; a
		 * missing key, an unknown domain or any exception yields a new instance of the fallback
		 * site class.
		 */
		public static final SearchSite loadEngine(int tabIndex, Context ctx) {
			try {
				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(ctx);

				String key = PrefActivity.tabPreferenceKey(tabIndex);
				if (key != null) {
					String domain = pref.getString(key, null);
					if (domain != null) {
						SearchSite site = SearchSite.findSite(domain);
						if (site != null) {
							return site;
						}
					}
				}
			} catch (Exception e) {
			}

			return new GoogleShoppingSite();
		}
	}
}
