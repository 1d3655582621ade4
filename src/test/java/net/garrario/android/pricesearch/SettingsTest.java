/*
 * Checks the settings screen opened from the main menu: summaries that show the chosen value,
 * scanner options enabled by camera features, tab site changes that reach the main page,
 * confirm-then-clear actions, and text and zoom settings that reach the browser tabs. Each test
 * launches the main page and opens PrefActivity with openSettings, and most return with
 * backToMain. Together these two mimic leaving the main activity and coming back to it.
 */
package net.garrario.android.pricesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import java.util.Arrays;

import net.garrario.android.history.HistoryStore;
import net.garrario.android.sites.KakakuSite;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@SuppressWarnings("deprecation")
public class SettingsTest extends AppTest {
	/**
	 * Controller of the settings screen, kept so backToMain can tear it down.
	 */
	private ActivityController<PrefActivity> settings;

	private PrefActivity openSettings() {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_preferences));
		// The main activity is paused and stopped, as when another activity covers it, so that
		// backToMain can restart it.
		controller.pause().stop();
		// Builds the settings screen from the intent that the menu item started.
		settings = Robolectric.buildActivity(PrefActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		return settings.get();
	}

	private void backToMain() {
		settings.pause().stop().destroy();
		// The main page resumes only after settings is destroyed, and idle() runs queued
		// main-looper work before the test checks the tabs.
		controller.restart().start().resume();
		idle();
	}

	private void cameraFeatures(String... features) {
		for (String feature : features) {
			// Declares each feature present on the device; the tests show the scanner options are
			// enabled only from these.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(feature, true);
		}
	}

	@Test
	public void screenShowsChoicesAndDisablesScannerOptionsWithoutCamera() {
		launch();
		PrefActivity screen = openSettings();
		// Summaries show the label of the stored choice, such as 楽天市場 and 標準.
		assertEquals("楽天市場", screen.findPreference("pref_tab1").getSummary());
		assertEquals("ヨドバシ.com", screen.findPreference("pref_tab4").getSummary());
		assertEquals("標準", screen.findPreference("pref_text_size").getSummary());
		// No camera features were declared, so all four scanner options are disabled.
		for (String key : Arrays.asList("pref_play_beep", "pref_flashlight", "pref_vibrate", "pref_camera_auto_focus_intervals")) {
			assertFalse(key, screen.findPreference(key).isEnabled());
		}
	}

	@Test
	public void cameraWithoutFlashDisablesOnlyFlashlight() {
		// Camera and autofocus are declared but no flash, so only the flashlight option stays
		// disabled.
		cameraFeatures(PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_AUTOFOCUS);
		launch();
		PrefActivity screen = openSettings();
		assertFalse(screen.findPreference("pref_flashlight").isEnabled());
		assertTrue(screen.findPreference("pref_vibrate").isEnabled());
		assertTrue(screen.findPreference("pref_camera_auto_focus_intervals").isEnabled());
		assertEquals("1.5秒", screen.findPreference("pref_camera_auto_focus_intervals").getSummary());
		((ListPreference) screen.findPreference("pref_camera_auto_focus_intervals")).setValue("3000");
		assertEquals("3秒", screen.findPreference("pref_camera_auto_focus_intervals").getSummary());
	}

	@Test
	public void choosingAnotherSiteRenamesAndReloadsThatTab() {
		launch();
		activity.search("ノート");
		idle();
		PrefActivity screen = openSettings();
		((ListPreference) screen.findPreference("pref_tab2")).setValue("kakaku.com");
		assertEquals("価格.com", screen.findPreference("pref_tab2").getSummary());
		backToMain();
		assertEquals("価格.com", tabTitle(2));
		assertEquals(new KakakuSite().getSearchUrl("ノート", prefs()), url(2));
		// The list of changed tabs is emptied once the main page has applied it.
		assertTrue(PrefActivity.changedTabs.isEmpty());
	}

	@Test
	public void tabletRecordsTheTabOneLowerThanTheKey() {
		tablet();
		launch();
		PrefActivity screen = openSettings();
		((ListPreference) screen.findPreference("pref_tab6")).setValue("kakaku.com");
		assertEquals(Arrays.asList(5), PrefActivity.changedTabs);
		backToMain();
		assertEquals("価格.com", tabTitle(5));
	}

	@Test
	public void clearActionsAskFirstThenClear() {
		launch();
		activity.search("ノート");
		CookieManager.getInstance().setCookie("http://www.rakuten.co.jp", "a=b");
		PrefActivity screen = openSettings();
		Preference clearHistory = screen.findPreference("pref_clear_search_history");
		// The listener is called directly and opens a confirmation dialog; the negative button
		// must leave the one history entry in place.
		clearHistory.getOnPreferenceClickListener().onPreferenceClick(clearHistory);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(1, new HistoryStore(screen).getHistory().size());

		// Parallel arrays: the positive answer for each key must show the toast at the same index.
		String[] keys = { "pref_browser_clear_password", "pref_browser_clear_form_data", "pref_clear_search_history", "pref_clear_cookie" };
		int[] toasts = { R.string.msg_erased_password, R.string.msg_erased_form_data, R.string.msg_erased_search_history, R.string.msg_erased_cookie };
		for (int i = 0; i < keys.length; i++) {
			Preference clear = screen.findPreference(keys[i]);
			clear.getOnPreferenceClickListener().onPreferenceClick(clear);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
		assertTrue(new HistoryStore(screen).getHistory().isEmpty());
		// Clearing history also sets the stored search word to an empty string rather than
		// removing it.
		assertEquals("", prefs().getString("_SEARCH_WORD", null));
		assertNull(CookieManager.getInstance().getCookie("http://www.rakuten.co.jp"));
	}

	@Test
	public void textSizeAndZoomSettingsReachTheBrowserTabs() {
		launch();
		activity.search("ノート");
		idle();
		PrefActivity screen = openSettings();
		((ListPreference) screen.findPreference("pref_text_size")).setValue("LARGER");
		assertEquals("大", screen.findPreference("pref_text_size").getSummary());
		prefs().edit().putBoolean("pref_use_builtin_zoom_ctrl", true).commit();
		backToMain();
		// After returning to the main page, the browser on tab 1 has both settings.
		WebSettings page = browser(1).getWebView().getSettings();
		assertEquals(WebSettings.TextSize.LARGER, page.getTextSize());
		assertTrue(page.getBuiltInZoomControls());
	}
}
