package net.garrario.android.pricesearch;

import android.app.SearchManager;
import android.content.Intent;

import net.garrario.android.browser.BrowserTab;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app on its host: MainActivity on a phone, or with -Dtablet=true on a large screen,
 * searching -Dquery when given, and prints each tab's title and the page its browser loaded.
 */
public class Start extends AppTest {
	@Test
	public void start() {
		if (Boolean.getBoolean("tablet")) tablet();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		String query = System.getProperty("query");
		if (query != null) intent.setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
		launch(intent);
		for (int i = 0; i < tabHost().getTabWidget().getTabCount(); i++) {
			String page = adapter().getFragmentAt(i) instanceof BrowserTab ? url(i) : "";
			System.out.println("tab " + i + (i == tabHost().getCurrentTab() ? "*" : " ") + " " + tabTitle(i) + "\t" + page);
		}
	}
}
