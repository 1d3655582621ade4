/*
 * Settings screen built from R.xml.preferences. onCreate fills each tab's list with site names and
 * domains, writes summaries, disables camera options the device lacks and wires four confirm
 * dialogs that clear saved passwords, form data, search history and cookies. It listens for
 * preference changes from onCreate until onDestroy. Each change updates the public static
 * lastChangeTime, and each tab change also appends to the static changedTabs list; both outlive
 * the activity.
 */
package net.garrario.android.pricesearch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.garrario.android.history.HistoryStore;
import net.garrario.android.sites.SearchSite;

public class PrefActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Reset to the current time on every preference change while this screen is listening.
	 */
	public static Date lastChangeTime = new Date();
	/**
	 * Tab indices changed since the screen was last created; cleared in onCreate, and may hold
	 * duplicates when the same tab changes twice.
	 */
	public static final List<Integer> changedTabs = new ArrayList<Integer>();

	/**
	 * Builds the preference key for a tab, for example 3 gives "pref_tab3";
	 * onSharedPreferenceChanged parses keys of this shape back into numbers.
	 */
	public static String tabPreferenceKey(int tabIndex) {
		return "pref_tab" + tabIndex;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);
		// Cleared before the listener is registered so only this session's tab changes are
		// recorded.
		changedTabs.clear();

		SharedPreferences preferences = getPreferenceScreen()
				.getSharedPreferences();
		preferences.registerOnSharedPreferenceChangeListener(this);

		final CharSequence[] siteEntries = SearchSite.getSiteNames(this);
		final CharSequence[] siteEntryValues = SearchSite.getSiteDomains(this);

		final int maxTabCount = TabSettings.TabDefaults.defaultTabCount(this);
		// Tabs are 1-based; every key from pref_tab1 up to the default count (4, or 6 on tablets)
		// must exist in the XML as a ListPreference.
		for (int tabIndex = 1; tabIndex <= maxTabCount; tabIndex++) {
			ListPreference tabPref = (ListPreference) findPreference(tabPreferenceKey(tabIndex));
			tabPref.setEntries(siteEntries);
			tabPref.setEntryValues(siteEntryValues);
			updateTabSummary(tabIndex);
		}

		updateTextSizeSummary(preferences);
		updateFocusIntervalSummary(preferences);

		// Without a camera, every camera-related option is disabled and the focus interval summary
		// is blanked.
		if (Build.VERSION.SDK_INT >= 7) {
			PackageManager pm = getPackageManager();
			CameraFeatures camFeat = new CameraFeatures(pm);
			if (!camFeat.hasCamera()) {
				findPreference("pref_play_beep").setEnabled(false);
				findPreference("pref_flashlight").setEnabled(false);
				findPreference("pref_vibrate").setEnabled(false);
				findPreference("pref_camera_auto_focus_intervals").setEnabled(
						false);
				findPreference("pref_camera_auto_focus_intervals").setSummary(
						"");
			} else {
				// With a camera, the flash and autofocus options are disabled separately when each
				// feature is missing.
				if (!camFeat.hasFlash()) {
					findPreference("pref_flashlight").setEnabled(false);
				}
				if (!camFeat.hasAutofocus()) {
					findPreference("pref_camera_auto_focus_intervals")
							.setEnabled(false);
					findPreference("pref_camera_auto_focus_intervals")
							.setSummary("");
				}
			}
		}

		// Each of the four clear actions shows a confirm dialog; only OK runs the clearing method,
		// Cancel just closes the dialog, and returning true marks the click handled.
		findPreference("pref_browser_clear_password")
				.setOnPreferenceClickListener(
						new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference pref) {
								Context ctx = PrefActivity.this;
								AlertDialog.Builder builder = new AlertDialog.Builder(
										ctx);
								builder.setTitle(ctx
										.getText(R.string.dialog_clear_password_title));
								builder.setMessage(R.string.dialog_clear_password_msg);
								builder.setPositiveButton(
										ctx.getText(R.string.button_ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												clearSavedPasswords();
											}
										});
								builder.setNegativeButton(
										ctx.getText(R.string.button_cancel),
										null);
								builder.show();
								return true;
							}
						});

		findPreference("pref_browser_clear_form_data")
				.setOnPreferenceClickListener(
						new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference pref) {
								Context ctx = PrefActivity.this;
								AlertDialog.Builder builder = new AlertDialog.Builder(
										ctx);
								builder.setTitle(ctx
										.getText(R.string.dialog_clear_form_data_title));
								builder.setMessage(R.string.dialog_clear_form_data_msg);
								builder.setPositiveButton(
										ctx.getText(R.string.button_ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												clearFormData();
											}
										});
								builder.setNegativeButton(
										ctx.getText(R.string.button_cancel),
										null);
								builder.show();
								return true;
							}
						});

		findPreference("pref_clear_search_history")
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference pref) {
						Context ctx = PrefActivity.this;
						AlertDialog.Builder builder = new AlertDialog.Builder(
								ctx);
						builder.setTitle(ctx
								.getText(R.string.dialog_clear_search_history_title));
						builder.setMessage(R.string.dialog_clear_search_history_msg);
						builder.setPositiveButton(
								ctx.getText(R.string.button_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										clearSearchHistory();
									}
								});
						builder.setNegativeButton(
								ctx.getText(R.string.button_cancel), null);
						builder.show();
						return true;
					}
				});

		findPreference("pref_clear_cookie").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference pref) {
						Context ctx = PrefActivity.this;
						AlertDialog.Builder builder = new AlertDialog.Builder(
								ctx);
						builder.setTitle(ctx
								.getText(R.string.dialog_clear_cookie_title));
						builder.setMessage(R.string.dialog_clear_cookie_msg);
						builder.setPositiveButton(
								ctx.getText(R.string.button_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										clearCookies();
									}
								});
						builder.setNegativeButton(
								ctx.getText(R.string.button_cancel), null);
						builder.show();
						return true;
					}
				});
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the activity; false is returned for every item, including home.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
		}
		return false;
	}

	private void clearSavedPasswords() {
		WebViewDatabase database = WebViewDatabase.getInstance(this);
		database.clearUsernamePassword();

		Toast.makeText(this, R.string.msg_erased_password, Toast.LENGTH_SHORT)
				.show();
	}

	@SuppressWarnings("deprecation")
	private void clearFormData() {
		WebViewDatabase database = WebViewDatabase.getInstance(this);
		database.clearFormData();

		Toast.makeText(this, R.string.msg_erased_form_data, Toast.LENGTH_SHORT)
				.show();
	}

	private void clearSearchHistory() {
		HistoryStore historystore = new HistoryStore(this);
		historystore.clearHistory();

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		// Besides the history store, also blanks the last search word kept under "_SEARCH_WORD" in
		// the default preferences; commit writes it synchronously.
		editor.putString("_SEARCH_WORD", "");
		editor.commit();

		Toast.makeText(this, R.string.msg_erased_search_history,
				Toast.LENGTH_SHORT).show();
	}

	@SuppressWarnings("deprecation")
	private void clearCookies() {
		CookieManager.getInstance().removeAllCookie();
		Toast.makeText(this, R.string.msg_erased_cookie, Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// The timestamp updates for any key, before the key is examined.
		lastChangeTime = new Date();
		if (key.equals("pref_text_size")) {
			updateTextSizeSummary(sharedPreferences);
		} else if (key.startsWith("pref_tab")) {
			try {
				// For "pref_tab3" the suffix parses to 3; a suffix that is not a number throws
				// NumberFormatException, which is swallowed, so nothing is recorded.
				int tabIndex = Integer
						.parseInt(key.substring("pref_tab".length()));
				updateTabSummary(tabIndex);
				// on tablets the recorded tab index is one lower than the key's number
				int actualTabIndex = TabletChecker
						.isTablet(this) ? tabIndex - 1
						: tabIndex;
				// For "pref_tab3" this adds 2 on a tablet and 3 elsewhere.
				changedTabs.add(actualTabIndex);
			} catch (NumberFormatException e) {
			}
		} else if (key.equals("pref_camera_auto_focus_intervals")) {
			updateFocusIntervalSummary(sharedPreferences);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateTabSummary(int tabIndex) {
		// The summary shows the display name of the site stored for the tab, or of the fallback
		// site that loadEngine returns; any failure leaves the summary unchanged.
		try {
			String key = tabPreferenceKey(tabIndex);
			String value = TabSettings.TabDefaults.loadEngine(tabIndex, this)
					.getName(this);
			findPreference(key).setSummary(value);
		} catch (Exception e) {
		}
	}

	@SuppressWarnings("deprecation")
	private void updateTextSizeSummary(SharedPreferences sharedPreferences) {
		// "NORMAL" is looked up when no text size has been saved.
		updateListSummary(sharedPreferences, "pref_text_size",
				R.array.pref_text_size_entries,
				R.array.pref_text_size_entryValues, "NORMAL");
	}

	@SuppressWarnings("deprecation")
	private void updateFocusIntervalSummary(SharedPreferences sharedPreferences) {
		updateListSummary(sharedPreferences,
				"pref_camera_auto_focus_intervals",
				R.array.pref_camera_auto_focus_intervals_entries,
				R.array.pref_camera_auto_focus_intervals_entryValues, "1500");
	}

	/**
	 * Shows the entry label whose position matches the stored value in the entryValues array, so
	 * the two arrays must be parallel; for the focus interval with nothing stored, "1500" is
	 * looked up and the label at its position is shown. Returns early when findPreference finds
	 * nothing for the key.
	 */
	@SuppressWarnings("deprecation")
	private void updateListSummary(SharedPreferences sharedPreferences,
			String key, int entries, int entryValues, String defaultValue) {
		Preference pref = findPreference(key);
		if (pref == null) {
			return;
		}

		Resources res = getResources();
		String value = sharedPreferences.getString(key, defaultValue);
		List<String> entryValuesList = Arrays.asList(res
				.getStringArray(entryValues));
		int index = entryValuesList.indexOf(value);
		pref.setSummary(res.getStringArray(entries)[index]);
	}
}
