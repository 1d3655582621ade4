/*
 * Checks site rules: URL encoding, barcode checking, mobile versus desktop URLs, affiliate
 * wrapping of search URLs, and site lookup by domain. Only the last test launches the app. It
 * checks that a stored tab preference maps to the tab of the same number on a phone and to the one
 * below it on a tablet.
 */
package net.garrario.android.pricesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import net.garrario.android.ResultValidator;
import net.garrario.android.sites.KakakuSite;
import net.garrario.android.sites.MercariSite;
import net.garrario.android.sites.RakutenBooksSite;
import net.garrario.android.sites.RakutenIchibaSite;
import net.garrario.android.sites.SearchSite;
import net.garrario.android.sites.SevenNetSite;
import net.garrario.android.sites.YahooShoppingSite;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class SiteRulesTest extends AppTest {
	/**
	 * Stores the mobile-site choice and returns the preferences, so the call can sit inside
	 * getSearchUrl.
	 */
	private SharedPreferences mobile(boolean on) {
		prefs().edit().putBoolean("pref_mobile_site", on).commit();
		return prefs();
	}

	@Test
	public void urlEncodeUsesPercentTwentyAndTheGivenCharset() {
		// A space becomes %20 and + becomes %2B; with no charset given, the bytes are UTF-8.
		assertEquals("a%20b%2Bc%E3%83%9A%E3%83%B3", ResultValidator.urlEncode("a b+cペン"));
		assertEquals("%83%65%83%8C%83%72", ResultValidator.urlEncode("テレビ", "Shift_JIS"));
		// The Kakaku search URL puts the Shift_JIS bytes of the term in its path.
		assertEquals("http://kakaku.com/search_results/%83%65%83%8C%83%72", new KakakuSite().getSearchUrl("テレビ", prefs()));
	}

	@Test
	public void isBarcodeNeedsEightTwelveOrThirteenDigitsWithRightCheckDigit() {
		// By the standard EAN weighting, the first twelve digits of 4901234567894, weighted
		// 1,3,1,3…, sum to 126, so the check digit is (10 - 6) % 10 = 4; the same code ending in 5
		// fails.
		assertTrue(ResultValidator.isBarcode("4901234567894"));
		assertTrue(ResultValidator.isBarcode("036000291452"));
		assertTrue(ResultValidator.isBarcode("96385074"));
		assertFalse(ResultValidator.isBarcode("4901234567895"));
		// As a 12-digit UPC-A this code needs check digit 3, not 9; a non-digit or 16 digits fail
		// as well.
		assertFalse(ResultValidator.isBarcode("490123456789"));
		assertFalse(ResultValidator.isBarcode("490123456789x"));
		assertFalse(ResultValidator.isBarcode("0000000000000000"));
	}

	@Test
	public void mobileSettingChoosesTheSiteVersion() {
		String wrapped = "http://hb.afl.rakuten.co.jp/hgc/YOUR_RAKUTEN_AFFILIATE_ID/?pc=%s&m=%s";
		// The term is encoded twice: a b becomes a%20b, and then the whole URL is encoded again
		// inside the affiliate link, giving a%2520b.
		String mobile = "http%3A%2F%2Fsearch.rakuten.co.jp%2Fsearch%2Fspmall%3Fsitem%3Da%2520b%26g%3D%26f%3D1%26s%3D1%26p%3D1%26sf%3D0%26st%3DA";
		assertEquals(String.format(wrapped, mobile, mobile), new RakutenIchibaSite().getSearchUrl("a b", mobile(true)));
		String desktop = "http%3A%2F%2Fsearch.rakuten.co.jp%2Fsearch%2Fmall%2Fa%2520b%2F%2F";
		assertEquals(String.format(wrapped, desktop, desktop), new RakutenIchibaSite().getSearchUrl("a b", mobile(false)));
		assertEquals("http://mobile.7netshopping.jp/all/search_result/?kword_in=a+b&ctgy=all&fromKeywordSearch=true&oop=on",
				new SevenNetSite().getSearchUrl("a b", prefs()));
		// Strips everything up to vc_url= and undoes the colon and slash encoding to read the
		// target URL.
		assertEquals("http://m.shopping.yahoo.co.jp/", new YahooShoppingSite().getTopUrl(mobile(true))
				.replaceFirst(".*vc_url=", "").replace("%3A", ":").replace("%2F", "/"));
	}

	@Test
	public void affiliateLinksWrapTheEncodedSearch() {
		assertEquals("http://ck.jp.ap.valuecommerce.com/servlet/referral?sid=YOUR_SID&pid=YOUR_PID&vc_url="
				+ "http%3A%2F%2Fsmartphone.shopping.yahoo.co.jp%2Fsearch%3Fp%3D%25E3%2583%259A%25E3%2583%25B3%26ei%3Dutf8",
				new YahooShoppingSite().getSearchUrl("ペン", prefs()));
		String books = "http%3A%2F%2Fsearch.books.rakuten.co.jp%2Fbksearch%2Fnm%3Fg%3D000%26sitem%3D%25CB%25DC";
		assertEquals("http://hb.afl.rakuten.co.jp/hgc/YOUR_RAKUTEN_AFFILIATE_ID/?pc=" + books + "&m=" + books,
				new RakutenBooksSite().getSearchUrl("本", prefs()));
	}

	@Test
	public void findSiteTakesDomainsAndAliases() {
		assertTrue(SearchSite.findSite("shopping.yahoo.co.jp") instanceof YahooShoppingSite);
		// Two alias domains both map to MercariSite, while an unknown domain gives null.
		assertTrue(SearchSite.findSite("auction.rakuten.co.jp") instanceof MercariSite);
		assertTrue(SearchSite.findSite("item.auction.item.rms.rakuten.co.jp") instanceof MercariSite);
		assertNull(SearchSite.findSite("example.com"));
		// Site names and domains are parallel arrays and must stay the same length.
		assertEquals(SearchSite.getSiteNames(activityContext()).length, SearchSite.getSiteDomains(activityContext()).length);
	}

	@Test
	public void tabNumbersAreEngineNumbersOnPhonesAndOneLessOnTablets() {
		// Tab 5 stores a domain that matches no site, so loadEngine falls back to the site whose
		// domain is google.co.jp/shopping.
		prefs().edit().putInt("_APP_VERSION", 2).putString("pref_tab2", "kakaku.com").putString("pref_tab5", "nowhere.example").commit();
		assertTrue(TabSettings.TabDefaults.loadEngine(2, activityContext()) instanceof KakakuSite);
		assertEquals("google.co.jp/shopping", TabSettings.TabDefaults.loadEngine(5, activityContext()).getDomain());
		launch();
		assertEquals("価格.com", tabTitle(2));
		newProcess();
		// The same stored preferences in a new process, now on a tablet: the site from pref_tab2
		// shows on tab 1.
		tablet();
		launch();
		assertEquals("価格.com", tabTitle(1));
		assertEquals(6, TabSettings.TabDefaults.defaultTabCount(activity));
		activity.search("ノート");
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// The home item opens a site picker; the index is looked up from the domain list, so the
		// test follows the list's order, and picking it on tab 0 stores pref_tab1.
		int kosho = Arrays.asList(SearchSite.getSiteDomains(activity)).indexOf("kosho.or.jp");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(kosho);
		assertEquals("kosho.or.jp", prefs().getString("pref_tab1", null));
		assertEquals("日本の古本屋", tabTitle(0));
	}

	private android.content.Context activityContext() {
		// The application context, usable before any activity is launched.
		return org.robolectric.RuntimeEnvironment.getApplication();
	}
}
