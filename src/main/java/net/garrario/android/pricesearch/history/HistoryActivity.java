/*
 * Reads the history from a HistoryStore into a list adapter and hands a chosen entry back to the
 * caller. onCreate builds the store, shows the list, then asks the store for missing titles. A
 * long press removes an entry and rebuilds the list from the store. A tap puts the entry's text in
 * the result and closes the screen.
 */
package net.garrario.android.pricesearch.history;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import net.garrario.android.history.HistoryItem;
import net.garrario.android.history.HistoryStore;
import net.garrario.android.pricesearch.R;

/**
 * Lists the search history, newest first. A tap returns the entry's text as "query"; a long press
 * removes the entry.
 */
public class HistoryActivity extends ListActivity {
	private HistoryStore store;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		store = new HistoryStore(this);
		// showHistory returns the list it just bound, so the title fetch works on the same entries
		// that are on screen.
		List<HistoryItem> items = showHistory();
		// Titles that could not be fetched before are tried again.
		store.fetchTitles(items);

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				HistoryItem item = (HistoryItem) parent.getItemAtPosition(position);
				// Removal is keyed by the entry's code, not its shown text; showHistory then reads
				// the store again and sets a new adapter, so a list of two drops to one.
				store.removeHistory(item.getCode());
				showHistory();
				return true;
			}
		});
	}

	private List<HistoryItem> showHistory() {
		List<HistoryItem> items = store.getHistory();
		setListAdapter(new HistoryAdapter(this, R.layout.history_list_item, items));
		return items;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		HistoryItem item = (HistoryItem) l.getItemAtPosition(position);
		// The caller reads the text back from the "query" extra; the history test expects the main
		// screen to search it on the first site tab.
		setResult(RESULT_OK, new Intent().putExtra("query", item.getText()));
		finish();
	}
}
