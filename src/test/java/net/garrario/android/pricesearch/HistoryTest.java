/*
 * Tests the search history: how searches are stored and normalised, how product titles are looked
 * up over HTTP, the history screen, and the size limit. Title lookups are sent to a local
 * TitleServer by setting the JVM proxy properties. A lookup that fails or finds no name leaves the
 * entry marked as still needing a title.
 */
package net.garrario.android.pricesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.garrario.android.history.HistoryDbHelper;
import net.garrario.android.history.HistoryItem;
import net.garrario.android.history.HistoryStore;
import net.garrario.android.pricesearch.history.HistoryActivity;
import net.garrario.android.sites.RakutenIchibaSite;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import titles.TitleServer;

public class HistoryTest extends AppTest {
	private HttpServer server;

	@After
	public void stopServer() {
		// The proxy settings are process-wide, so they are cleared to keep later tests from using
		// a stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		if (server != null) server.stop(0);
	}

	/**
	 * The catalogue is one "code<TAB>title" line per product; it is written to a temporary file
	 * for TitleServer to serve.
	 */
	private void titleServer(String catalogue) throws Exception {
		File file = File.createTempFile("catalogue", ".txt");
		Files.write(file.toPath(), catalogue.getBytes(StandardCharsets.UTF_8));
		if (server != null) server.stop(0);
		// Port 0 takes a free port, which is then read back for the proxy setting.
		server = TitleServer.start(file.getPath(), 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	private HistoryStore store() {
		return new HistoryStore(activity);
	}

	/**
	 * Titles arrive in the background, so this polls up to 100 times at 50 ms, about 5 s, and
	 * returns null if the entry never settles.
	 */
	private String titleOf(String code) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (HistoryItem item : store().getHistory()) {
				if (item.getCode().equals(code) && !item.needsTitleFetch()) return item.getTitle();
			}
			Thread.sleep(50);
		}
		return null;
	}

	private boolean barcodeFlag(String code) {
		SQLiteDatabase db = new HistoryDbHelper(activity).getReadableDatabase();
		Cursor row = db.rawQuery("SELECT is_barcode FROM history WHERE code = ?", new String[] { code });
		row.moveToFirst();
		boolean flag = row.getLong(0) != 0;
		db.close();
		return flag;
	}

	private HistoryActivity openHistory() {
		activity.findViewById(R.id.rllHistory).performClick();
		IntentForResult sent = shadowOf(activity).peekNextStartedActivityForResult();
		// 102 is the request code the main screen uses to open the history screen.
		assertEquals(102, sent.requestCode);
		return Robolectric.buildActivity(HistoryActivity.class, sent.intent).setup().get();
	}

	@Test
	public void searchesAreAddedNormalisedAndNewestFirst() {
		launch();
		// The padded text with a full-width space and "IPHONE case" both give the code "iphone
		// case", so the third search replaces the first entry, leaving 2 entries. The entry keeps
		// the latest text as typed.
		activity.search("  iPhone　 Case ");
		activity.search("4901234567894");
		activity.search("IPHONE case");
		List<HistoryItem> history = store().getHistory();
		assertEquals(2, history.size());
		assertEquals("iphone case", history.get(0).getCode());
		assertEquals("IPHONE case", history.get(0).getText());
		// A 13-digit number whose check digit holds: weighting from the right by 1 and 3 in turn
		// gives a sum of 130, a multiple of 10.
		assertTrue(barcodeFlag("4901234567894"));
		assertFalse(barcodeFlag("iphone case"));

		// With saving off, neither a search nor a direct addHistory adds an entry, so the count
		// stays 2.
		prefs().edit().putBoolean("pref_save_search_history", false).commit();
		activity.search("ペン");
		store().addHistory("ノート");
		assertEquals(2, store().getHistory().size());
	}

	@Test
	public void titlesComeFromTheTitleServerAndUntitledOnesAreTriedAgain() throws Exception {
		// An empty catalogue answers every lookup without a name.
		titleServer("");
		launch();
		activity.search("4912345678904");
		activity.search("4901234567894");
		Thread.sleep(500);
		List<HistoryItem> history = store().getHistory();
		// Index 0 is 4901234567894, the newer of the two searches.
		assertTrue(history.get(0).needsTitleFetch());

		titleServer("4901234567894\tサンプル醤油 1L\n");
		// The entry that can be named is placed seventh, behind six copies of the unnamed one; the
		// test expects it to get its title anyway.
		List<HistoryItem> unknownFirst = new ArrayList<HistoryItem>(Collections.nCopies(6, history.get(1)));
		unknownFirst.add(history.get(0));
		store().fetchTitles(unknownFirst);
		assertEquals("サンプル醤油 1L", titleOf("4901234567894"));

		titleServer("4912345678904\tサンプルノート A5\n");
		// The history screen's onCreate sends a fetch for untitled entries, so 4912345678904 gets
		// its name from the new catalogue.
		HistoryActivity screen = openHistory();
		assertEquals("サンプルノート A5", titleOf("4912345678904"));
		View row = screen.getListView().getAdapter().getView(0, null, screen.getListView());
		// Row 0 is the newest entry, 4901234567894, which was named in the step before.
		assertEquals("サンプル醤油 1L", ((TextView) row.findViewById(R.id.historyTitle)).getText().toString());
	}

	@Test
	public void failedRequestOrAnswerWithoutNameLeavesEntryUntitled() throws Exception {
		titleServer("");
		// The proxy now points at a closed port, so the lookup fails.
		server.stop(0);
		launch();
		store().addHistory("4901234567894");
		Thread.sleep(500);
		assertTrue(store().getHistory().get(0).needsTitleFetch());

		// This server answers 200 with a body that has no usable name; only the proxy port
		// changes, and the host stays 127.0.0.1.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "{\"title\": \"x\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		store().fetchTitles(store().getHistory());
		Thread.sleep(500);
		assertTrue(store().getHistory().get(0).needsTitleFetch());
	}

	@Test
	public void historyScreenListsEntriesAndSearchesTheOneTapped() {
		launch();
		activity.search("ノート");
		activity.search("ペン");
		HistoryActivity screen = openHistory();
		ListView list = screen.getListView();
		assertEquals(2, list.getCount());
		// Row 1 is the older search, "ノート"; it has no title, so its title view is GONE.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("ノート", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals(store().getHistory().get(1).getDisplayDate(), ((TextView) row.findViewById(R.id.historyDate)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.historyTitle).getVisibility());

		// A long press on row 0 removes "ペン", the newest entry.
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		assertEquals(1, list.getCount());
		assertEquals(1, store().getHistory().size());

		shadowOf(list).performItemClick(0);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals("ノート", result.getStringExtra("query"));
		tabHost().setCurrentTab(0);
		// Delivering the history result while the search tab is showing moves to site tab 1 and
		// loads the Rakuten search for the word.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, result);
		idle();
		assertEquals(1, tabHost().getCurrentTab());
		assertEquals(new RakutenIchibaSite().getSearchUrl("ノート", prefs()), url(1));
	}

	@Test
	public void searchFieldSuggestsEarlierWordsAfterOneCharacter() {
		launch();
		activity.search("ノート");
		AutoCompleteTextView field = (AutoCompleteTextView) activity.findViewById(R.id.edtSearch);
		assertEquals(1, field.getThreshold());
		assertEquals("ノート", field.getAdapter().getItem(0).toString());
	}

	@Test
	public void stopKeepsTheNewestTwoHundred() {
		launch();
		SQLiteDatabase db = new HistoryDbHelper(activity).getWritableDatabase();
		// Rows 1 to 205 are inserted directly with their index as timestamp. Stopping the activity
		// trims the table to 200, keeping word205 down to word6 and dropping word1 to word5.
		for (int i = 1; i <= 205; i++) {
			ContentValues row = new ContentValues();
			row.put("code", "word" + i);
			row.put("text", "word" + i);
			row.put("is_barcode", 0);
			row.put("timestamp", i);
			db.insert("history", null, row);
		}
		db.close();
		controller.pause().stop();
		List<HistoryItem> history = store().getHistory();
		assertEquals(200, history.size());
		assertEquals("word205", history.get(0).getCode());
		assertEquals("word6", history.get(199).getCode());
	}
}
