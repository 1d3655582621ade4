/*
 * Drives MainActivity through its tabs, search field, browser menu, incoming intents, voice
 * search, tablet layout and ads. Results are checked through tab titles, saved preferences and
 * each tab's last loaded URL. Expected URLs come from the same SearchSite classes and current
 * preferences, so they follow whatever settings the app has saved.
 */
package net.garrario.android.pricesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.PopupMenu;
import android.widget.SearchView;

import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts.ADGErrorCode;
import com.socdm.d.adgeneration.ADGListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import net.garrario.android.browser.BrowserTab;
import net.garrario.android.history.HistoryStore;
import net.garrario.android.sites.AmazonJpSite;
import net.garrario.android.sites.KakakuSite;
import net.garrario.android.sites.KoshoSite;
import net.garrario.android.sites.RakutenIchibaSite;
import net.garrario.android.sites.SearchSite;
import net.garrario.android.sites.YahooShoppingSite;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainScreenTest extends AppTest {
	private String searchUrl(SearchSite site, String word) {
		return site.getSearchUrl(word, prefs());
	}

	private Menu openMenu() {
		// A PopupMenu supplies an empty Menu for the activity to fill; create is called before
		// prepare, in the order the framework uses, so visibility and titles reflect the current
		// tab.
		Menu menu = new PopupMenu(activity, tabHost()).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void phoneLaunchShowsSearchTabAndFourSiteTabs() {
		launch();
		// A phone has the search tab plus four site tabs, 5 in all.
		assertEquals(5, tabHost().getTabWidget().getTabCount());
		assertEquals(activity.getString(R.string.tabIndicatorSearch), tabTitle(0));
		assertTrue(adapter().getFragmentAt(0) instanceof SearchFragment);
		assertEquals("楽天市場", tabTitle(1));
		assertEquals("ヨドバシ.com", tabTitle(4));
		// The first launch saves the default site of each tab as pref_tab1 to pref_tab4; a phone
		// writes no fifth key.
		assertEquals("Rakuten.co.jp", prefs().getString("pref_tab1", null));
		assertEquals("yodobashi.com", prefs().getString("pref_tab4", null));
		assertFalse(prefs().contains("pref_tab5"));
	}

	@Test
	public void tabletLaunchShowsSixSiteTabsWithoutSearchTab() {
		tablet();
		launch();
		// A tablet has no search tab, so site tabs 0 to 5 use engine numbers 1 to 6, and tab 5 is
		// saved as pref_tab6.
		assertEquals(6, tabHost().getTabWidget().getTabCount());
		assertEquals("楽天市場", tabTitle(0));
		assertEquals("日本の古本屋", tabTitle(5));
		assertTrue(adapter().getFragmentAt(0) instanceof BrowserTab);
		assertEquals("kosho.or.jp", prefs().getString("pref_tab6", null));
		assertFalse(prefs().getBoolean("pref_mobile_site", true));
	}

	@Test
	public void keyboardOrButtonSearchOpensLastUsedSiteTabAndRemembersWord() {
		launch();
		AutoCompleteTextView field = (AutoCompleteTextView) activity.findViewById(R.id.edtSearch);
		View erase = activity.findViewById(R.id.btnEraseText);
		field.setText("ノート");
		assertEquals(View.VISIBLE, erase.getVisibility());
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		// The first search lands on tab 1, the reset lastTabPosition. Tab 2 is not current and has
		// loaded nothing.
		assertEquals(1, tabHost().getCurrentTab());
		assertEquals(searchUrl(new RakutenIchibaSite(), "ノート"), url(1));
		assertNull(url(2));
		assertEquals("ノート", prefs().getString("_SEARCH_WORD", null));
		assertEquals("ノート", new HistoryStore(activity).getHistory().get(0).getText());

		// Visiting tab 3 and going back to the search tab makes tab 3 the target of the next
		// search.
		tabHost().setCurrentTab(3);
		tabHost().setCurrentTab(0);
		erase.performClick();
		assertEquals("", field.getText().toString());
		assertEquals(View.INVISIBLE, erase.getVisibility());
		field.setText("ペン");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(3, tabHost().getCurrentTab());
		assertEquals(searchUrl(new AmazonJpSite(), "ペン"), url(3));

		tabHost().setCurrentTab(0);
		field.setText("ノート");
		// The search button takes the same path as the keyboard action and opens tab 3 again.
		activity.findViewById(R.id.btnSearch).performClick();
		assertEquals(3, tabHost().getCurrentTab());
		assertEquals(searchUrl(new AmazonJpSite(), "ノート"), url(3));
	}

	@Test
	public void preloadLoadsEverySiteTab() {
		prefs().edit().putBoolean("pref_should_preload", true).commit();
		launch();
		activity.search("ノート");
		idle();
		for (int tab = 1; tab <= 4; tab++) {
			// With preloading on, each site tab 1 to 4 has loaded its default site's search.
			assertEquals(searchUrl(TabSettings.TabDefaults.loadEngine(tab, activity), "ノート"), url(tab));
		}
	}

	@Test
	public void switchingTabsLoadsEachSiteAndKeepsItsPage() {
		launch();
		activity.search("ノート");
		idle();
		// Simulates the user following a link. Coming back to tab 1 keeps that page, because
		// loadSearch skips a call with the same engine, word and timestamp.
		browser(1).getWebView().loadUrl("http://www.rakuten.co.jp/item/1");
		tabHost().setCurrentTab(2);
		assertEquals(searchUrl(new YahooShoppingSite(), "ノート"), url(2));
		tabHost().setCurrentTab(1);
		assertEquals("http://www.rakuten.co.jp/item/1", url(1));

		View tab = tabHost().getTabWidget().getChildTabViewAt(1);
		WebView page = browser(1).getWebView();
		page.scrollTo(0, 400);
		// A tap on the tab that is already current scrolls its page to the top, from 400 to 0, and
		// stays on that tab.
		tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		tab.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(0, page.getScrollY());
		assertEquals(1, tabHost().getCurrentTab());

		// A press held for 2 s without release counts as a long press and opens the site choice
		// dialog.
		tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(options.isShowing());
		int kakaku = Arrays.asList(SearchSite.getSiteDomains(activity)).indexOf("kakaku.com");
		shadowOf(options).clickOnItem(kakaku);
		// On a phone the tab index is the engine number, so tab 1 saves pref_tab1. The tab then
		// reloads its word on the new site.
		assertEquals("kakaku.com", prefs().getString("pref_tab1", null));
		assertEquals("価格.com", tabTitle(1));
		assertEquals(searchUrl(new KakakuSite(), "ノート"), url(1));
	}

	@Test
	public void backGoesBackInPageThenToSearchTab() {
		launch();
		activity.search("ノート");
		idle();
		WebView page = browser(1).getWebView();
		// Two history entries let the page go back once. The first back goes back in the page; the
		// second, with no page history left, shows the search tab.
		shadowOf(page).pushEntryToHistory(url(1));
		shadowOf(page).pushEntryToHistory("http://www.rakuten.co.jp/item/1");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, tabHost().getCurrentTab());
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(0, tabHost().getCurrentTab());
	}

	@Test
	public void browserMenuFollowsPageLoadAndActsOnPage() {
		launch();
		activity.search("ノート");
		idle();
		Menu menu = openMenu();
		WebView page = browser(1).getWebView();
		assertTrue(menu.findItem(R.id.menu_refresh_or_stop).isVisible());
		// The title changes on the menu already built, without opening it again: Stop while
		// loading, Refresh once the page has finished.
		shadowOf(page).getWebViewClient().onPageStarted(page, url(1), null);
		assertEquals(activity.getString(R.string.menuBrowserStop), menu.findItem(R.id.menu_refresh_or_stop).getTitle());
		shadowOf(page).getWebViewClient().onPageFinished(page, url(1));
		assertEquals(activity.getString(R.string.menuBrowserRefresh), menu.findItem(R.id.menu_refresh_or_stop).getTitle());
		// With the page finished, the item reloads it rather than stopping it.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh_or_stop));
		assertEquals(1, shadowOf(page).getReloadInvocations());
		shadowOf(page).pushEntryToHistory(url(1));
		shadowOf(page).pushEntryToHistory("http://www.rakuten.co.jp/item/1");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_go_back));
		assertEquals(1, shadowOf(page).getGoBackInvocations());

		tabHost().setCurrentTab(0);
		// On the search tab there is no page, so the item is hidden.
		assertFalse(openMenu().findItem(R.id.menu_refresh_or_stop).isVisible());
	}

	@Test
	public void searchIntentsRunTheirSearchAtLaunchAndLater() {
		// An ACTION_SEARCH intent with SearchManager.QUERY is searched at launch on site tab 1.
		launch(new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra(SearchManager.QUERY, "ペン"));
		assertEquals(1, tabHost().getCurrentTab());
		assertEquals(searchUrl(new RakutenIchibaSite(), "ペン"), url(1));

		// For a later web search intent, the word comes from the URI's last path segment after
		// percent-decoding. When that segment is empty, EXTRA_TEXT is used instead.
		controller.newIntent(new Intent(Intent.ACTION_WEB_SEARCH, Uri.parse("content://net.garrario.android/keyword/%E9%89%9B%E7%AD%86")));
		assertEquals(searchUrl(new RakutenIchibaSite(), "鉛筆"), url(1));
		controller.newIntent(new Intent(Intent.ACTION_SEARCH, Uri.parse("content://net.garrario.android/keyword/"))
				.putExtra(Intent.EXTRA_TEXT, "消しゴム"));
		assertEquals(searchUrl(new RakutenIchibaSite(), "消しゴム"), url(1));
	}

	@Test
	public void voiceSearchIsOffWithoutRecognizer() {
		launch();
		// With no activity resolving the speech intent, the button is GONE and the menu item is
		// disabled.
		assertEquals(View.GONE, activity.findViewById(R.id.btnVoiceSearch).getVisibility());
		assertFalse(openMenu().findItem(R.id.menu_voice_search).isEnabled());
	}

	@Test
	public void voiceSearchSearchesFirstResult() {
		// Registering a fake recognizer makes the speech intent resolve, which turns voice search
		// on.
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "com.example.voice";
		recognizer.activityInfo.name = "com.example.voice.Recognizer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		launch();
		assertTrue(openMenu().findItem(R.id.menu_voice_search).isEnabled());
		activity.findViewById(R.id.btnVoiceSearch).performClick();
		Intent sent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, sent.getAction());
		// Only the first result, "時計", is searched.
		shadowOf(activity).receiveResult(sent, Activity.RESULT_OK, new Intent()
				.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("時計", "とけい"))));
		idle();
		assertEquals(1, tabHost().getCurrentTab());
		assertEquals(searchUrl(new RakutenIchibaSite(), "時計"), url(1));
	}

	@Test
	public void tabletSearchBarSearchesAndWordComesBackAtNextStart() {
		tablet();
		launch();
		SearchView bar = (SearchView) openMenu().findItem(R.id.menu_search).getActionView();
		// true submits the query, as pressing search in the bar would.
		bar.setQuery("充電器", true);
		idle();
		// On a tablet, tab 0 is the first site tab and receives the search.
		assertEquals(searchUrl(new RakutenIchibaSite(), "充電器"), url(0));
		tabHost().setCurrentTab(5);
		assertEquals(searchUrl(new KoshoSite(), "充電器"), url(5));
		// After the activity is destroyed, the next launch restores the word into tab 0 and into
		// the search bar.
		controller.pause().stop().destroy();

		launch();
		assertEquals(searchUrl(new RakutenIchibaSite(), "充電器"), url(0));
		assertEquals("充電器", ((SearchView) openMenu().findItem(R.id.menu_search).getActionView()).getQuery().toString());
	}

	@Test
	public void adBannerShowsUnlessRemoveAdsAddOnSharesUid() {
		launch();
		ViewGroup ads = (ViewGroup) activity.findViewById(R.id.adContainer);
		assertEquals(View.VISIBLE, ads.getVisibility());
		assertTrue(ads.getChildAt(0) instanceof ADG);

		// Clears the cached add-on check, so the new packages for this uid are seen.
		newProcess();
		// With the add-on installed under the app's own uid, the ad container is hidden.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(Process.myUid(),
				"net.garrario.android.pricesearch", "net.garrario.android.pricesearch.remove_ads");
		launch();
		assertEquals(View.GONE, activity.findViewById(R.id.adContainer).getVisibility());
	}

	@Test
	public void adRestartsOnFailuresButLimitAndConnection() {
		final ArrayList<ADGErrorCode> answers = new ArrayList<ADGErrorCode>();
		ADG ad = new ADG(RuntimeEnvironment.getApplication());
		ad.setAdListener(new ADGListener() {
			@Override
			public void onReceiveAd() {
			}

			@Override
			public void onFailedToReceiveAd(ADGErrorCode errorCode) {
				answers.add(errorCode);
			}

			@Override
			public void onOpenUrl() {
			}
		});
		// The test counts calls to the ad's own listener as the sign of a restart. There are none
		// after EXCEED_LIMIT or NEED_CONNECTION, and one after RECEIVED_FILLER.
		AdRetryListener retry = new AdRetryListener(ad);
		retry.onFailedToReceiveAd(ADGErrorCode.EXCEED_LIMIT);
		retry.onFailedToReceiveAd(ADGErrorCode.NEED_CONNECTION);
		idle();
		assertTrue(answers.isEmpty());
		retry.onFailedToReceiveAd(ADGErrorCode.RECEIVED_FILLER);
		idle();
		assertEquals(1, answers.size());
	}
}
