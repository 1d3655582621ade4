/*
 * Tab pager adapter that, after each page update, runs a pending search passed in the launch
 * intent. The extra is removed before searching, so the search fires only on the first update that
 * sees it.
 */
package net.garrario.android.pricesearch;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;

import net.garrario.android.TabsAdapter;

public class SearchPagerAdapter extends TabsAdapter {
	public SearchPagerAdapter(FragmentActivity activity, TabHost tabHost,
			ViewPager pager) {
		super(activity, tabHost, pager);
	}

	@Override
	public void finishUpdate(View container) {
		super.finishUpdate(container);

		// activity comes from TabsAdapter and must be a MainActivity.
		final MainActivity actMain = (MainActivity) activity;
		Intent intent = actMain.getIntent();
		String searchWord = intent.getStringExtra("INITIAL_SEARCH_WORD");
		if (searchWord != null) {
			intent.removeExtra("INITIAL_SEARCH_WORD");
			actMain.search(searchWord);
		}
	}
}
