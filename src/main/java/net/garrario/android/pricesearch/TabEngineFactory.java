/*
 * Maps tab indices to SearchSite objects and writes each default tab's site domain into
 * preferences.
 */
package net.garrario.android.pricesearch;

import android.content.Context;
import android.content.SharedPreferences;

import net.garrario.android.sites.GoogleShoppingSite;
import net.garrario.android.sites.KoshoSite;
import net.garrario.android.sites.RakutenIchibaSite;
import net.garrario.android.sites.SearchSite;
import net.garrario.android.sites.SevenNetSite;
import net.garrario.android.sites.YahooAuctionSite;
import net.garrario.android.sites.YahooShoppingSite;
import net.garrario.android.sites.YodobashiSite;
import net.garrario.android.sites.AmazonJpSite;

public class TabEngineFactory {
	public static TabEngineFactory create() {
		return new TabEngineFactory();
	}

	/**
	 * Indices 1 to 7 each get their own site class; 0, negative numbers and anything above 7 get
	 * the site in the default branch. Each call builds a new object.
	 */
	protected SearchSite createEngine(int tabIndex) {
		switch (tabIndex) {
		case 1:
			return new RakutenIchibaSite();
		case 2:
			return new YahooShoppingSite();
		case 3:
			return new AmazonJpSite();
		case 4:
			return new YodobashiSite();
		case 5:
			return new YahooAuctionSite();
		case 6:
			return new KoshoSite();
		case 7:
			return new SevenNetSite();
		default:
			return new GoogleShoppingSite();
		}
	}

	/**
	 * Writes pref_tab1 through pref_tabN with N = 4, or 6 on tablets, so only indices 1 to 6 are
	 * used here; the caller must commit or apply the editor.
	 */
	public void saveTabDefaults(SharedPreferences.Editor editor, Context ctx) {
		final int maxTabCount = TabSettings.TabDefaults.defaultTabCount(ctx);
		for (int i = 1; i <= maxTabCount; i++) {
			String key = PrefActivity.tabPreferenceKey(i);
			if (key != null) {
				String value = this.createEngine(i).getDomain();
				editor.putString(key, value);
			}
		}
	}
}
