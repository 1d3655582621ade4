/*
 * Hosts a price-search screen where a row of tabs, each bound to a search site, sits over a pager
 * of fragments that load the current search word. On phones tab 0 is a search-box fragment and tab
 * N uses engine N; on tablets there is no search tab, so tab N uses engine N+1 and the search box
 * lives in the action bar. The activity's own intent is shared state: search() and the tab-change
 * listeners write CURRENT_SEARCH_WORD and TIMESTAMP into it, and loadTab() and refreshTabs() read
 * them back. The last searched word persists in the "_SEARCH_WORD" preference, which decides
 * whether a search is new. Results from the barcode scanner, history and voice activities all end
 * in search().
 */
package net.garrario.android.pricesearch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.garrario.android.TabPager;
import net.garrario.android.browser.BrowserTab;
import net.garrario.android.history.HistoryStore;
import net.garrario.android.history.SearchIntentParser;
import net.garrario.android.pricesearch.history.HistoryActivity;
import net.garrario.android.pricesearch.scanner.CaptureActivity;
import net.garrario.android.sites.SearchSite;

public class MainActivity extends FragmentActivity {

	private TabHost tabHost;
	private TabPager pager;
	private SearchPagerAdapter tabsAdapter;
	/**
	 * Copy of PrefActivity.lastChangeTime taken at the last tab rebuild; onStart() compares
	 * against it to notice preference changes made since.
	 */
	private Date prefsStamp;
	
	/**
	 * Action-bar search view on tablets, filled by onCreateOptionsMenu() or lazily by
	 * applySearchWord(); stays null on phones.
	 */
	private View searchBox = null;
	private MenuItem goBackItem = null;
	private MenuItem goForwardItem = null;
	private MenuItem refreshOrStopItem = null;
	/**
	 * Set in onPrepareOptionsMenu() and cleared in onOptionsMenuClosed(); updateMenuState() does
	 * nothing while it is false, since the menu item fields may not reflect a shown menu.
	 */
	private boolean menuOpen = false;
	
	/**
	 * Loads the search into the fragment at a tab position and returns the engine for that
	 * position, even when nothing was loaded because the fragment does not exist yet.
	 */
	private SearchSite createTab(int position, String searchWord, String defaultSearchWord, long timestamp) {
		// tablets have no search tab, so tab positions are shifted by one against engine numbers
		SearchSite engine = TabSettings.TabDefaults.loadEngine(TabletChecker.isTablet(this) ? position + 1 : position, this);
		// On a tablet with no word and no saved word the tab is left blank instead of loading the
		// engine with an empty query.
		if (TabletChecker.isTablet(this) && TextUtils.isEmpty(searchWord) && defaultSearchWord == null) return engine;
		BrowserTab tab = (BrowserTab) tabsAdapter.getFragmentAt(position);
		if (tab != null) tab.loadSearch(engine, searchWord, timestamp);
		return engine;
	}
	
	/**
	 * Runs once per install: it writes _APP_VERSION 2, so later calls skip everything. A fresh
	 * install (version 0) gets tab defaults plus the mobile-site and zoom-control flags; version 1
	 * only has its tab defaults rewritten.
	 */
	private void upgradePreferences(SharedPreferences prefs) {
		int lastVersion = prefs.getInt("_APP_VERSION", 0);
		
		if (lastVersion < 2) {
			Editor editor = prefs.edit();
			editor.putInt("_APP_VERSION", 2);
			
			if (lastVersion == 0) {
				TabEngineFactory.create().saveTabDefaults(editor, this);
				editor.putBoolean("pref_mobile_site", !TabletChecker.isTablet(this));
				// Built-in zoom controls default on only below API 11; for example API 10 stores
				// true and API 14 stores false.
				editor.putBoolean("pref_use_builtin_zoom_ctrl", Build.VERSION.SDK_INT < 11);
			} else {
				TabEngineFactory.create().saveTabDefaults(editor, this);
			}
			
			editor.commit();
		}
	}
	
	private void setTabIndicator(TabSpec tab, CharSequence text, int position) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View tabIndicator = inflater.inflate(R.layout.tab_indicator, null);
		setIndicatorText(text, tabIndicator, position);
		tab.setIndicator(tabIndicator);
	}

	/**
	 * Only the phone search tab at position 0 gets the search icon; on tablets position 0 is a
	 * site tab and keeps plain text.
	 */
	private void setIndicatorText(CharSequence text, View indicator, int position) {
		TextView t = (TextView) indicator.findViewById(android.R.id.title);
		t.setText(text);
		if (!TabletChecker.isTablet(this) && position == 0) {
			t.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tab_search, 0, 0, 0);
		}
	}
	
	/**
	 * Loads the current search into the tab at position and, when the word differs from the saved
	 * "_SEARCH_WORD", records it as the new search: history entry, saved word, optional preloading
	 * of other tabs and refreshed suggestions. Repeating the same word only reloads the tab.
	 */
	private void loadTab(int position) {
		
		// Remembered so that search() can jump back to this tab when a search starts from the
		// phone search tab.
		TabSettings.setLastTabPosition(position, this);
		
		SearchFragment fragment = getSearchFragment();
		long timestamp = getTimestamp();

		Intent intent = getIntent();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String defaultSearch = sharedPreferences.getString("_SEARCH_WORD", null);
		String searchWord = intent.getStringExtra("CURRENT_SEARCH_WORD");
		
		createTab(position, searchWord, defaultSearch, timestamp);
		
		// Comparing with the saved word keeps tab switches from adding the same word to history
		// again; for example switching tabs after searching "tv" finds "tv" already saved and
		// skips this block.
		if (!TextUtils.isEmpty(searchWord) && !searchWord.equals(defaultSearch)) {
			
			if (sharedPreferences.getBoolean("pref_save_search_history", true))
				new HistoryStore(this).addHistory(searchWord);
			Editor editor = sharedPreferences.edit();
			editor.putString("_SEARCH_WORD", searchWord);
			editor.commit();
			
			// Preloading covers every site tab, except the one just loaded above. Site tabs start at
			// position 1 on phones and at 0 on tablets, which have no search tab.
			if (sharedPreferences.getBoolean("pref_should_preload", false)) {
				int defCount = TabSettings.TabDefaults.defaultTabCount(this);
				int first = TabletChecker.isTablet(this) ? 0 : 1;
				for (int n = first; n < first + defCount; ++n)
					if (n != position)
						createTab(n, searchWord, null, timestamp);
			}
			
			if (fragment != null) fragment.loadSuggestions(this);
		}

		// Keyboard hiding is best effort; any failure is swallowed so the loaded search is not
		// affected.
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (fragment != null) fragment.hideKeyboard(imm);
			else if (searchBox != null) {
				imm.hideSoftInputFromWindow(searchBox.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				tabHost.requestFocus();
			}
		} catch (Throwable t) {
		}
		
	}
	
	/**
	 * Pushes a word into whichever search box the device uses: the action-bar view on tablets with
	 * API 11 or later, the search fragment on phones. Tablets below API 11 have neither and are
	 * left unchanged.
	 */
	private void applySearchWord(String searchWord) {
		if (TabletChecker.isTablet(this)) {
			if (Build.VERSION.SDK_INT >= 11) {
				ActionSearchBar actionSearchBar = new ActionSearchBar(searchBox, this);
				if (searchBox == null) searchBox = actionSearchBar.ensureSearchView();
				actionSearchBar.setQuery(searchWord);
			}
		} else {
			SearchFragment fragment = getSearchFragment();
			if (fragment != null) {
				fragment.setSearchText(searchWord);
			}
		}
	}
	
	/**
	 * Rebuilds tab titles from current preferences and reloads the tabs PrefActivity marked as
	 * changed, then takes a new prefsStamp so onStart() will not repeat this until preferences
	 * change again.
	 */
	private void refreshTabs() {
		prefsStamp = PrefActivity.lastChangeTime;
		int defCount = TabSettings.TabDefaults.defaultTabCount(this);
		for (int pos = 1; pos <= defCount; ++pos) {
			SearchSite e = TabSettings.TabDefaults.loadEngine(pos, this);
			// Engines are numbered from 1; on tablets engine 1 is shown in tab 0, so pos 3 updates
			// tab 2 there and tab 3 on phones.
			updateTabTitle(TabletChecker.isTablet(this) ? pos - 1 : pos, e);
		}
		
		// changedTabs holds tab positions, shifted by one to engine numbers on tablets. It is
		// cleared even when empty.
		if (PrefActivity.changedTabs.size() > 0) {
			String searchWord = getIntent().getStringExtra("CURRENT_SEARCH_WORD");
			long timestamp = getTimestamp();
			for (int i : PrefActivity.changedTabs) {
				BrowserTab tab = (BrowserTab) tabsAdapter.getFragmentAt(i);
				if (tab != null) {
					tab.prepareForRefresh();
					SearchSite engine = TabSettings.TabDefaults.loadEngine(TabletChecker.isTablet(this) ? i + 1 : i, this);
					tab.loadSearch(engine, searchWord, timestamp);
				}
			}
		}
		PrefActivity.changedTabs.clear();
	}
	
	/**
	 * Tab 0 holds the search fragment only on phones; tablets always get null.
	 */
	private SearchFragment getSearchFragment() {
		if (!TabletChecker.isTablet(this)) {
			return (SearchFragment) tabsAdapter.getFragmentAt(0);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns null when no search box is reachable, such as a tablet below API 11 or a phone whose
	 * search fragment is not created yet.
	 */
	private String getSearchWord() {
		if (TabletChecker.isTablet(this)) {
			if (Build.VERSION.SDK_INT >= 11) {
				ActionSearchBar actionSearchBar = new ActionSearchBar(searchBox, this);
				return actionSearchBar.getQuery();
			} 
		} else {
			SearchFragment fragment = getSearchFragment();
			if (fragment != null) {
				return fragment.getSearchText();
			}
		}
		return null;
	}
	
	/**
	 * Null when the current tab's fragment is not a BrowserTab, which includes the phone search
	 * tab and fragments not yet created.
	 */
	private BrowserTab getCurrentBrowser() {
		int position = tabHost.getCurrentTab();
		if (tabsAdapter.getFragmentAt(position) instanceof BrowserTab) {
			return (BrowserTab) tabsAdapter.getFragmentAt(position);
		} else {
			return null;
		}
	}
	
	/**
	 * Builds the tablet layout: one browser tab per configured engine, engine pos+1 at tab pos,
	 * with no search tab. Engines that load as null get no tab, which would shift later positions
	 * against engine numbers.
	 */
	private void setupBrowserTabs() {
		final TabHost host = this.tabHost;
		host.setup();
		
		pager = (TabPager) findViewById(R.id.pager);
		// A high offscreen limit keeps fragments for far-away tabs alive, so preloading and
		// refreshTabs() can reach them through getFragmentAt().
		pager.setOffscreenPageLimit(100);
		tabsAdapter = new SearchPagerAdapter(this, host, pager);
		
		int defCount = TabSettings.TabDefaults.defaultTabCount(this);
		
		for (int pos = 0; pos < defCount; ++pos) {
			SearchSite e = TabSettings.TabDefaults.loadEngine(pos + 1, this);
			if (e != null) {
				TabSpec tab = host.newTabSpec(String.valueOf(pos));
				setTabIndicator(tab, e.getName(this), pos);
				tabsAdapter.addTab(tab, BrowserTab.class, null);
			}
		}
		
		host.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// The search box text is copied into the intent before loadTab(), which reads the
				// word only from the intent.
				int pos = host.getCurrentTab();
				pager.setCurrentItem(pos);
				String searchWord = getSearchWord();
				getIntent().putExtra("CURRENT_SEARCH_WORD", searchWord);
				loadTab(pos);
			}
			
		});
		
		TabWidget tabs = host.getTabWidget();
		for (int pos = 0; pos < defCount; ++pos) {
			View v = tabs.getChildAt(pos);
			v.setFocusable(false);
			v.setFocusableInTouchMode(false);
			// The view tag records whether a press started on this tab: set on down, cleared on
			// cancel, up or long click. An up on the tab that is already current scrolls its page
			// to the top and consumes the event; an up on another tab returns false so the tab
			// host still switches.
			v.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int a = event.getAction();
					if (a == MotionEvent.ACTION_DOWN) v.setTag(true);
					else if (MotionEvent.ACTION_CANCEL == a) v.setTag(false);
					else if (MotionEvent.ACTION_UP == a) {
						boolean processed;
						if (v.equals(host.getCurrentTabView()) && (Boolean) v.getTag()) {
							processed = true;
							getCurrentBrowser().scrollToTop();
						} else processed = false;
						v.setTag(false);
						return processed;
					}
					return false;
				}
			});
			v.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					boolean processed;
					// A long press on the current tab opens that tab's options; clearing the tag
					// stops the following up event from also scrolling to top.
					if ((Boolean) v.getTag() && v.equals(host.getCurrentTabView())) {
						processed = true;
						getCurrentBrowser().showTabOptions(host.getCurrentTab());
					} else processed = false;
					v.setTag(false);
					return processed;
				};
			});
		}
		
		host.setCurrentTab(0);
		
	}
	
	/**
	 * Builds the phone layout: search fragment at tab 0 and engine pos at tab pos for pos 1 to
	 * defCount. The tab-change listener focuses the search box for tab 0 and loads the search for
	 * any site tab.
	 */
	private void setupTabsWithSearch() {
		final TabHost host = this.tabHost;
		host.setup();
		
		pager = (TabPager) findViewById(R.id.pager);
		pager.setOffscreenPageLimit(100);
		tabsAdapter = new SearchPagerAdapter(this, host, pager);
		
		if (!TabletChecker.isTablet(this)) {
			TabSpec searchTab = host.newTabSpec("SearchTab");
			setTabIndicator(searchTab, getString(R.string.tabIndicatorSearch), 0);
			tabsAdapter.addTab(searchTab, SearchFragment.class, null);
		}
		
		int defCount = TabSettings.TabDefaults.defaultTabCount(this);
		
		for (int pos = 1; pos <= defCount; ++pos) {
			SearchSite e = TabSettings.TabDefaults.loadEngine(pos, this);
			if (e != null) {
				TabSpec tab = host.newTabSpec(String.valueOf(pos));
				setTabIndicator(tab, e.getName(this), pos);
				tabsAdapter.addTab(tab, BrowserTab.class, null);
			}
		}
		
		host.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				int pos = host.getCurrentTab();
				pager.setCurrentItem(pos);
				if (pos == 0) {
					refreshSearchTab();
				} else if (pos > 0) {
					String searchWord = getSearchWord();
					getIntent().putExtra("CURRENT_SEARCH_WORD", searchWord);
					loadTab(pos);
				}
			}
			
		});
		
		TabWidget tabs = host.getTabWidget();
		{
			View v = tabs.getChildAt(0);
			v.setFocusable(false);
			v.setFocusableInTouchMode(false);
		}
		for (int pos = 1; pos <= defCount; ++pos) {
			View v = tabs.getChildAt(pos);
			v.setFocusable(false);
			v.setFocusableInTouchMode(false);
			v.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int a = event.getAction();
					if (a == MotionEvent.ACTION_DOWN) v.setTag(true);
					else if (MotionEvent.ACTION_CANCEL == a) v.setTag(false);
					else if (MotionEvent.ACTION_UP == a) {
						boolean processed;
						if (v.equals(host.getCurrentTabView()) && (Boolean) v.getTag()) {
							processed = true;
							getCurrentBrowser().scrollToTop();
						} else processed = false;
						v.setTag(false);
						return processed;
					}
					return false;
				}
			});
			v.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					boolean processed;
					if ((Boolean) v.getTag() && v.equals(host.getCurrentTabView())) {
						processed = true;
						getCurrentBrowser().showTabOptions(host.getCurrentTab());
					} else processed = false;
					v.setTag(false);
					return processed;
				};
			});
		}
		
		host.setCurrentTab(0);
		
	}
	
	private void refreshSearchTab() {
		SearchFragment fragment = getSearchFragment();
		if (fragment != null) {
			fragment.focusSearch();
		}		
	}
	
	/**
	 * Preferences are upgraded before the tabs are built because tab setup reads the tab defaults
	 * that upgradePreferences() may write.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("");

		final Intent intent = getIntent();
		applySoftInputMode(intent);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		upgradePreferences(sharedPreferences);
		
		setContentView(R.layout.main);
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		
		prefsStamp = PrefActivity.lastChangeTime;
		// A query in the launching intent becomes the initial word; without one, tablets fall back
		// to the last saved search word and phones start with none.
		String initialSearchWord = new SearchIntentParser().parseQuery(intent, true);
		if (initialSearchWord != null) {
			intent.putExtra("INITIAL_SEARCH_WORD", initialSearchWord);
		} else if (TabletChecker.isTablet(this)) {
			intent.putExtra("INITIAL_SEARCH_WORD", sharedPreferences.getString("_SEARCH_WORD", null));
		}
		if (TabletChecker.isTablet(this)) {
			setupBrowserTabs();
		} else {
			setupTabsWithSearch();
		}
		
	}
	
	/**
	 * Any failure, such as no tab view at tabIndex, leaves the title unchanged; a null engine is
	 * ignored too.
	 */
	public void updateTabTitle(int tabIndex, SearchSite e) {
		if (e == null) return;
		try {
			View v = tabHost.getTabWidget().getChildTabViewAt(tabIndex);				
			setIndicatorText(e.getName(this), v, tabIndex);
		} catch (Exception ex) {
			return;
		}
	}
	
	public void applySoftInputMode(Intent intent) {
		if (TabletChecker.isTablet(this))
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	/**
	 * Starts a search with a fresh timestamp stored in the intent. From the phone search tab it
	 * switches to the last used site tab, whose change listener then calls loadTab(); otherwise
	 * the current tab is loaded directly.
	 */
	public void search(String searchWord) {
		long timestamp = new Date().getTime();
		Intent intent = getIntent();
		intent.putExtra("CURRENT_SEARCH_WORD", searchWord);
		intent.putExtra("TIMESTAMP", timestamp);
		applySearchWord(searchWord);
		int position = tabHost.getCurrentTab();
		if (position == 0 && !TabletChecker.isTablet(this)) {
			position = TabSettings.getLastTabPosition(this);
			tabHost.setCurrentTab(position);
		} else {
			loadTab(position);
		}
	}
	
	/**
	 * Matches back, forward and refresh/stop items to the active browser, using the current tab
	 * when none is passed. Refresh takes priority over stop when both are possible; neither
	 * disables the item.
	 */
	public void updateMenuState(BrowserTab activeTab) {
		if (!menuOpen) return;
		
		if (activeTab == null) activeTab = getCurrentBrowser();
		
		if (activeTab != null) {
			WebView webView = activeTab.getWebView();
			if (goBackItem != null) {
				goBackItem.setEnabled(webView.canGoBack());
			}
			goForwardItem.setEnabled(webView.canGoForward());
			if (activeTab.canReload()) {
				refreshOrStopItem.setEnabled(true).setTitle(R.string.menuBrowserRefresh).setIcon(R.drawable.ic_menu_refresh);
			} else if (activeTab.canStop()) {
				refreshOrStopItem.setEnabled(true).setTitle(R.string.menuBrowserStop).setIcon(R.drawable.ic_menu_stop_2);
			} else {
				refreshOrStopItem.setEnabled(false);
			}
		}
	}
	
	/**
	 * True when at least one installed activity can handle speech recognition.
	 */
	public boolean hasVoiceRecognizer(PackageManager packageManager) {
		Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		List<ResolveInfo> activities = packageManager.queryIntentActivities(it, 0);
		return activities.size() > 0;
	}
	
	/**
	 * Asks for one web-search style result; it comes back to onActivityResult() under request code
	 * 103.
	 */
	public void startVoiceSearch() {
		try {
			Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
			i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
			startActivityForResult(i, 103);
		} catch (Exception e) {
			Toast.makeText(this, R.string.msg_operation_not_supported, Toast.LENGTH_SHORT).show();
			return;
		}		
	}

	/**
	 * -1 when no search has stored a TIMESTAMP in the intent yet.
	 */
	public long getTimestamp() {
		return getIntent().getLongExtra("TIMESTAMP", -1);
	}
	
	public void startSearch() {
		onSearchRequested();
	}
	
	/**
	 * Request code 102; the chosen entry returns as the "query" extra.
	 */
	public void openHistory() {
		try {
			Intent i = new Intent(this, HistoryActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivityForResult(i, 102);
		} catch (Exception e) {
			Toast.makeText(this, R.string.msg_operation_not_supported, Toast.LENGTH_SHORT).show();
			return;
		}		
	}
	
	/**
	 * Request code 101; the scanned value returns as the "query" extra.
	 */
	public void openBarcodeScanner() {
		try {
			Intent i = new Intent(this, CaptureActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivityForResult(i,  101);
		} catch (Exception e) {
			Toast.makeText(this, R.string.msg_operation_not_supported, Toast.LENGTH_SHORT).show();
			return;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data == null) return;
		try {
			switch (requestCode) {
			case 101:
			case 102:
				// A cancelled scanner or history screen still starts a search when it returned a
				// non-empty "query".
				if (RESULT_OK == resultCode || RESULT_CANCELED == resultCode) {
					String searchWord = data.getStringExtra("query");
					if (!TextUtils.isEmpty(searchWord)) {
						search(searchWord);
					}
				}
				break;
			case 103:
				// Only the first recognition match is used; an empty or missing list does nothing.
				if (RESULT_OK == resultCode) {
					try {
						ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
						if (matches != null && matches.size() > 0) {
							String searchWord = matches.get(0);
							SearchFragment fragment = getSearchFragment();
							if (fragment != null) {
								applySearchWord(searchWord);
							}
							search(searchWord);
						}
					} catch (Exception e) {}
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Keeps references to the browser items for updateMenuState(). Tablets from API 11 use the
	 * action-bar search view and hide voice search; other devices hide the search item and, from
	 * API 7, disable barcode scanning without a camera.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final boolean tablet = TabletChecker.isTablet(this);
		
		getMenuInflater().inflate(R.menu.main_menu, menu);
		
		goBackItem = menu.findItem(R.id.menu_go_back);
		goForwardItem = menu.findItem(R.id.menu_go_forward);
		refreshOrStopItem = menu.findItem(R.id.menu_refresh_or_stop);
		
		PackageManager packageManager = getPackageManager();

		MenuItem voiceSearchItem = menu.findItem(R.id.menu_voice_search);
		if (voiceSearchItem != null) {
			if (tablet) {
				voiceSearchItem.setVisible(false);
			} else if (hasVoiceRecognizer(packageManager)) {
				voiceSearchItem.setEnabled(true);
			} else {
				voiceSearchItem.setEnabled(false);
			}
		}
		
		if (Build.VERSION.SDK_INT >= 11 && tablet) {
			ActionSearchBar actionSearchBar = new ActionSearchBar(searchBox, this);
			searchBox = actionSearchBar.setupMenu(menu, packageManager);
		} else {
			MenuItem searchItem = menu.findItem(R.id.menu_search);
			if (searchItem != null) {
				searchItem.setVisible(false);
			}
			
			MenuItem barcodeItem = menu.findItem(R.id.menu_barcode_scan);
			if (barcodeItem != null) {
				if (Build.VERSION.SDK_INT >= 7) {
					CameraFeatures cameraFeatures = new CameraFeatures(packageManager);
					if (!cameraFeatures.hasCamera()) {
						barcodeItem.setEnabled(false);
					}
				}
			}
		}
		
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the active page's history; when it is exhausted on a phone it returns
		// to the search tab. Tablets then fall through to the default, which can leave the
		// activity.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			BrowserTab activeTab = getCurrentBrowser();
			if (activeTab != null) {
				WebView webView = activeTab.getWebView();
				if (webView.canGoBack()) {
					webView.goBack();
					return true;
				}
				if (!TabletChecker.isTablet(this)) {
					tabHost.setCurrentTab(0);
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The new intent replaces the shared intent state before a parsed non-empty query triggers a
	 * search.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		String searchWord = new SearchIntentParser().parseQuery(intent, true);
		if (!TextUtils.isEmpty(searchWord)) {
			search(searchWord);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_go_back:
			{
				BrowserTab activeTab = getCurrentBrowser();
				if (activeTab != null) {
					activeTab.getWebView().goBack();
				}
			}
			break;
		case R.id.menu_go_forward:
			{
				BrowserTab activeTab = getCurrentBrowser();
				if (activeTab != null) {
					activeTab.getWebView().goForward();
				}
			}
			break;
		case R.id.menu_refresh_or_stop:
			{
				BrowserTab activeTab = getCurrentBrowser();
				if (activeTab != null) {
					if (activeTab.canReload()) {
						activeTab.getWebView().reload();
					} else if (activeTab.canStop()) {
						activeTab.getWebView().stopLoading();
					}
				}
			}
			break;
		case R.id.menu_preferences:
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				i.setClassName(this, PrefActivity.class.getName());
				startActivity(i);
			} catch (Exception e) {
				Toast.makeText(this, R.string.msg_operation_not_supported, Toast.LENGTH_SHORT).show();
			}
			break;
		case android.R.id.home:
			{
				BrowserTab activeTab = getCurrentBrowser();
				if (activeTab != null) {
					activeTab.showTabOptions(tabHost.getCurrentTab());
				}
			}
			break;
		case R.id.menu_barcode_scan:
			openBarcodeScanner();
			break;
		case R.id.menu_history:
			openHistory();
			break;
		case R.id.menu_search:
			startSearch();
			break;
		case R.id.menu_voice_search:
			startVoiceSearch();
			break;
		}
		// Every case returns false, including the ones handled here.
		return false;
	}
	
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		menuOpen = false;
		super.onOptionsMenuClosed(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// menuOpen must be set before updateMenuState(), which returns early while it is false.
		menuOpen = true;
		final BrowserTab activeTab = getCurrentBrowser();
		final boolean browserVisible = activeTab != null;
		final boolean tablet = TabletChecker.isTablet(this);
		
		if (browserVisible) {
			menu.setGroupVisible(R.id.group_browser, true);
			updateMenuState(activeTab);
		} else {
			menu.setGroupVisible(R.id.group_browser, false);
		}
		
		// On phones barcode, history and voice items follow the browser group, so all are hidden
		// while the search tab is showing.
		if (tablet) {
			MenuItem voiceSearchItem = menu.findItem(R.id.menu_voice_search);
			if (voiceSearchItem != null) {
				voiceSearchItem.setVisible(false);
			}
		} else {
			MenuItem barcodeItem = menu.findItem(R.id.menu_barcode_scan);
			if (barcodeItem != null) {
				barcodeItem.setVisible(browserVisible);
			}
			MenuItem historyItem = menu.findItem(R.id.menu_history);
			if (historyItem != null) {
				historyItem.setVisible(browserVisible);
			}
			MenuItem voiceSearchItem = menu.findItem(R.id.menu_voice_search);
			if (voiceSearchItem != null) {
				voiceSearchItem.setVisible(browserVisible);
			}
		}
		return true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Preference changes made while the activity was stopped show up as a newer lastChangeTime
		// than the stored stamp and trigger refreshTabs().
		RemoveAdsChecker.resetCache();
		if (!PrefActivity.lastChangeTime.equals(prefsStamp)) {
			refreshTabs();
		}
	}
	
	@Override
	protected void onStop() {
		// History is trimmed on every stop. On tablets from API 11 that already have a saved word,
		// the action-bar text replaces it, with null stored as an empty string.
		try {
			new HistoryStore(this).trimHistory();
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			String currentSearch = sharedPreferences.getString("_SEARCH_WORD", null);
			if (Build.VERSION.SDK_INT >= 11 && currentSearch != null && TabletChecker.isTablet(this)) {
				ActionSearchBar actionSearchBar = new ActionSearchBar(searchBox, this);
				String searchWord = actionSearchBar.getQuery();
				currentSearch = searchWord == null ? "" : searchWord;
				Editor editor = sharedPreferences.edit();
				editor.putString("_SEARCH_WORD", currentSearch);
				editor.commit();
			}
		} catch (Throwable t) {
		}
		// Errors above are swallowed so that super.onStop() always runs.
		super.onStop();
	}
}
