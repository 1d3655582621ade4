package net.garrario.android.pricesearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import net.garrario.android.TabsAdapter;
import net.garrario.android.browser.BrowserTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app on its host: MainActivity on a phone, or with -Dtablet=true on a large screen,
 * searching -Dquery when given, and prints each tab's title and the page its browser loaded.
 */
@RunWith(HostRunner.class)
public class Start {
	@Test
	public void start() {
		if (Boolean.getBoolean("tablet")) RuntimeEnvironment.setQualifiers("+large");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		String query = System.getProperty("query");
		if (query != null) intent.setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		TabHost host = (TabHost) activity.findViewById(android.R.id.tabhost);
		TabWidget tabs = host.getTabWidget();
		TabsAdapter adapter = (TabsAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			TextView title = (TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title);
			Fragment page = adapter.getFragmentAt(i);
			String url = page instanceof BrowserTab ? shadowOf(((BrowserTab) page).getWebView()).getLastLoadedUrl() : "";
			System.out.println("tab " + i + (i == host.getCurrentTab() ? "*" : " ") + " " + title.getText() + "\t" + url);
		}
	}
}
