/*
 * Keeps one platform SearchView for the action bar and routes its submitted queries to
 * MainActivity.search. ensureSearchView builds and wires the view the first time it finds none
 * held. setupMenu calls it and then places the held view into the menu's search item. setQuery and
 * getQuery read and write that same held view and return false or null while it is null. The class
 * targets API 11, where action views exist.
 */
package net.garrario.android.pricesearch;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.widget.SearchViewCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

@TargetApi(11)
class ActionSearchBar {
	private final MainActivity mainActivity;
	/**
	 * Held view; set by the constructor or by the first ensureSearchView call that finds it null,
	 * and not replaced after that.
	 */
	private SearchView searchView;

	public ActionSearchBar(View searchView, MainActivity mainActivity) {
		this.searchView = (SearchView) searchView;
		this.mainActivity = mainActivity;
	}

	/**
	 * Creates a new view on every call but adopts and wires it only while none is held; the
	 * returned view is the new one, so on later calls it is not the held one.
	 */
	View ensureSearchView() {
		View searchView = SearchViewCompat.newSearchView(mainActivity);
		if (searchView != null && this.searchView == null) {
			final SearchView newSearchView = (SearchView) searchView;
			this.searchView = newSearchView;

			SearchViewCompat.setOnQueryTextListener(newSearchView, new SearchViewCompat.OnQueryTextListenerCompat() {
				// Returning true marks the query as handled, so the view does not run its own
				// default submit action.
				@Override
				public boolean onQueryTextSubmit(String query) {
					mainActivity.search(query);
					return true;
				}
			});

			newSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Hides the soft keyboard whenever the field loses focus.
					if (!hasFocus) {
						InputMethodManager imm = (InputMethodManager) mainActivity
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});

			SearchManager searchManager = (SearchManager) mainActivity
					.getSystemService(Context.SEARCH_SERVICE);
			newSearchView.setSearchableInfo(searchManager.getSearchableInfo(mainActivity
					.getComponentName()));
			// Shows the field expanded instead of collapsed to an icon.
			newSearchView.setIconifiedByDefault(false);
		}

		return searchView;
	}

	View setupMenu(Menu menu, PackageManager pkgMgr) {
		this.ensureSearchView();
		// the menu uses the kept search view, not the one just created
		SearchView searchView = this.searchView;

		// With a null menu nothing is configured, but the held view is still returned.
		if (menu != null) {
			MenuItem item = menu.findItem(R.id.menu_search);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setActionView(searchView);

			item = menu.findItem(R.id.menu_history);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			item = menu.findItem(R.id.menu_barcode_scan);
			// The scan item may be absent; when present it is always shown on devices reporting a
			// camera and disabled otherwise.
			if (item != null) {
				CameraFeatures camFeat = new CameraFeatures(pkgMgr);
				if (camFeat.hasCamera()) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				} else {
					item.setEnabled(false);
				}
			}
		}

		return searchView;
	}

	boolean setQuery(String query) {
		SearchView searchView = this.searchView;
		if (searchView != null) {
			// false sets the text without submitting it; the return value tells whether a view was
			// held.
			searchView.setQuery(query, false);
			return true;
		}

		return false;
	}

	String getQuery() {
		SearchView searchView = this.searchView;
		if (searchView != null) {
			return searchView.getQuery().toString();
		}

		return null;
	}
}
