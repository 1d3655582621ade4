package net.garrario.android.browser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.garrario.android.pricesearch.MainActivity;
import net.garrario.android.pricesearch.PrefActivity;
import net.garrario.android.pricesearch.TabletChecker;
import net.garrario.android.sites.SearchSite;

/**
 * One browser tab: a WebView showing one site's search.
 */
public class BrowserTab extends Fragment {
	private WebView webView;
	private boolean loading = false;
	private boolean finished = false;

	/** What was asked for last; the page is loaded once the WebView exists. */
	private SearchSite engine;
	private String word;
	private long timestamp;
	private boolean pending = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		webView = new WebView(getActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		// With a client of its own, links open inside this WebView.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				loading = true;
				finished = false;
				updateMenuState();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				loading = false;
				finished = true;
				updateMenuState();
			}
		});
		loadPending();
		return webView;
	}

	/**
	 * The preferences are read again each time, so a change made in the settings shows on return.
	 */
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		WebSettings settings = webView.getSettings();
		settings.setTextSize(WebSettings.TextSize.valueOf(prefs.getString("pref_text_size", "NORMAL")));
		settings.setBuiltInZoomControls(prefs.getBoolean("pref_use_builtin_zoom_ctrl", false));
	}

	private void updateMenuState() {
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null) activity.updateMenuState(this);
	}

	/**
	 * Loads the engine's search for the word, or its top page for an empty word. The same engine,
	 * word and timestamp as the last call load nothing, so the tab keeps its page.
	 */
	public void loadSearch(SearchSite engine, String word, long timestamp) {
		if (this.engine != null && this.engine.getDomain().equals(engine.getDomain())
				&& TextUtils.equals(this.word, word) && this.timestamp == timestamp) {
			return;
		}
		this.engine = engine;
		this.word = word;
		this.timestamp = timestamp;
		pending = true;
		loadPending();
	}

	private void loadPending() {
		if (!pending || webView == null) return;
		pending = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		webView.loadUrl(TextUtils.isEmpty(word) ? engine.getTopUrl(prefs) : engine.getSearchUrl(word, prefs));
	}

	/**
	 * Forgets the last load, so the next loadSearch loads again.
	 */
	public void prepareForRefresh() {
		engine = null;
	}

	public void scrollToTop() {
		webView.scrollTo(0, 0);
	}

	public WebView getWebView() {
		return webView;
	}

	public boolean canReload() {
		return finished;
	}

	public boolean canStop() {
		return loading;
	}

	/**
	 * Lets the user pick another site for this tab; the choice is saved as that tab's engine and
	 * the tab reloads with its word.
	 */
	public void showTabOptions(final int tabIndex) {
		final MainActivity activity = (MainActivity) getActivity();
		final CharSequence[] domains = SearchSite.getSiteDomains(activity);
		new AlertDialog.Builder(activity).setItems(SearchSite.getSiteNames(activity),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String domain = domains[which].toString();
						int engineNumber = TabletChecker.isTablet(activity) ? tabIndex + 1 : tabIndex;
						PreferenceManager.getDefaultSharedPreferences(activity).edit()
								.putString(PrefActivity.tabPreferenceKey(engineNumber), domain).commit();
						SearchSite site = SearchSite.findSite(domain);
						activity.updateTabTitle(tabIndex, site);
						prepareForRefresh();
						loadSearch(site, word, timestamp);
					}
				}).show();
	}
}
