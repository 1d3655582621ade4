/*
 * Base class for the Robolectric tests. launch builds MainActivity through its whole setup and
 * then drains the main looper, so work posted during start has run before the assertions. The
 * helpers reach tabs through the TabHost, pages through the pager's TabsAdapter, and a page's URL
 * through its WebView shadow.
 */
package net.garrario.android.pricesearch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;
import android.widget.TextView;

import net.garrario.android.TabsAdapter;
import net.garrario.android.browser.BrowserTab;
import net.garrario.android.history.HistoryStore;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts MainActivity as the app joins it, and reads its tabs. The app's process-wide caches are
 * cleared before each test, as a new process would have them.
 */
@RunWith(HostRunner.class)
public abstract class AppTest {
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void newProcess() {
		// With the cached flag cleared, the tablet check is worked out again, so tablet() can take
		// effect on the next launch.
		ReflectionHelpers.setStaticField(TabletChecker.class, "IS_TABLET", null);
		// The history database lives in a static field; it is closed and cleared so the next test
		// opens its own.
		SQLiteDatabase database = ReflectionHelpers.getStaticField(HistoryStore.class, "database");
		if (database != null) database.close();
		ReflectionHelpers.setStaticField(HistoryStore.class, "database", null);
		// Position 1 is the first site tab on a phone, where the first search of each test lands.
		ReflectionHelpers.setStaticField(TabSettings.class, "lastTabPosition", 1);
		RemoveAdsChecker.resetCache();
	}

	protected void tablet() {
		// Adds the large screen qualifier; the tablet tests call it before launch.
		RuntimeEnvironment.setQualifiers("+large");
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	protected MainActivity launch() {
		return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	protected MainActivity launch(Intent intent) {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected TabHost tabHost() {
		return (TabHost) activity.findViewById(android.R.id.tabhost);
	}

	protected String tabTitle(int tab) {
		return ((TextView) tabHost().getTabWidget().getChildTabViewAt(tab).findViewById(android.R.id.title)).getText().toString();
	}

	protected TabsAdapter adapter() {
		return (TabsAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
	}

	protected BrowserTab browser(int tab) {
		// Null until the pager has made that page.
		return (BrowserTab) adapter().getFragmentAt(tab);
	}

	protected String url(int tab) {
		// Null when the tab's WebView has loaded nothing.
		return shadowOf(browser(tab).getWebView()).getLastLoadedUrl();
	}

	protected SearchFragment searchPage() {
		// Position 0 holds the search page only on a phone; on a tablet it is a BrowserTab, and
		// this cast would fail.
		return (SearchFragment) adapter().getFragmentAt(0);
	}
}
